/*
 * Test base for a feed's episode screen: it launches the feed's list screen through
 * ListScreenHarness, taps a row, builds the episode activity from the intent that tap started, and
 * then drives its views, menus, seek bar and context menu. Feed bundles per-feed expectations so
 * each subclass can share these helpers, and uri computes the episode addresses the list holds.
 * Every action is followed by idle or settle so posted work has run before a test asserts, and
 * closeEpisode tears the episode screen down after each test.
 */
package com.dalmetix.guided.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a feed's episode screen from its list screen's tap and touches it.
 */
abstract class EpisodeHarness extends ListScreenHarness
{
	/** The feed whose copy of the episode screen a test class tests, as its stand-in feed file has it. */
	static final class Feed
	{
		final Class<? extends Podcast32247> list;
		final Class<? extends AndromoActivity> episode;
		/** The row shown while another feed's track changes. */
		final int steadyRow;
		/** Whether the tests watch the time blink while paused and stay steady while playing. */
		final boolean blinkWatched;
		/** The date, "author, podcast" and description of the second episode. */
		final String date, byline, description;
		/** The episode titles, one per row. */
		final String[] titles;
		/**
		 * Taken from titles, so the list is launched with one row per title.
		 */
		final int rows;

		Feed(Class<? extends Podcast32247> list, Class<? extends AndromoActivity> episode, int steadyRow, boolean blinkWatched, String date, String byline, String description, String... titles)
		{
			this.list = list;
			this.episode = episode;
			this.steadyRow = steadyRow;
			this.blinkWatched = blinkWatched;
			this.date = date;
			this.byline = byline;
			this.description = description;
			this.titles = titles;
			rows = titles.length;
		}
	}

	final Feed feed;
	final String uri1;
	final String uri2;
	ActivityController<? extends AndromoActivity> episodeController;
	AndromoActivity episode;

	EpisodeHarness(Feed feed)
	{
		this.feed = feed;
		uri1 = uri(feed.list, 0);
		uri2 = uri(feed.list, 1);
	}

	/** The stand-in host's address of the episode in that row of the list's feed. */
	static String uri(Class<? extends Podcast32247> list, int row)
	{
		// Rows count from 1 in the address: row 0 of a list class named X gives HOST + "X_1.wav".
		return HOST + list.getSimpleName() + "_" + (row + 1) + ".wav";
	}

	@After
	public void closeEpisode()
	{
		close();
	}

	/** Launches the feed's list, taps the row and starts the episode screen the tap asks for. */
	@SuppressWarnings("unchecked")
	void open(int row) throws Exception
	{
		// Relaunches only when no list is open or another feed's list is, so a second open in one
		// test reuses the screen.
		if (controller == null || controller.get().getClass() != feed.list)
		{
			launch(feed.list, feed.rows);
		}
		settle();
		// The tap only works on a bound row, which is why settle runs first.
		recycler().findViewHolderForAdapterPosition(row).itemView.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The class is read from the intent's component, so whichever activity the tap targets is
		// the one built.
		Class<? extends AndromoActivity> type = (Class<? extends AndromoActivity>) Class.forName(intent.getComponent().getClassName());
		episodeController = Robolectric.buildActivity(type, intent);
		episode = episodeController.get();
		// Applied before setup, so it is already in effect while the screen is created.
		shadowOf((Activity) episode).setIsTaskRoot(false);
		episodeController.setup();
		settle();
	}

	/** Runs the services started so far, and those they start, and the main looper. */
	void settle() throws Exception
	{
		runUntil(() -> shadowOf(app).peekNextStartedService() == null);
		idle();
	}

	void close()
	{
		if (episodeController != null)
		{
			// Nulling the controller makes a second close do nothing.
			episodeController.pause().stop().destroy();
			episodeController = null;
		}
	}

	boolean playing(String uri)
	{
		return audio().isPlaying() && audio().getCurrentItem().uri.equals(uri);
	}

	View view(int id)
	{
		return episode.findViewById(id);
	}

	String text(int id)
	{
		return ((TextView) view(id)).getText().toString();
	}

	void tap(int id)
	{
		view(id).performClick();
		idle();
	}

	void seek(int millis)
	{
		SeekBar bar = (SeekBar) view(R.id.seekbar);
		bar.setProgress(millis);
		// setProgress reports fromUser false, so the listener is called again directly with
		// fromUser true, as a user's drag reports it.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
		idle();
	}

	/** Whether the current time hides at some tick of the blinker within two seconds. */
	boolean blinks()
	{
		// Eight ticks of 250 ms make the two seconds; returns true at the first tick that leaves
		// the time not VISIBLE.
		for (int i = 0; i < 8; i++)
		{
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
			if (view(R.id.time_current).getVisibility() != View.VISIBLE)
			{
				return true;
			}
		}
		return false;
	}

	MenuItem item(int id)
	{
		// Invalidating first rebuilds the menu, so the item reflects the current state.
		episode.supportInvalidateOptionsMenu();
		idle();
		return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
	}

	void menu(int id)
	{
		shadowOf((Activity) episode).clickMenuItem(id);
		idle();
	}

	/** Long-presses the play/pause buttons and returns the ids of the context menu raised. */
	List<Integer> longPress()
	{
		view(R.id.buttons).performLongClick();
		idle();
		// The context menu is read from the latest dialog's list, one MenuItem per entry.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
		{
			ids.add(((MenuItem) items.getAdapter().getItem(i)).getItemId());
		}
		return ids;
	}

	/** Chooses the item with that id in the context menu shown last. */
	void choose(int id)
	{
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
		{
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id)
			{
				// Clicks the entry by position, passing that position as its id too.
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// Fails the test when no entry has that id.
		throw new AssertionError(id + " not offered");
	}

	/** Long-presses a row of the list screen and chooses the titled item. */
	void longPressRow(int row, String title)
	{
		longPress(row);
		choose(title);
	}

	static List<Integer> list(Integer... ids)
	{
		// Fixed-size list, for comparing against what longPress returns.
		return java.util.Arrays.asList(ids);
	}
}
