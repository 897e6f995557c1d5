/*
 * Drives feed 32247's list screen under Robolectric through ListScreenHarness, whose launch,
 * longPress, choose and runUntil helpers open the screen, return a row's long-press menu, pick an
 * item and wait on a condition. Each test launches the screen, acts through row menus, toolbar
 * items or player buttons, then checks the audio service (audio()), the cache (cache()) and the
 * manager actions recorded in managerActions. Episode URIs are built from HOST, and a row maps to
 * a file one higher than its index: row 0 gives Podcast32247_1.wav and row 2 gives
 * Podcast32247_3.wav.
 */
package com.dalmetix.guided.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import com.dalmetix.guided.mp3.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * Feed 32247's list screen, started as the launcher starts it, with the stand-in podcast host
 * serving the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast32247Test extends ListScreenHarness
{
	// --- the jobs of the list screen ---

	@Test
	public void listFillsFromTheFeedIsSavedAndLoadedAgainNextStart() throws Exception
	{
		// On this first launch EXPAND is recorded, and the wait ends only once
		// Podcast32247_playlist.json exists in the app's file storage.
		launch(Podcast32247.class, 3);
		assertEquals("Box Breathing", rowTitle(0));
		assertEquals("A One-Minute Reset", rowTitle(2));
		assertTrue(managerActions.contains("action.EXPAND"));
		runUntil(() -> app.getFileStreamPath("Podcast32247_playlist.json").exists());

		// The controller is destroyed and managerActions cleared so the second launch's actions
		// stand alone; with the playlist file now present, that launch must record LOAD and no
		// EXPAND.
		controller.pause().stop().destroy();
		managerActions.clear();
		launch(Podcast32247.class, 3);
		assertTrue(managerActions.toString(), managerActions.contains("action.LOAD"));
		assertFalse(managerActions.toString(), managerActions.contains("action.EXPAND"));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinner() throws Exception
	{
		launch(Podcast32247.class, 3);
		// The item is fetched before the click so the same MenuItem can be polled: its action view
		// is expanded while the refresh runs and collapses when it ends, after which the list
		// again holds three rows.
		MenuItem refresh = toolbarItem(R.id.refresh);
		managerActions.clear();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		runUntil(() -> !refresh.isActionViewExpanded());
		assertTrue(managerActions.contains("action.EXPAND"));
		assertEquals(3, recycler().getAdapter().getItemCount());
	}

	@Test
	public void longPressDownloadsPlaysAndDeletesAnEpisode() throws Exception
	{
		launch(Podcast32247.class, 3);
		String uri = HOST + "Podcast32247_2.wav";
		// Before a download the menu is exactly these four items in this order.
		assertEquals(list("Download and play", "Download", "Stream", "Share"), longPress(1));
		choose("Download");
		runUntil(() -> cache().isCached(uri));
		assertTrue(new File(cache().getFilePath(uri)).isFile());
		assertEquals(app.getString(R.string.status_downloaded), rowStatus(1));
		addMediaInfo(cache().getFilePath(uri));
		// Once the file is cached, Download and Stream give way to Play and Delete download.
		assertEquals(list("Play", "Delete download", "Share"), longPress(1));

		choose("Play");
		runUntil(() -> audio().isPlaying() && (audio().getCurrentItem().uri.equals(uri)));
		assertEquals(CacheStatus.PLAYING, cache().getStatus(uri));
		List<String> playing = longPress(1);
		// While playing, Pause and Stop are offered and Play is not; the list is passed as the
		// message so a failure shows it.
		assertTrue(playing.toString(), playing.containsAll(list("Pause", "Stop", "Delete download", "Share")) && !playing.contains("Play"));
		choose("Stop");
		runUntil(() -> audio().isStopped());
		// The returned items are not checked here; the call only opens the menu so choose can pick
		// from it.
		longPress(1);
		choose("Delete download");
		runUntil(() -> !cache().isCached(uri));
		// getFilePath still yields a path after deletion, but no file may remain at it.
		assertFalse(new File(cache().getFilePath(uri)).exists());
	}

	@Test
	public void aDownloadedEpisodeStaysDownloadedWhenTheScreenOpensAgain() throws Exception
	{
		launch(Podcast32247.class, 3);
		String uri = HOST + "Podcast32247_2.wav";
		longPress(1);
		choose("Download");
		runUntil(() -> cache().isCached(uri));

		// The activity is only stopped and restarted, not destroyed, and the cached episode must
		// still show Delete download afterwards.
		controller.pause().stop();
		settle();
		controller.restart().resume();
		settle();
		assertTrue(cache().isCached(uri));
		assertTrue(longPress(1).contains("Delete download"));
	}

	@Test
	public void aReloadedListKeepsThePlayersCurrentEpisode() throws Exception
	{
		launch(Podcast32247.class, 3);
		longPress(2);
		choose("Stream");
		// Streaming row 2 makes index 2 the playlist's current one before the screen is stopped.
		runUntil(() -> audio().isPlaying() && (audio().getPlaylist().getCurrentIndex() == 2));
		controller.pause().stop();
		settle();

		// While the screen is away, the player moves to the first episode.
		Podcast32247.buildPlayIntent(app, audio().getPlaylist(), 0, null, 1).send();
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem().uri.equals(HOST + "Podcast32247_1.wav"));
		controller.restart().resume();
		settle();
		// After resuming, goto_current_track must name the player's episode, index 0, not row 2
		// chosen before; -1 is only the fallback if the extra is missing.
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void longPressStreamsPausesRewindsAndStops() throws Exception
	{
		launch(Podcast32247.class, 3);
		String uri = HOST + "Podcast32247_3.wav";
		longPress(2);
		choose("Stream");
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem().uri.equals(uri));
		assertEquals(CacheStatus.STREAMING, cache().getStatus(uri));
		longPress(2);
		choose("Pause");
		runUntil(() -> audio().isPaused());
		// Progress is set to a nonzero value so that Rewind's reset to 0 can be seen.
		cache().setProgress(uri, 5000);
		assertTrue(longPress(2).contains("Stop"));
		choose("Rewind");
		// Checked at once with no wait, so the rewind must take effect before choose returns.
		assertEquals(0, cache().getProgress(uri));
		longPress(2);
		choose("Stop");
		runUntil(() -> audio().isStopped());
	}

	@Test
	public void anEpisodeLeftForAnotherIsStoppedAndCanBeStreamedAgain() throws Exception
	{
		launch(Podcast32247.class, 3);
		String first = HOST + "Podcast32247_1.wav";
		// The screen starts the first episode on its own, so this wait needs no menu action.
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem().uri.equals(first));
		longPress(2);
		choose("Stream");
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem().uri.equals(HOST + "Podcast32247_3.wav"));
		// Streaming another episode leaves the first one STOPPED, and its row offers Stream again.
		assertEquals(CacheStatus.STOPPED, cache().getStatus(first));
		assertTrue(longPress(0).contains("Stream"));
	}

	@Test
	public void longPressDownloadAndPlayPlaysTheFileWhenDownloaded() throws Exception
	{
		launch(Podcast32247.class, 3);
		String uri = HOST + "Podcast32247_2.wav";
		longPress(1);
		choose("Download and play");
		addMediaInfo(cache().getFilePath(uri));
		// One choice covers both the download and the playback; the episode then counts as PLAYING
		// rather than STREAMING.
		runUntil(() -> audio().isPlaying() && audio().getCurrentItem().uri.equals(uri));
		assertTrue(cache().isCached(uri));
		assertEquals(CacheStatus.PLAYING, cache().getStatus(uri));
	}

	@Test
	public void longPressCancelsARunningDownload() throws Exception
	{
		// PodcastHost is stopped before slowHost() is created; the finally block stops slowHost
		// with no delay even when an assertion fails.
		PodcastHost.stop();
		HttpServer slowHost = slowHost();
		try
		{
			launch(Podcast32247.class, 3);
			String uri = HOST + "Podcast32247_2.wav";
			longPress(1);
			choose("Download");
			runUntil(() -> cache().getStatus(uri) == CacheStatus.DOWNLOADING);
			assertTrue(longPress(1).contains("Cancel download"));
			choose("Cancel download");
			// Waiting for the status to leave DOWNLOADING, then checking nothing was cached, shows
			// the cancel discarded the partial download.
			runUntil(() -> cache().getStatus(uri) != CacheStatus.DOWNLOADING);
			assertFalse(cache().isCached(uri));
		}
		finally
		{
			slowHost.stop(0);
		}
	}

	@Test
	public void longPressShareSendsTheEpisode() throws Exception
	{
		launch(Podcast32247.class, 3);
		longPress(0);
		choose("Share");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// Only the start and the end of EXTRA_TEXT are checked; the text between them is left
		// free.
		assertTrue(text, text.startsWith("Listening to Box Breathing (Guided Breathing, "));
		assertTrue(text, text.endsWith(HOST + "Podcast32247_1.wav"));
	}

	@Test
	public void playerButtonsAndRepeatItemsActOnThePlaybackService() throws Exception
	{
		launch(Podcast32247.class, 3);
		// The screen starts the first episode when it opens on a stopped player.
		runUntil(() -> audio().isPlaying());
		click(R.id.pause);
		runUntil(() -> audio().isPaused());
		click(R.id.play);
		runUntil(() -> audio().isPlaying());
		click(R.id.next);
		runUntil(() -> audio().isPlaying() && (audio().getPlaylist().getCurrentIndex() == 1));
		click(R.id.prev);
		runUntil(() -> audio().isPlaying() && (audio().getPlaylist().getCurrentIndex() == 0));
		click(R.id.stop);
		runUntil(() -> audio().isStopped());

		// From its starting mode, three clicks step through ONE_TRACK, ALL_TRACKS and back to OFF;
		// the menu item then sets ALL_TRACKS directly.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);

		// The repeat mode outlives a refresh of the list.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// Fetched after the click, while the refresh is still showing its spinner, so the wait can
		// see it collapse.
		MenuItem refresh = toolbarItem(R.id.refresh);
		runUntil(() -> !refresh.isActionViewExpanded());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
	}

	@Test
	public void reopeningTheScreenDoesNotRestartPlayback() throws Exception
	{
		launch(Podcast32247.class, 3);
		longPress(2);
		choose("Stream");
		runUntil(() -> audio().isPlaying() && (audio().getPlaylist().getCurrentIndex() == 2));

		// Destroyed and launched again while row 2 streams; unlike the opening on a stopped
		// player, this launch must not move playback back to the first episode.
		controller.pause().stop().destroy();
		launch(Podcast32247.class, 3);
		idle();
		assertEquals(2, audio().getPlaylist().getCurrentIndex());
		assertTrue(audio().isPlaying());
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		Intent episode = shadowOf(activity).getNextStartedActivity();
		assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void preferencesOpensThePreferencesScreen() throws Exception
	{
		launch(Podcast32247.class, 3);
		shadowOf(activity).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappingARowOpensTheEpisodeScreen() throws Exception
	{
		launch(Podcast32247.class, 3);
		recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent episode = shadowOf(activity).getNextStartedActivity();
		assertEquals(Podcast32247_Episode.class.getName(), episode.getComponent().getClassName());
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void hostDownShowsTheErrorStateWithoutACrash() throws Exception
	{
		PodcastHost.stop();
		launch(Podcast32247.class, 0);
		runUntil(() -> managerActions.contains("action.EXPAND"));
		MenuItem refresh = toolbarItem(R.id.refresh);
		runUntil(() -> !refresh.isActionViewExpanded());
		assertFalse(activity.isFinishing());
		// The adapter may be null when the feed never loaded, so null counts as zero rows.
		assertEquals(0, (recycler().getAdapter() == null) ? 0 : recycler().getAdapter().getItemCount());
	}
}
