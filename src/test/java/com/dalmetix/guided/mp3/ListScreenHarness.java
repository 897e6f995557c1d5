/*
 * Launches a feed screen with Robolectric, runs its services by hand and touches the screen. setUp
 * gives ShadowMediaPlayer media info for every stub feed file, makes AudioCacheService and
 * AudioService bindable under the actions the code binds with, and starts PodcastHost. tearDown
 * destroys the screen and every service and resets static state. In between, runUntil is the only
 * pump: it runs each service start Robolectric has queued on the one ServiceController kept per
 * service class, so a bound service and a started one are the same instance.
 */
package com.dalmetix.guided.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetix.guided.mp3.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Starts a feed's list screen as the launcher starts it, with the stand-in podcast host serving
 * the feeds, runs the services the screen starts and binds, and touches the screen.
 */
abstract class ListScreenHarness
{
	/**
	 * Base of every URL the feeds point at: PodcastHost's fixed port on the loopback address.
	 */
	static final String HOST = "http://127.0.0.1:" + PodcastHost.PORT + "/";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, shared by binding and starting, so audio() and cache()
	 * return the instance the screen talks to.
	 */
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * The part from "action." on of each intent started on a _PlaylistManager service, in start
	 * order.
	 */
	final List<String> managerActions = new ArrayList<>();
	/**
	 * Service classes made bindable in setUp; start() uses it to tell a bind from a real start.
	 */
	final List<Class<?>> bound = new ArrayList<>();
	ActivityController<? extends Podcast32247> controller;
	Podcast32247 activity;

	@Before
	public void setUp() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ShadowMediaPlayer plays only data sources it has media info for; each stub file gets a
		// 60000 ms duration and a preparation delay of 0.
		for (File feed : new File("stubs/feeds").listFiles())
		{
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + feed.getName()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		bindable(AudioCacheService.class, "com.dalmetix.guided.mp3.AudioCache.action.START", null);
		bindable(AudioService.class, "com.dalmetix.guided.mp3.audio.action.START", "com.dalmetix.guided.mp3.audio.action.PLAY");
		PodcastHost.start(PodcastHost.PORT);
	}

