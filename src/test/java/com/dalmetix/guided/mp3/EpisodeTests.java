/*
 * Holds the tests every feed's episode screen runs. Each opens a row and drives play, seek, pause,
 * download, cancel or navigation through taps and the options menu. It then waits with runUntil
 * for AudioService or AudioCacheService to reach the expected state before checking the views. The
 * rules section checks that one track's playback, stop or download never writes into another
 * track's saved position or moves the shown episode. The steps at the end are shared with
 * EpisodeJobTests, and their order matters: pauseAndResumeFrom expects the episode already playing
 * at the position seekMovesThePositionAndTheTime left.
 */
package com.dalmetix.guided.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import com.dalmetix.guided.mp3.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A feed's episode screen, opened by tapping a row of its list screen, with the stand-in podcast
 * host serving the feeds: the tests every feed's copy of the screen runs, and the steps the
 * copies' own tests share. Each feed's test class gives its feed.
 */
@RunWith(RobolectricTestRunner.class)
abstract class EpisodeTests extends EpisodeHarness
{
	EpisodeTests(Feed feed)
	{
		super(feed);
	}

	// --- the jobs of the episode screen ---

	@Test
	public void tapOpensTheEpisodeWithItsDetails() throws Exception
	{
		open(1);
		assertEquals(feed.episode, episode.getClass());
		assertEquals(feed.titles[1], text(R.id.title_text));
		// Row 1 is the second track, so for a three-row feed the track line reads "2 of 3".
		assertEquals("2 of " + feed.rows, text(R.id.track_text));
		assertTrue(text(R.id.date_text), text(R.id.date_text).contains(feed.date));
		assertEquals(feed.description, text(R.id.description_text));
		assertEquals("0:01", text(R.id.time_total));
	}

	@Test
	public void playStreamsInStreamModeAndTheButtonsSwap() throws Exception
	{
		open(1);
		tap(R.id.play);
		runUntil(() -> playing(uri2));
		assertEquals(CacheStatus.STREAMING, cache().getStatus(uri2));
		assertFalse(cache().isCached(uri2));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		// Only feeds with blinkWatched set are checked for blinking, and while the episode plays
		// nothing may blink.
		if (feed.blinkWatched)
		{
			assertFalse(blinks());
		}
	}

	@Test
	public void seekPauseAndResume() throws Exception
	{
		open(1);
		seekMovesThePositionAndTheTime();
		pauseAndResumeFrom(30000);
	}

	@Test
	public void playDownloadsFirstInDownloadModeThenPlaysTheFile() throws Exception
	{
		// The play mode is committed before the screen opens so play reads DOWNLOAD: it downloads
		// first, then plays the cached file with status PLAYING rather than STREAMING.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		open(1);
		tap(R.id.play);
		addMediaInfo(cache().getFilePath(uri2));
		runUntil(() -> playing(uri2));
		assertTrue(cache().isCached(uri2));
		assertEquals(CacheStatus.PLAYING, cache().getStatus(uri2));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
	}

	@Test
	public void optionsMenuDownloadsAndDeletes() throws Exception
	{
		open(1);
		assertTrue(item(R.id.download).isVisible());
		menu(R.id.download);
		runUntil(() -> cache().isCached(uri2));
		assertEquals("Downloaded", text(R.id.status_text));
		assertFalse(item(R.id.download).isVisible());
		assertTrue(item(R.id.delete).isVisible());
		menu(R.id.delete);
		runUntil(() -> !cache().isCached(uri2));
		assertEquals("Deleted", text(R.id.status_text));
	}

	@Test
	public void optionsMenuDownloadShowsProgressAndCancels() throws Exception
	{
		PodcastHost.stop();
		HttpServer slowHost = slowHost();
		try
		{
			open(1);
			menu(R.id.download);
			// With slowHost the body takes at least 20 seconds to arrive, so the progress bar is
			// sure to be showing, and the download still running, when cancel is chosen.
			runUntil(() -> view(R.id.download_progress).getVisibility() == View.VISIBLE);
			assertTrue(text(R.id.status_text), text(R.id.status_text).startsWith("Downloading"));
			assertTrue(item(R.id.cancel_download).isVisible());
			menu(R.id.cancel_download);
			runUntil(() -> cache().getStatus(uri2) == CacheStatus.CANCELLED);
			assertEquals("Cancelled", text(R.id.status_text));
			assertEquals(View.GONE, view(R.id.download_progress).getVisibility());
			assertFalse(cache().isCached(uri2));
		}
		finally
		{
			slowHost.stop(0);
		}
	}

	@Test
	public void optionsMenuGoesToTheCurrentTrack() throws Exception
	{
		// Plays the last row, then reopens row 0; goto_current_track must switch to the playing
		// track, for three rows row 2's title and "3 of 3", with pause shown because it still
		// plays.
		final int last = feed.rows - 1;
		open(last);
		tap(R.id.play);
		runUntil(() -> playing(uri(feed.list, last)));
		close();
		open(0);
		assertTrue(item(R.id.goto_current_track).isVisible());
		menu(R.id.goto_current_track);
		assertEquals(feed.titles[last], text(R.id.title_text));
		assertEquals(feed.rows + " of " + feed.rows, text(R.id.track_text));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
	}

