package com.dalmetix.guided.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;

import com.dalmetix.guided.mp3.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Feed 32248's episode screen, opened by tapping a row of its list screen, with the stand-in
 * podcast host serving feed 32248.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast32248EpisodeTest extends EpisodeHarness
{
	static final String URI1 = HOST + "Podcast32248_1.wav";
	static final String URI2 = HOST + "Podcast32248_2.wav";

	// --- the jobs of the episode screen ---

	@Test
	public void tapOpensTheEpisodeWithItsDetails() throws Exception
	{
		show(1);
		assertEquals(Podcast32248_Episode.class, episode.getClass());
		assertEquals("Ephemeral", text(R.id.title_text));
		assertEquals("2 of 2", text(R.id.track_text));
		assertTrue(text(R.id.date_text), text(R.id.date_text).contains("Jun 13"));
		assertEquals("Things that last a day, and words for them.", text(R.id.description_text));
		assertEquals("0:01", text(R.id.time_total));
	}

	@Test
	public void playStreamsInStreamModeWithTheTimeSteady() throws Exception
	{
		show(1);
		tap(R.id.play);
		runUntil(() -> playing(URI2));
		assertEquals(CacheStatus.STREAMING, cache().getStatus(URI2));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertFalse(blinks());
	}

	@Test
	public void playDownloadsFirstInDownloadModeThenPlaysTheFile() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		show(1);
		tap(R.id.play);
		addMediaInfo(cache().getFilePath(URI2));
		runUntil(() -> playing(URI2));
		assertTrue(cache().isCached(URI2));
		assertEquals(CacheStatus.PLAYING, cache().getStatus(URI2));
	}

	@Test
	public void seekBarMovesThePlaybackPosition() throws Exception
	{
		show(1);
		tap(R.id.play);
		runUntil(() -> playing(URI2));
		seek(30000);
		assertEquals("0:30", text(R.id.time_current));
		assertTrue(audio().getPosition() >= 30000);
		assertEquals(30000, cache().getProgress(URI2));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() throws Exception
	{
		show(1);
		tap(R.id.play);
		runUntil(() -> playing(URI2));
		seek(20000);
		tap(R.id.pause);
		runUntil(() -> audio().isPaused());
		assertEquals("Paused", text(R.id.status_text));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertTrue(blinks());
		tap(R.id.play);
		runUntil(() -> playing(URI2));
		assertTrue(audio().getPosition() >= 20000);
		assertFalse(blinks());
	}

	@Test
	public void optionsMenuDownloadsAndDeletes() throws Exception
	{
		show(1);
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
			show(1);
			menu(R.id.download);
			runUntil(() -> view(R.id.download_progress).getVisibility() == View.VISIBLE);
			assertTrue(text(R.id.status_text), text(R.id.status_text).startsWith("Downloading"));
			assertTrue(item(R.id.cancel_download).isVisible());
			menu(R.id.cancel_download);
			runUntil(() -> cache().getStatus(URI2) == CacheStatus.CANCELLED);
			assertEquals("Cancelled", text(R.id.status_text));
			assertEquals(View.GONE, view(R.id.download_progress).getVisibility());
		}
		finally
		{
			slowHost.stop(0);
		}
	}

	@Test
	public void optionsMenuSharesTheEpisode() throws Exception
	{
		show(1);
		menu(R.id.share);
		Intent share = shadowOf(episode).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Listening to Ephemeral (Eli Brandt, Word of the Week, "));
		assertTrue(text, text.endsWith(") " + URI2));
	}

	@Test
	public void optionsMenuRewindsAndStops() throws Exception
	{
		show(1);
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
		show(1);
		tap(R.id.play);
		runUntil(() -> playing(URI2));
		close();
		show(0);
		assertTrue(item(R.id.goto_current_track).isVisible());
		menu(R.id.goto_current_track);
		assertEquals("Ephemeral", text(R.id.title_text));
		assertEquals("2 of 2", text(R.id.track_text));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
	}

	@Test
	public void optionsMenuOpensPreferences() throws Exception
	{
		show(1);
		menu(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressStreamsPausesRewindsAndStops() throws Exception
	{
		show(1);
		assertEquals(list(11, 12, 14), longPress());
		choose(14);
		runUntil(() -> playing(URI2));
		seek(20000);
		assertEquals(list(11, 12, 16, 17, 18), longPress());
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
		show(1);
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
		show(1);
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
			show(1);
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
		show(1);
		assertTrue((episode.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		menu(android.R.id.home);
		assertTrue(episode.isFinishing());
		close();
		show(1);
		episode.onBackPressed();
		assertTrue(episode.isFinishing());
	}

	// --- rules ---

	@Test
	public void anotherTracksPlaybackIsNotShownOnThisEpisode() throws Exception
	{
		show(0);
		tap(R.id.play);
		runUntil(() -> playing(URI1));
		episodeController.newIntent(new Intent(app, Podcast32248_Episode.class).putExtra("TRACK_INDEX", 1));
		idle();
		assertEquals("Ephemeral", text(R.id.title_text));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		assertEquals("", text(R.id.status_text));
	}

	@Test
	public void anotherTracksStopKeepsTheSavedPositionOfTheShownOne() throws Exception
	{
		show(0);
		tap(R.id.play);
		runUntil(() -> playing(URI1));
		close();
		cache().setProgress(URI2, 700);
		show(1);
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
		show(0);
		tap(R.id.play);
		runUntil(() -> playing(URI1));
		audio().seekTo(30000);
		close();
		show(1);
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
		show(0);
		app.startService(new Intent("com.dalmetix.guided.mp3.audio.action.NEXT", null, app, AudioService.class));
		runUntil(() -> playing(HOST + "Podcast32244_2.wav"));
		assertEquals("Serendipity", text(R.id.title_text));
	}

	@Test
	public void aFailedDeleteShowsTheCacheServicesMessage() throws Exception
	{
		show(1);
		Intent error = new Intent("com.dalmetix.guided.mp3.AudioCache.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.dalmetix.guided.mp3.extra.FILE", URI2);
		error.putExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE", "Unable to delete");
		LocalBroadcastManager.getInstance(app).sendBroadcast(error);
		idle();
		assertEquals("Error: Unable to delete", text(R.id.status_text));
	}

	/** Opens the episode of that row once the list screen has started what it starts. */
	private void show(int row) throws Exception
	{
		if (controller == null || controller.get().getClass() != Podcast32248.class)
		{
			launch(Podcast32248.class, 2);
			runUntil(() -> shadowOf(app).peekNextStartedService() == null);
		}
		open(Podcast32248.class, 2, row);
	}

	/** Whether the current time hides at some tick of the blinker within two seconds. */
	private boolean blinks()
	{
		for (int i = 0; i < 8; i++)
		{
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			if (view(R.id.time_current).getVisibility() != View.VISIBLE)
			{
				return true;
			}
		}
		return false;
	}
}