	@After
	public void tearDown()
	{
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> service : services.values())
		{
			service.destroy();
		}
		// The cache registration and PodcastHost are static and outlive the test, so both are
		// reset for the next one.
		AudioCacheService.registerCache("audio_cache.dat", null);
		PodcastHost.stop();
	}

	// --- the launcher start and the services the screen uses ---

	/** Starts the screen as the launcher does and waits until its list shows that many rows. */
	<T extends Podcast32247> T launch(Class<T> screen, final int rows) throws Exception
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityController<T> started = Robolectric.buildActivity(screen, main).setup();
		controller = started;
		activity = started.get();
		// The condition groups as (adapter present and count matches) or rows == 0, so a count of
		// 0 returns at once without waiting for an adapter.
		runUntil(() -> (recycler().getAdapter() != null) && (recycler().getAdapter().getItemCount() == rows) || (rows == 0));
		idle();
		return started.get();
	}

	/** Makes the service bindable, by the intents the screen and the player bind it with, and runs it. */
	private <T extends Service> void bindable(Class<T> type, String... actions)
	{
		ServiceController<T> service = Robolectric.buildService(type).create();
		services.put(type, service);
		bound.add(type);
		for (String action : actions)
		{
			// Robolectric answers a bindService for an intent equal to this one with the given
			// binder. One binder from onBind is registered per action, so AudioService answers to
			// both START and PLAY.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), new ComponentName(app, type), service.get().onBind(new Intent()));
		}
	}

	/** Runs the services the code starts and the main looper until the condition holds. */
	void runUntil(Callable<Boolean> condition) throws Exception
	{
		// The deadline is 15 seconds of wall time; the condition is checked before each pass, so
		// one that already holds runs nothing.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent intent;
			// Service starts are drained in a loop because handling one may queue more; the looper
			// is idled after so their posted work and broadcasts run.
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				start(intent);
			}
			idle();
			// The short sleep gives background threads, such as downloads, time to move before the
			// condition is checked again.
			Thread.sleep(5);
		}
	}

	/** Runs the started services and the main looper for a while. */
	void settle() throws Exception
	{
		final long end = System.currentTimeMillis() + 500;
		runUntil(() -> System.currentTimeMillis() > end);
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) throws Exception
	{
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		if (type.getSimpleName().endsWith("_PlaylistManager"))
		{
			// For an action ending "PlaylistManager.action.EXPAND", this records "action.EXPAND".
			managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf("action.")));
		}
		ServiceController<? extends Service> service = services.get(type);
		// Only an actionless start of a service that is already bound is skipped; an actionless
		// start of an unbound service still runs.
		if ((intent.getAction() == null) && (service != null) && bound.contains(type))
		{
			// Robolectric lists a bind as a start too: the player's bind of the cache has no action.
			return;
		}
		if (service == null)
		{
			// A service first seen here is built with its starting intent and kept, so later
			// starts reach the same instance.
			service = Robolectric.buildService(type, intent).create();
			services.put(type, service);
		}
		// Every start passes flags 0 and start id 1.
		service.withIntent(intent).startCommand(0, 1);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	AudioService audio()
	{
		return (AudioService) services.get(AudioService.class).get();
	}

	AudioCacheService cache()
	{
		return (AudioCacheService) services.get(AudioCacheService.class).get();
	}

	static void addMediaInfo(String path)
	{
		// Used for a downloaded file's path, which is not under HOST and so gets no media info
		// from setUp.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	// --- what the screen shows and how it is touched ---

	RecyclerView recycler()
	{
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	String rowTitle(int position)
	{
		return ((TextView) recycler().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
	}

	String rowStatus(int position)
	{
		return ((TextView) recycler().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.status)).getText().toString();
	}

	MenuItem toolbarItem(int id)
	{
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	void click(int id)
	{
		activity.findViewById(id).performClick();
		idle();
	}

	/** Long-presses a row and returns the titles of the context menu it raises. */
	List<String> longPress(int position)
	{
		recycler().findViewHolderForAdapterPosition(position).itemView.performLongClick();
		idle();
		// The context menu shows as an AlertDialog whose list adapter holds the MenuItems, so
		// their titles are read back in order.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
		{
			titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
		}
		return titles;
	}

	/** Chooses an item of the context menu shown last. */
	void choose(String title)
	{
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
		{
			if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(title))
			{
				// performItemClick runs the dialog's item listener as a tap would; no view is
				// passed.
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// Reaching this line means no item has the title, which fails the test.
		throw new AssertionError(title + " not offered");
	}

	static List<String> list(String... titles)
	{
		return java.util.Arrays.asList(titles);
	}

	/** A podcast host that sends the feed at once and its episodes slowly, for a download to cancel. */
	static HttpServer slowHost() throws IOException
	{
		// Binds PodcastHost's port on the loopback address, so PodcastHost must be stopped first.
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PodcastHost.PORT), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String name = exchange.getRequestURI().getPath();
				try (OutputStream out = exchange.getResponseBody())
				{
					if (name.endsWith(".xml"))
					{
						// Feed XML files are served whole from stubs/feeds, looked up by the
						// request path.
						byte[] feed = Files.readAllBytes(new File("stubs/feeds", name).toPath());
						exchange.sendResponseHeaders(200, feed.length);
						out.write(feed);
						return;
					}
					exchange.getResponseHeaders().set("Content-Type", "audio/wav");
					// The episode body is 400 chunks of 1000 bytes, one every 50 ms, so it takes
					// at least 20 seconds, longer than runUntil's 15-second limit, and is still
					// downloading when a test cancels it.
					exchange.sendResponseHeaders(200, 1000000);
					for (int i = 0; i < 400; i++)
					{
						out.write(new byte[1000]);
						out.flush();
						Thread.sleep(50);
					}
				}
				catch (InterruptedException | IOException e)
				{
					// the download was cancelled
				}
			}
		});
		// A cached thread pool lets the handler serve the feed while an episode is still being
		// sent.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		return server;
	}
}
