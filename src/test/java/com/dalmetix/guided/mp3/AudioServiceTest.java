/*
 * Exercises AudioService playback under Robolectric, with ShadowMediaPlayer giving each URL a
 * duration and a real AudioCacheService answering binds so status and progress updates can be read
 * back. Commands reach the service as intents through send, and idle advances the main looper so
 * preparation, playback and track completion happen in simulated time. A local receiver turns
 * state, track and error broadcasts into the events and errors lists, which tests compare in
 * order. tearDown destroys both services, unregisters the receiver and clears the static cache
 * registration so nothing acts on later tests.
 */
package com.dalmetix.guided.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmetix.guided.mp3.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Never fetched: ShadowMediaPlayer serves these from the MediaInfo added in setUp, 10000 ms
	 * for ONE and 20000 ms for TWO, each with a 100 ms preparation delay.
	 */
	private static final String ONE = "http://127.0.0.1:8932/audio/one.mp3";
	private static final String TWO = "http://127.0.0.1:8932/audio/two.mp3";
	private static final String B = "com.dalmetix.guided.mp3.broadcast.";
	private static final String X = "com.dalmetix.guided.mp3.extra.";

	private Application app;
	private ServiceController<AudioCacheService> cacheController;
	private AudioCacheService cache;
	private BroadcastReceiver receiver;
	private AudioService service;
	private Playlist playlist;
	private final List<String> events = new ArrayList<String>();
	private final List<String> errors = new ArrayList<String>();

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(10000, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(20000, 100));
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		cache = cacheController.get();
		// Every bindService call for AudioCacheService gets this binder, so AudioService works
		// with the same cache instance the tests inspect.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), new ServiceBinder<AudioCacheService>(cache));
		IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
		filter.addAction(B + "TRACK_CHANGED");
		filter.addAction(B + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if ((B + "STATE_CHANGED").equals(intent.getAction()))
				{
					events.add(intent.getStringExtra(X + "STATE"));
				}
				else if ((B + "TRACK_CHANGED").equals(intent.getAction()))
				{
					// -1 shows up in events if a TRACK_CHANGED carries no index.
					events.add("track " + intent.getIntExtra(X + "TRACK_INDEX", -1));
				}
				else
				{
					// Anything else the filter lets through is an ERROR broadcast.
					errors.add(intent.getStringExtra(X + "ERROR_MESSAGE"));
				}
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = playlist("Podcast32247/test");
		service.setPlaylist(playlist);
		// Runs work posted while the service and playlist were set up, before any test acts.
		idle(0);
	}

	@After
	public void tearDown()
	{
		service.onDestroy();
		// the broadcast manager and the cache registry outlive the test: leave no service or
		// receiver of this test behind to act on the next tests' downloads
		cacheController.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	/**
	 * Two tracks, ONE titled One and TWO titled Two, under the given id.
	 */
	private static Playlist playlist(String id)
	{
		return new Playlist.PlaylistExpander(id, "Test").addTracks(new String[] { ONE, TWO }, new String[] { "One", "Two" },
				new String[] { "", "" }, new String[] { "file", "file" }).build();
	}

	/**
	 * Advances the main looper's clock by that much, running every task due meanwhile; idle(0)
	 * runs only what is already due.
	 */
	private void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void send(String action, int index)
	{
		Intent intent = new Intent("com.dalmetix.guided.mp3.audio.action." + action, null, app, AudioService.class);
		// Only commands given a track index carry TRACK_INDEX and PLAYER_TYPE; -1 sends the bare
		// action.
		if (index >= 0)
		{
			intent.putExtra(X + "TRACK_INDEX", index);
			intent.putExtra(X + "PLAYER_TYPE", 2);
		}
		// Called directly, so the command is handled before send returns.
		service.onStartCommand(intent, 0, 1);
	}

	/**
	 * Pops started services until one's action ends with the suffix, discarding the rest; a null
	 * action compares as "null" through String.valueOf, and running out of intents throws
	 * NullPointerException.
	 */
	private Intent started(String actionEnd)
	{
		Intent intent;
		do
		{
			intent = shadowOf(app).getNextStartedService();
		} while (!String.valueOf(intent.getAction()).endsWith(actionEnd));
		return intent;
	}

	@Test
	public void playStreamsTheItem()
	{
		send("PLAY", 0);
		// 200 ms covers the 100 ms preparation delay, so playback has begun.
		idle(200);

		assertEquals("[track 0, Preparing, Playing]", events.toString());
		assertTrue(service.isPlaying() && service.isStreaming() && !service.isPlayingCached());
		assertEquals(0, service.currentTrackIndex);
		assertEquals(10000, service.getDuration());
		assertEquals(CacheStatus.STREAMING, cache.getStatus(ONE));
		assertEquals(AudioService.PlaybackState.Playing, playlist.state);
		assertEquals("One", service.getNowPlayingText());
	}

	@Test
	public void pauseThenPlayResumesAtTheSamePosition()
	{
		send("PLAY", 0);
		// 3100 ms minus the 100 ms preparation is about 3000 ms played; the check allows down to
		// 2900.
		idle(3100);
		send("PAUSE", -1);
		int position = service.getPosition();
		assertTrue(position >= 2900);
		assertTrue(service.isPaused());
		assertEquals(CacheStatus.PAUSED, cache.getStatus(ONE));
		// Pausing stores the position in the cache as ONE's progress.
		assertEquals(position, cache.getProgress(ONE));

		idle(2000);
		send("PLAY", 0);
		assertTrue(service.isPlaying());
		// After 2000 ms more of idle time, playback resumes from the stored position rather than
		// from 0 or a later point.
		assertEquals(position, service.getPosition());
	}

	@Test
	public void stopStops()
	{
		send("PLAY", 0);
		idle(1200);
		send("STOP", -1);
		idle(0);

		assertTrue(service.isStopped() && !service.isPrepared());
		// -1 is the position reported once stopped.
		assertEquals(-1, service.getPosition());
		assertEquals("Stopped", events.get(events.size() - 1));
		assertEquals(CacheStatus.STOPPED, cache.getStatus(ONE));
	}

	@Test
	public void downloadedEpisodePlaysFromItsFile()
	{
		String path = "/sdcard/Podcasts/guided/one.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 100));
		AudioCacheMap map = new AudioCacheMap(null);
		map.setDownloaded(ONE, true);
		map.setFilePath(ONE, path);
		AudioCacheService.registerCache("audio_cache.dat", map);
		cache.setCurrentFile("audio_cache.dat");

		send("PLAY", 0);
		idle(200);

		assertTrue(service.isPlaying() && service.isPlayingCached() && !service.isStreaming());
		assertEquals(5000, service.getDuration());
		assertEquals(CacheStatus.PLAYING, cache.getStatus(ONE));
	}

	@Test
	public void endOfTrackMovesOnByRepeatMode()
	{
		send("PLAY", 0);
		// 10300 ms covers the 100 ms preparation plus ONE's 10000 ms, so ONE completes and TWO
		// starts.
		idle(10300);
		assertEquals(1, service.currentTrackIndex);
		assertTrue(service.isPlaying());
		assertEquals(CacheStatus.STOPPED, cache.getStatus(ONE));

		// Repeat off: playback ends after the last item.
		idle(20300);
		assertTrue(service.isStopped());
		assertEquals(1, service.currentTrackIndex);

		// All tracks: the last item is followed by the first.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 1);
		// 20300 ms lets TWO's 20000 ms run out, after which ALL_TRACKS wraps to index 0.
		idle(20300);
		assertEquals(0, service.currentTrackIndex);
		assertTrue(service.isPlaying());

		// One track: the same item again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		events.clear();
		// ONE_TRACK replays index 0: the events show a fresh preparation of the same track.
		idle(10300);
		assertEquals(0, service.currentTrackIndex);
		assertEquals("[track 0, Preparing, Playing]", events.toString());
	}

	@Test
	public void nextAndPreviousActionsMoveTheTrack()
	{
		send("PLAY", 0);
		idle(200);
		service.onStartCommand(new Intent(service.getNextAction()), 0, 1);
		idle(200);
		assertEquals(1, service.currentTrackIndex);
		assertTrue(service.isPlaying());
		service.onStartCommand(new Intent(service.getPreviousAction()), 0, 1);
		idle(200);
		assertEquals(0, service.currentTrackIndex);
	}

	@Test
	public void playForAnUnknownPlaylistLoadsItThroughItsManagerFirst() throws Exception
	{
		Playlist other = playlist("Podcast32247/other");
		new Playlist.PlaylistStore(other).save(app, "Podcast32247_playlist.json");
		// The play request names a playlist the service does not hold, so it stays stopped with
		// the old playlist and a LOAD for that playlist is started instead.
		Podcast32247.buildPlayIntent(app, other, 1, "Two", 7).send();
		service.onStartCommand(started(".PLAY"), 0, 1);
		idle(200);
		assertTrue(service.isStopped());
		assertSame(playlist, service.getPlaylist());

		Intent load = started(".LOAD");
		Podcast32247_PlaylistManager manager = Robolectric.buildService(Podcast32247_PlaylistManager.class, load).create().get();
		// Running the manager's handler delivers the loaded playlist, after which the held play
		// request proceeds at track 1.
		manager.onHandleIntent(load);
		idle(200);

		assertEquals("Podcast32247/other", service.getPlaylist().id);
		assertEquals(1, service.currentTrackIndex);
		assertTrue(service.isPlaying());
		assertEquals("Two", service.getNowPlayingText());
	}

	@Test
	public void loadedPlaylistWithTheSameIdReplacesTheHeldOne()
	{
		Playlist fresh = playlist("Podcast32247/test");
		// onPlaylistLoaded with the held id replaces the held playlist; onPlaylistExpanded with
		// another id leaves it in place.
		AudioService.onPlaylistLoaded(fresh);
		AudioService.onPlaylistExpanded(playlist("Podcast32247/another"));
		idle(0);
		assertSame(fresh, service.getPlaylist());
	}

	@Test
	public void mediaErrorSendsErrorAndStops()
	{
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 100);
		// The error fires 500 ms into TWO's playback; the 1000 ms idle below reaches it.
		info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), info);

		send("PLAY", 1);
		idle(1000);

		assertEquals(1, errors.size());
		// The message carries both codes passed to scheduleErrorAtOffset, printed as integers.
		assertTrue(errors.get(0), errors.get(0).contains("1, -1004"));
		assertEquals("Stopped", events.get(events.size() - 1));
		assertTrue(service.isStopped());
		assertEquals(CacheStatus.STOPPED, cache.getStatus(TWO));
	}

	@Test
	public void unknownSourceIsAnErrorToo()
	{
		// No MediaInfo is registered for this URL; the test expects exactly one error and no
		// preparation.
		Playlist bad = new Playlist.PlaylistExpander("Podcast32247/bad", "Bad").addTracks(new String[] { "http://127.0.0.1:8932/missing.mp3" },
				new String[] { "Missing" }, new String[] { "" }, new String[] { "file" }).build();
		service.setPlaylist(bad);
		send("PLAY", 0);
		idle(0);

		assertEquals(1, errors.size());
		assertFalse(service.isPrepared());
		assertTrue(service.isStopped());
	}
}