	@Test
	public void upAndBackReturnToTheList() throws Exception
	{
		open(1);
		// The up button is on only when the action bar's DISPLAY_HOME_AS_UP bit is set in its
		// display options.
		assertTrue((episode.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		menu(android.R.id.home);
		assertTrue(episode.isFinishing());
		// The screen is closed and reopened so the back test starts from a fresh screen rather
		// than one already finishing.
		close();
		open(1);
		episode.onBackPressed();
		assertTrue(episode.isFinishing());
	}

	// --- rules ---

	@Test
	public void anotherTracksStopKeepsTheSavedPositionOfTheShownOne() throws Exception
	{
		open(0);
		tap(R.id.play);
		runUntil(() -> playing(uri1));
		close();
		// The position is written after row 0 starts playing, so the screen opened next must show
		// uri2's saved 700 ms rather than the playing track's position.
		cache().setProgress(uri2, 700);
		open(1);
		assertEquals(700, ((SeekBar) view(R.id.seekbar)).getProgress());
		// Stop halts row 0's playback; the shown episode's seek bar must keep 700, and playing it
		// must resume at or after 700.
		menu(R.id.stop);
		runUntil(() -> audio().isStopped());
		assertEquals(700, ((SeekBar) view(R.id.seekbar)).getProgress());
		tap(R.id.play);
		runUntil(() -> playing(uri2));
		assertTrue(audio().getPosition() >= 700);
	}

	@Test
	public void aDownloadDoesNotTakeThePositionOfAnotherPlayingTrack() throws Exception
	{
		open(0);
		tap(R.id.play);
		runUntil(() -> playing(uri1));
		// uri1 is left at 30 seconds so that a download of uri2 copying the player's position
		// would show 30000 instead of 0.
		audio().seekTo(30000);
		close();
		open(1);
		menu(R.id.download);
		runUntil(() -> cache().isCached(uri2));
		assertEquals(0, cache().getProgress(uri2));
	}

	@Test
	public void anotherFeedsTrackChangeDoesNotMoveTheScreen() throws Exception
	{
		// Feed 44's test moves feed 47's tracks, the others feed 44's.
		final Class<? extends Podcast32247> other = (feed.list == Podcast32244.class) ? Podcast32247.class : Podcast32244.class;
		// The other feed's list screen is launched with its row count, 3 for Podcast32247 and 2
		// for Podcast32244, and its first row is streamed.
		launch(other, (other == Podcast32247.class) ? 3 : 2);
		longPressRow(0, "Stream");
		runUntil(() -> playing(uri(other, 0)));
		// The other screen is torn down and the field set to null so tearDown does not destroy it
		// a second time.
		controller.pause().stop().destroy();
		controller = null;
		open(feed.steadyRow);
		// NEXT sent straight to AudioService moves the other feed's playback to its row 1; the
		// episode shown at steadyRow must keep its title.
		app.startService(new Intent("com.dalmetix.guided.mp3.audio.action.NEXT", null, app, AudioService.class));
		runUntil(() -> playing(uri(other, 1)));
		assertEquals(feed.titles[feed.steadyRow], text(R.id.title_text));
	}

	// --- steps of the tests of one or more jobs ---

	/** Plays the second episode and seeks it to 0:30. */
	void seekMovesThePositionAndTheTime() throws Exception
	{
		tap(R.id.play);
		runUntil(() -> playing(uri2));
		// seek takes milliseconds, so 30000 shows as "0:30". The cache records exactly 30000 at
		// once, while the player may already have moved past it.
		seek(30000);
		assertEquals("0:30", text(R.id.time_current));
		assertTrue(audio().getPosition() >= 30000);
		assertEquals(30000, cache().getProgress(uri2));
	}

	/** Pauses the playing second episode, seeked to that position, and resumes it. */
	void pauseAndResumeFrom(int millis) throws Exception
	{
		tap(R.id.pause);
		runUntil(() -> audio().isPaused());
		assertEquals("Paused", text(R.id.status_text));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// Feeds that watch blinking must blink while paused and stop blinking again after
		// resuming.
		if (feed.blinkWatched)
		{
			assertTrue(blinks());
		}
		tap(R.id.play);
		runUntil(() -> playing(uri2));
		// millis is the position the earlier seek left, so resuming must not restart from zero.
		assertTrue(audio().getPosition() >= millis);
		if (feed.blinkWatched)
		{
			assertFalse(blinks());
		}
	}

	void shareSendsTheEpisode()
	{
		menu(R.id.share);
		Intent share = shadowOf(episode).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text must start "Listening to <title> (<byline>, <date>" and end with ") "
		// and the episode's URI; what sits between is not checked.
		assertTrue(text, text.startsWith("Listening to " + feed.titles[1] + " (" + feed.byline + ", " + feed.date));
		assertTrue(text, text.endsWith(") " + uri2));
	}

	/** Plays the second episode, seeks it, rewinds it and stops it by the options menu. */
	void rewindAndStop() throws Exception
	{
		tap(R.id.play);
		runUntil(() -> playing(uri2));
		seek(30000);
		menu(R.id.rewind);
		// Rewinding moves the player back below 30000 and clears the saved progress to 0, shown as
		// "0:00".
		assertTrue(audio().getPosition() < 30000);
		assertEquals(0, cache().getProgress(uri2));
		assertEquals("0:00", text(R.id.time_current));
		menu(R.id.stop);
		runUntil(() -> audio().isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	void preferencesOpen()
	{
		menu(R.id.preferences);
		// The started activity is read from the shadow's queue of activities the episode screen
		// started.
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
	}
}
