/*
 * Loads each feed's <feed>_PlaylistManager class by name and drives it as an IntentService. Every
 * call to start builds a new instance, hands it the intent and any later ones, runs its worker
 * looper and then the main looper, and checks how many broadcasts the receiver has collected.
 * Instances share only the manager's static current playlist, set and read by reflection, and the
 * JSON file each intent names. The received list grows across starts within a test, so the counts
 * are cumulative. Setup starts PodcastHost and registers the receiver; teardown stops the host,
 * destroys any player and unregisters.
 */
package com.dalmetix.guided.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each feed's PlaylistManager, started with its intents, expands its feed from the PodcastHost,
 * saves it, loads it back and reports what it could not load.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Prefix of every extra key the manager reads, including the status and playlist id extras of
	 * its broadcasts.
	 */
	private static final String EXTRA = "com.dalmetix.guided.mp3.PlaylistManager.extra.";

	@Parameters(name = "{0}")
	public static List<Object[]> feeds()
	{
		// The names decide which manager class is loaded and which files and array resources each
		// test uses.
		return Arrays.asList(new Object[][] { { "Podcast32244", 2 }, { "Podcast32245", 3 }, { "Podcast32246", 2 }, { "Podcast32247", 3 }, { "Podcast32248", 2 } });
	}

	private final String feed;
	private final int episodes;
	private final Class<? extends Service> manager;
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in arrival order; assertions index into it by that order.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			received.add(intent);
		}
	};
	/**
	 * Incremented before each start so every onStartCommand gets a new id.
	 */
	private int startId;
	private ServiceController<AudioService> player;

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String feed, int episodes) throws Exception
	{
		this.feed = feed;
		this.episodes = episodes;
		manager = (Class<? extends Service>) Class.forName("com.dalmetix.guided.mp3." + feed + "_PlaylistManager");
	}

	@After
	public void stopHost()
	{
		PodcastHost.stop();
		if (player != null)
		{
			player.destroy();
		}
		// the broadcast manager outlives the test: leave no receiver of this test behind
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	@Before
	public void listen() throws Exception
	{
		PodcastHost.start(PodcastHost.PORT);
		IntentFilter filter = new IntentFilter();
		// An intent's categories must all appear in a filter for it to match, so the default
		// category is added to catch broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
		{
			// Each action is the manager's prefix plus "broadcast." and the name, for example
			// "broadcast.PLAYLIST_SAVED".
			filter.addAction(prefix() + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// The current playlist is static, so it is cleared before each test.
		setCurrentPlaylist(null);
	}

	@Test
	public void expandFetchesTheFeedAndSavesIt() throws Exception
	{
		// the player holds the feed's playlist unexpanded and is handed the expanded one
		shadowOf(context).declareComponentUnbindable(new ComponentName(context, AudioCacheService.class));
		player = Robolectric.buildService(AudioService.class).create();
		player.get().setPlaylist(new Playlist.PlaylistExpander(feed + "/test", null).build());
		// Two broadcasts are expected: EXPANDED, then SAVED, because the expand intent asks to
		// save after expanding.
		expand(2);
		assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
		assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
		Playlist playlist = getCurrentPlaylist();
		assertEquals(feed + "/test", playlist.id);
		assertEquals(episodes, playlist.size());
		assertEquals("http://127.0.0.1:" + PodcastHost.PORT + "/" + feed + "_1.wav", playlist.getItem(0).uri);
		assertEquals(1, playlist.getItem(0).duration);
		assertTrue(playlist.title.length() > 0);
		assertEquals(playlist.title, playlist.getItem(0).album);
		// The file named by the FILENAME extra must hold the first episode's file name.
		assertTrue(new String(Files.readAllBytes(context.getFileStreamPath(feed + ".json").toPath()), StandardCharsets.UTF_8).contains(feed + "_1.wav"));
		assertEquals(episodes, player.get().getPlaylist().size());
	}

	@Test
	public void saveThenLoadGivesThePlaylistBack() throws Exception
	{
		// The two tracks are built from parallel arrays of files, titles, descriptions and types;
		// the second has type "live".
		Playlist saved = new Playlist.PlaylistExpander(context).addTracks(new String[] { "http://127.0.0.1/a.wav", "live.mp3" }, new String[] { "A", "Live" }, new String[] { "first", "second" }, new String[] { "file", "live" }).build();
		saved.id = feed + "/saved";
		setCurrentPlaylist(saved);
		// SAVE and LOAD run on separate service instances with the static playlist cleared between
		// them, so the loaded playlist can only come from the file.
		start(intent("SAVE"), 1);
		assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", received.get(0).getAction());

		setCurrentPlaylist(null);
		start(intent("LOAD"), 2);
		assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", received.get(1).getAction());
		assertEquals(feed + "/saved", received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = getCurrentPlaylist();
		assertEquals(2, loaded.size());
		assertTrue(loaded.getItem(0).matches(saved.getItem(0)));
		assertTrue(loaded.getItem(1).type.isLive());
	}

	@Test
	public void loadReportsNotFoundStaleThenUnreadable() throws Exception
	{
		start(intent("LOAD"), 1);
		assertNotLoaded(received.get(0), PlaylistStatus.NOT_FOUND);

		// A playlist saved two days ago is stale under the one-day default.
		JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis() - 2 * 86400000L).put("id", feed).put("repeatMode", "OFF").put("playbackOrder", "SEQUENTIAL").put("items", new org.json.JSONArray());
		// The file is a well-formed playlist with no items, so only its timestamp can cause the
		// refusal; the static playlist must stay null.
		FileOutputStream out = new FileOutputStream(context.getFileStreamPath(feed + ".json"));
		out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		start(intent("LOAD"), 2);
		assertNotLoaded(received.get(1), PlaylistStatus.STALE);
		assertNull(getCurrentPlaylist());

		// The store reads a file that is no playlist and reports a failed load without throwing.
		Files.write(context.getFileStreamPath(feed + ".json").toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
		// The counts run 1, 2, 3 because received keeps every broadcast of the test.
		start(intent("LOAD"), 3);
		assertNotLoaded(received.get(2), PlaylistStatus.ERROR_LOADING);
	}

	@Test
	public void expandWithoutTheHostIsAnError() throws Exception
	{
		PodcastHost.stop();
		try
		{
			// A single ERROR broadcast is expected; the host is restarted in finally so it runs
			// again whatever expand does.
			expand(1);
		}
		finally
		{
			PodcastHost.start(PodcastHost.PORT);
		}
		assertEquals(prefix() + "broadcast.ERROR", received.get(0).getAction());
		assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
		// No file is written when expanding fails, even though SAVE_AFTER_EXPANDING was set.
		assertFalse(context.getFileStreamPath(feed + ".json").exists());
	}

	@Test
	public void cancelWhileExpandIsQueuedIsOneCancelledError() throws Exception
	{
		// CANCEL reaches onStartCommand before the worker looper runs, so EXPAND is still queued
		// when it arrives; exactly one broadcast, a CANCELLED_EXPANDING error, must result.
		expand(1, intent("CANCEL"));
		assertEquals(prefix() + "broadcast.ERROR", received.get(0).getAction());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * Hands the manager an empty playlist, as the list screen does, and starts EXPAND with the feed's arrays, then the intents after it.
	 */
	private void expand(int broadcasts, Intent... after) throws Exception
	{
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
		builder.id = feed + "/test";
		setCurrentPlaylist(builder.build());
		Intent intent = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" })
		{
			// "FILES" gives "Podcast32244_track_files"; "TRACK_TYPES" lowercases to "track_types",
			// which the replace cuts to "types", giving "Podcast32244_track_types".
			String name = feed + "_track_" + array.toLowerCase().replace("track_", "");
			// getIdentifier returns 0 for an array that does not exist, so a missing array reaches
			// the manager as id 0.
			intent.putExtra(EXTRA + array + "_RES_ID", context.getResources().getIdentifier(name, "array", context.getPackageName()));
		}
		start(intent, broadcasts, after);
	}

	private void assertNotLoaded(Intent broadcast, PlaylistStatus status) throws Exception
	{
		assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", broadcast.getAction());
		assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
	}

	private Intent intent(String action) throws Exception
	{
		// The intent is explicit on the manager class; its action is the manager's prefix plus
		// "action." and the name, and FILENAME is, for example, "Podcast32244.json".
		return new Intent(prefix() + "action." + action, null, context, manager).putExtra(EXTRA + "FILENAME", feed + ".json");
	}

	/**
	 * Starts the manager with the intent, and the same service with the intents after it, as startService does, and checks the number of broadcasts.
	 */
	private void start(Intent intent, int broadcasts, Intent... after) throws Exception
	{
		// The first intent goes through create and startCommand like a real start; the later ones
		// go straight to onStartCommand of the same instance.
		Service service = Robolectric.buildService(manager, intent).create().startCommand(0, ++startId).get();
		for (Intent next : after)
		{
			service.onStartCommand(next, 0, ++startId);
		}
		// The intent waits on the service's worker looper; run it there, then deliver the broadcasts.
		Field worker = IntentService.class.getDeclaredField("mServiceLooper");
		// The looper field is private to IntentService, hence setAccessible before reading it.
		worker.setAccessible(true);
		shadowOf((Looper) worker.get(service)).idle();
		// LocalBroadcastManager delivers its broadcasts on the main looper, so that looper is
		// idled after the worker has run.
		shadowOf(Looper.getMainLooper()).idle();
		// The count covers every broadcast of the test so far, not only this start's.
		assertEquals(broadcasts, received.size());
	}

	private String prefix() throws Exception
	{
		// getActionPrefix is static, so the receiver is null; its result begins every action and
		// broadcast name of this manager.
		return (String) manager.getMethod("getActionPrefix").invoke(null);
	}

	private Playlist getCurrentPlaylist() throws Exception
	{
		// The current playlist is static, so whichever instance last ran has left it here.
		return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	private void setCurrentPlaylist(Playlist playlist) throws Exception
	{
		manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
	}
}
