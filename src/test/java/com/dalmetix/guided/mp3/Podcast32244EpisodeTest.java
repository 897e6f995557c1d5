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
 * Feed 32244's episode screen (its own copy of the screen), opened by tapping a row of its list
 * screen, with the stand-in podcast host serving feed 32244.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast32244EpisodeTest extends EpisodeHarness
{
	static final String URI1 = HOST + "Podcast32244_1.wav";
	static final String URI2 = HOST + "Podcast32244_2.wav";

	// --- the jobs of the episode screen ---

	@Test
	public void tapOpensTheEpisodeWithItsDetails() throws Exception
	{
		open(Podcast32244.class, 2, 1);
		assertEquals(Podcast32244_Episode.class, episode.getClass());
		assertEquals("Keeping Basil Happy", text(R.id.title_text));
		assertEquals("2 of 2", text(R.id.track_text));
		assertTrue(text(R.id.date_text), text(R.id.date_text).contains("Jun 9"));
		assertEquals("Pinching tips so basil keeps growing.", text(R.id.description_text));
		assertEquals("0:01", text(R.id.time_total));
	}

	@Test
	public void playStreamsInStreamModeAndTheButtonsSwap() throws Exception
	{
		open(Podcast32244.class, 2, 1);
		tap(R.id.play);
		runUntil(() -> playing(URI2));
		assertEquals(CacheStatus.STREAMING, cache().getStatus(URI2));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
	}

	@Test
	public void playDownloadsFirstInDownloadModeThenPlaysTheFile() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		open(Podcast32244.class, 2, 1);
		tap(R.id.play);
		addMediaInfo(cache().getFilePath(URI2));
		runUntil(() -> playing(URI2));
		assertTrue(cache().isCached(URI2));
		assertEquals(CacheStatus.PLAYING, cache().getStatus(URI2));
	}

	@Test
	public void seekPauseAndResume() throws Exception
	{
		open(Podcast32244.class, 2, 1);
		tap(R.id.play);
		runUntil(() -> playing(URI2));
		seek(30000);
		assertEquals("0:30", text(R.id.time_current));
		assertTrue(audio().getPosition() >= 30000);
		assertEquals(30000, cache().getProgress(URI2));
		tap(R.id.pause);
		runUntil(() -> audio().isPaused());
		assertEquals("Paused", text(R.id.status_text));
		tap(R.id.play);
		runUntil(() -> playing(URI2));
		assertTrue(audio().getPosition() >= 30000);
	}

	@Test
	public void optionsMenuDownloadsAndDeletes() throws Exception
	{
		open(Podcast32244.class, 2, 1);
		menu(R.id.download);
		runUntil(() -> cache().isCached(URI2));
		assertEquals("Downloaded", text(R.id.status_text));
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
			open(Podcast32244.class, 2, 1);
			menu(R.id.download);
			runUntil(() -> view(R.id.download_progress).getVisibility() == View.VISIBLE);
			assertTrue(text(R.id.status_text), text(R.id.status_text).startsWith("Downloading"));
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
	public void optionsMenuSharesStopsRewindsAndOpensPreferences() throws Exception
	{
		open(Podcast32244.class, 2, 1);
		menu(R.id.share);
		String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Listening to Keeping Basil Happy (Ada Fern, Garden Notes, Jun 9"));
		assertTrue(text, text.endsWith(URI2));
		tap(R.id.play);
		runUntil(() -> playing(URI2));
		seek(30000);
		menu(R.id.rewind);
		assertTrue(audio().getPosition() < 30000);
		assertEquals("0:00", text(R.id.time_current));
		menu(R.id.stop);
		runUntil(() -> audio().isStopped());
		menu(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void optionsMenuGoesToTheCurrentTrack() throws Exception
	{
		open(Podcast32244.class, 2, 1);
		tap(R.id.play);
		runUntil(() -> playing(URI2));
		close();
		open(Podcast32244.class, 2, 0);
		assertTrue(item(R.id.goto_current_track).isVisible());
		menu(R.id.goto_current_track);
		assertEquals("Keeping Basil Happy", text(R.id.title_text));
	}

	@Test
	public void longPressMenuDownloadsAndPlaysStreamsPausesAndDeletes() throws Exception
	{
		open(Podcast32244.class, 2, 1);
		assertEquals(list(11, 12, 14), longPress());
		choose(14);
		runUntil(() -> playing(URI2));
		assertTrue(longPress().containsAll(list(16, 17)));
		choose(16);
		runUntil(() -> audio().isPaused());
		longPress();
		choose(17);
		runUntil(() -> audio().isStopped());
		longPress();
		choose(11);
		addMediaInfo(cache().getFilePath(URI2));
		runUntil(() -> playing(URI2) && cache().isCached(URI2));
		tap(R.id.pause);
		runUntil(() -> audio().isPaused());
		assertTrue(longPress().containsAll(list(15, 19)));
		choose(19);
		runUntil(() -> !cache().isCached(URI2));
	}

	@Test
	public void upAndBackReturnToTheList() throws Exception
	{
		open(Podcast32244.class, 2, 1);
		menu(android.R.id.home);
		assertTrue(episode.isFinishing());
		close();
		open(Podcast32244.class, 2, 1);
		episode.onBackPressed();
		assertTrue(episode.isFinishing());
	}

	// --- rules ---

	@Test
	public void anotherTracksStopKeepsTheSavedPositionOfTheShownOne() throws Exception
	{
		open(Podcast32244.class, 2, 0);
		tap(R.id.play);
		runUntil(() -> playing(URI1));
		close();
		cache().setProgress(URI2, 700);
		open(Podcast32244.class, 2, 1);
		menu(R.id.stop);
		runUntil(() -> audio().isStopped());
		assertEquals(700, ((SeekBar) view(R.id.seekbar)).getProgress());
	}

	@Test
	public void aDownloadDoesNotTakeThePositionOfAnotherPlayingTrack() throws Exception
	{
		open(Podcast32244.class, 2, 0);
		tap(R.id.play);
		runUntil(() -> playing(URI1));
		audio().seekTo(30000);
		close();
		open(Podcast32244.class, 2, 1);
		menu(R.id.download);
		runUntil(() -> cache().isCached(URI2));
		assertEquals(0, cache().getProgress(URI2));
	}

	@Test
	public void anotherFeedsTrackChangeDoesNotMoveTheScreen() throws Exception
	{
		launch(Podcast32247.class, 3);
		longPressRow(0, "Stream");
		runUntil(() -> playing(HOST + "Podcast32247_1.wav"));
		controller.pause().stop().destroy();
		controller = null;
		open(Podcast32244.class, 2, 0);
		app.startService(new Intent("com.dalmetix.guided.mp3.audio.action.NEXT", null, app, AudioService.class));
		runUntil(() -> playing(HOST + "Podcast32247_2.wav"));
		assertEquals("Tomatoes in June", text(R.id.title_text));
	}
}
