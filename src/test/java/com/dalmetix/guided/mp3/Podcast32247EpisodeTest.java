package com.dalmetix.guided.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalmetix.guided.mp3.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed 32247's episode screen, opened by tapping a row of the list screen, with the stand-in
 * podcast host serving the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast32247EpisodeTest extends EpisodeHarness
{
	static final String URI1 = HOST + "Podcast32247_1.wav";
	static final String URI2 = HOST + "Podcast32247_2.wav";

	// --- the jobs of the episode screen ---

	@Test
	public void tapOpensTheEpisodeWithItsDetails() throws Exception
	{
		open(Podcast32247.class, 3, 1);
		assertEquals("Breathing for Sleep", text(R.id.title_text));
		assertEquals("2 of 3", text(R.id.track_text));
		assertTrue(text(R.id.date_text), text(R.id.date_text).contains("Jun 12"));
		assertEquals("A slow exhale to wind down at night.", text(R.id.description_text));
		assertEquals("0:01", text(R.id.time_total));
	}

	@Test
	public void playStreamsInStreamModeAndTheButtonsSwap() throws Exception
	{
		open(Podcast32247.class, 3, 1);
		tap(R.id.play);
		runUntil(() -> playing(URI2));
		assertEquals(CacheStatus.STREAMING, cache().getStatus(URI2));
		assertFalse(cache().isCached(URI2));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
	}

	@Test
	public void playDownloadsFirstInDownloadModeThenPlaysTheFile() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		open(Podcast32247.class, 3, 1);
		tap(R.id.play);
		addMediaInfo(cache().getFilePath(URI2));
		runUntil(() -> playing(URI2));
		assertTrue(cache().isCached(URI2));
		assertEquals(CacheStatus.PLAYING, cache().getStatus(URI2));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
	}

	@Test
	public void seekBarMovesThePlaybackPositionAndTheTime() throws Exception
	{
		open(Podcast32247.class, 3, 1);
		tap(R.id.play);
		runUntil(() -> playing(URI2));
		seek(30000);
		assertEquals("0:30", text(R.id.time_current));
		assertTrue(audio().getPosition() >= 30000);
		assertEquals(30000, cache().getProgress(URI2));
	}

	@Test
	public void pauseAndResume() throws Exception
	{
		open(Podcast32247.class, 3, 1);
		tap(R.id.play);
		runUntil(() -> playing(URI2));
		seek(20000);
		tap(R.id.pause);
		runUntil(() -> audio().isPaused());
		assertEquals("Paused", text(R.id.status_text));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertTrue(timeBlinks());
		tap(R.id.play);
		runUntil(() -> playing(URI2));
		assertTrue(audio().getPosition() >= 20000);
		assertFalse(timeBlinks());
	}

	/** Watches the current time over two seconds; true when it was hidden at some tick. */
	private boolean timeBlinks()
	{
		boolean hidden = false;
		for (int i = 0; i < 4; i++)
		{
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
			hidden |= view(R.id.time_current).getVisibility() != View.VISIBLE;
		}
		return hidden;
	}

	@Test
	public void optionsMenuDownloadsAndDeletes() throws Exception
	{
		open(Podcast32247.class, 3, 1);
		assertTrue(item(R.id.download).isVisible());
		menu(R.id.download);
		runUntil(() -> cache().isCached(URI2));
		assertEquals("Downloaded", text(R.id.status_text));
		assertFalse(item(R.id.download).isVisible());
		assertTrue(item(R.id.delete).isVisible());
		menu(R.id.delete);
		runUntil(() -> !cache().isCached(URI2));
		assertEquals("Deleted", text(R.id.status_text));
	}

	@Test
	public void optionsMenuDownloadShowsProgressAndCancels() throws Exception
	{
		PodcastHost.stop();
		HttpServer slowHost = slowHost();
		try
		{
			open(Podcast32247.class, 3, 1);
			menu(R.id.download);
			runUntil(() -> view(R.id.download_progress).getVisibility() == View.VISIBLE);
			assertTrue(text(R.id.status_text), text(R.id.status_text).startsWith("Downloading"));
			assertTrue(item(R.id.cancel_download).isVisible());
			menu(R.id.cancel_download);
			runUntil(() -> cache().getStatus(URI2) == CacheStatus.CANCELLED);
			assertEquals("Cancelled", text(R.id.status_text));
			assertEquals(View.GONE, view(R.id.download_progress).getVisibility());
			assertFalse(cache().isCached(URI2));
		}
		finally
		{
			slowHost.stop(0);
		}
	}

	@Test
	public void optionsMenuSharesTheEpisode() throws Exception
	{
		open(Podcast32247.class, 3, 1);
		menu(R.id.share);
		Intent share = shadowOf(episode).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Listening to Breathing for Sleep (Dana Moss, Guided Breathing, Jun 12"));
		assertTrue(text, text.endsWith(URI2));
	}

	@Test
	public void optionsMenuRewindsAndStops() throws Exception
	{
		open(Podcast32247.class, 3, 1);
		tap(R.id.play);
		runUntil(() -> playing(URI2));
		seek(30000);
		menu(R.id.rewind);
		assertTrue(audio().getPosition() < 30000);
		assertEquals(0, cache().getProgress(URI2));
		assertEquals("0:00", text(R.id.time_current));
		menu(R.id.stop);
		runUntil(() -> audio().isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void optionsMenuGoesToTheCurrentTrack() throws Exception
	{
		open(Podcast32247.class, 3, 2);
		tap(R.id.play);
		runUntil(() -> playing(HOST + "Podcast32247_3.wav"));
		close();
		open(Podcast32247.class, 3, 0);
		assertTrue(item(R.id.goto_current_track).isVisible());
		menu(R.id.goto_current_track);
		assertEquals("A One-Minute Reset", text(R.id.title_text));
		assertEquals("3 of 3", text(R.id.track_text));
	}

	@Test
	public void optionsMenuOpensPreferences() throws Exception
	{
		open(Podcast32247.class, 3, 1);
		menu(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressStreamsPausesRewindsAndStops() throws Exception
	{
		open(Podcast32247.class, 3, 1);
		assertEquals(list(11, 12, 14), longPress());
		choose(14);
		runUntil(() -> playing(URI2));
		seek(20000);
		assertTrue(longPress().containsAll(list(16, 17, 18)));
		choose(16);
		runUntil(() -> audio().isPaused());
		longPress();
		choose(18);
		assertEquals(0, cache().getProgress(URI2));
		longPress();
		choose(17);
		runUntil(() -> audio().isStopped());
	}

	@Test
	public void longPressDownloadsPlaysAndDeletes() throws Exception
	{
		open(Podcast32247.class, 3, 1);
		longPress();
		choose(12);
		runUntil(() -> cache().isCached(URI2));
		addMediaInfo(cache().getFilePath(URI2));
		assertEquals(list(15, 19), longPress());
		choose(15);
		runUntil(() -> playing(URI2));
		assertEquals(CacheStatus.PLAYING, cache().getStatus(URI2));
		tap(R.id.pause);
		runUntil(() -> audio().isPaused());
		longPress();
		choose(19);
		runUntil(() -> !cache().isCached(URI2));
	}

	@Test
	public void longPressDownloadAndPlayPlaysTheFileWhenDownloaded() throws Exception
	{
		open(Podcast32247.class, 3, 1);
		longPress();
		choose(11);
		addMediaInfo(cache().getFilePath(URI2));
		runUntil(() -> playing(URI2));
		assertTrue(cache().isCached(URI2));
	}

	@Test
	public void longPressCancelsARunningDownload() throws Exception
	{
		PodcastHost.stop();
		HttpServer slowHost = slowHost();
		try
		{
			open(Podcast32247.class, 3, 1);
			longPress();
			choose(12);
			runUntil(() -> cache().getStatus(URI2) == CacheStatus.DOWNLOADING);
			assertTrue(longPress().contains(13));
			choose(13);
			runUntil(() -> cache().getStatus(URI2) == CacheStatus.CANCELLED);
			assertFalse(cache().isCached(URI2));
		}
		finally
		{
			slowHost.stop(0);
		}
	}

	@Test
	public void upAndBackReturnToTheList() throws Exception
	{
		open(Podcast32247.class, 3, 1);
		assertTrue((episode.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		menu(android.R.id.home);
		assertTrue(episode.isFinishing());
		close();
		open(Podcast32247.class, 3, 1);
		episode.onBackPressed();
		assertTrue(episode.isFinishing());
	}

	// --- rules ---

	@Test
	public void anotherTracksStopKeepsTheSavedPositionOfTheShownOne() throws Exception
	{
		open(Podcast32247.class, 3, 0);
		tap(R.id.play);
		runUntil(() -> playing(URI1));
		close();
		cache().setProgress(URI2, 700);
		open(Podcast32247.class, 3, 1);
		assertEquals(700, ((SeekBar) view(R.id.seekbar)).getProgress());
		menu(R.id.stop);
		runUntil(() -> audio().isStopped());
		assertEquals(700, ((SeekBar) view(R.id.seekbar)).getProgress());
		tap(R.id.play);
		runUntil(() -> playing(URI2));
		assertTrue(audio().getPosition() >= 700);
	}

	@Test
	public void aDownloadDoesNotTakeThePositionOfAnotherPlayingTrack() throws Exception
	{
		open(Podcast32247.class, 3, 0);
		tap(R.id.play);
		runUntil(() -> playing(URI1));
		audio().seekTo(30000);
		close();
		open(Podcast32247.class, 3, 1);
		menu(R.id.download);
		runUntil(() -> cache().isCached(URI2));
		assertEquals(0, cache().getProgress(URI2));
	}

	@Test
	public void anotherFeedsTrackChangeDoesNotMoveTheScreen() throws Exception
	{
		launch(Podcast32244.class, 2);
		longPressRow(0, "Stream");
		runUntil(() -> playing(HOST + "Podcast32244_1.wav"));
		controller.pause().stop().destroy();
		controller = null;
		open(Podcast32247.class, 3, 2);
		app.startService(new Intent("com.dalmetix.guided.mp3.audio.action.NEXT", null, app, AudioService.class));
		runUntil(() -> playing(HOST + "Podcast32244_2.wav"));
		assertEquals("A One-Minute Reset", text(R.id.title_text));
	}
}

/**
 * Opens an episode screen from its list screen's tap and touches it.
 */
abstract class EpisodeHarness extends ListScreenHarness
{
	ActivityController<? extends AndromoActivity> episodeController;
	AndromoActivity episode;

	@After
	public void closeEpisode()
	{
		close();
	}

	/** Launches the list, taps the row and starts the episode screen the tap asks for. */
	@SuppressWarnings("unchecked")
	void open(Class<? extends Podcast32247> list, int rows, int row) throws Exception
	{
		if (controller == null || controller.get().getClass() != list)
		{
			launch(list, rows);
		}
		settle();
		recycler().findViewHolderForAdapterPosition(row).itemView.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		Class<? extends AndromoActivity> type = (Class<? extends AndromoActivity>) Class.forName(intent.getComponent().getClassName());
		episodeController = Robolectric.buildActivity(type, intent);
		episode = episodeController.get();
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
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
		idle();
	}

	MenuItem item(int id)
	{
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
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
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
		return java.util.Arrays.asList(ids);
	}
}
