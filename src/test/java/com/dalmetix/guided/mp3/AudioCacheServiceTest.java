/*
 * Drives AudioCacheService end to end under Robolectric: a loopback HttpServer serves fixed
 * responses, a receiver records every local broadcast of the downloader, cache and saver, and
 * runUntil pumps started services and the main looper until a test's condition holds. Each test
 * binds the cache through bindCache, acts through intents or direct calls, then asserts on the
 * recorded broadcasts, the STATUS_CHANGE sequence, files on disk and the foreground notification.
 * Services are created once per class and kept in the services map, so a later intent reaches the
 * same instance. tearDown destroys them and clears the static cache registrations so the next test
 * starts empty.
 */
package com.dalmetix.guided.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Downloads and the cache, with a local HTTP server as the podcast host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix shared by every action and extra name the tests build, so A + "extra.FROM_URI" is the
	 * full extra key.
	 */
	private static final String A = "com.dalmetix.guided.mp3.";
	/**
	 * setUp fills this with a repeating pattern: byte i holds (byte) i, so index 300 holds 44. A
	 * truncated, shifted or reordered copy therefore fails assertArrayEquals.
	 */
	private static final byte[] AUDIO = new byte[40000];

	private HttpServer server;
	private String base;
	/**
	 * The slow handler reads this on a server thread and tearDown clears it on the test thread;
	 * volatile makes the handler's loop see the change and stop writing.
	 */
	private volatile boolean slowRunning = true;
	private Application app;
	/**
	 * One controller per service class, so a second intent for a class is delivered to the
	 * instance already created instead of building a new one; tearDown destroys each.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Every broadcast the receiver sees, in arrival order; last searches it from the end.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Cache statuses in the order their STATUS_CHANGE broadcasts arrive, compared whole by the
	 * first download test.
	 */
	private final List<CacheStatus> statuses = new ArrayList<>();
	private BroadcastReceiver receiver;
	/**
	 * The notification posted under audio_download_notification when the first PROGRESS arrives;
	 * it is captured then because the download has left the foreground by the time the test
	 * asserts.
	 */
	private android.app.Notification progressNotification;

	@Before
	public void setUp() throws IOException
	{
		for (int i = 0; i < AUDIO.length; i++)
		{
			AUDIO[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ep1.mp3", reply(200, "audio/mpeg", AUDIO));
		server.createContext("/page.mp3", reply(200, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.createContext("/missing.mp3", reply(404, "text/plain", "no".getBytes()));
		// Announces 1000000 bytes but sends at most 200 blocks of 1000 bytes, one every 50 ms,
		// about ten seconds, so a download is still running when the cancel test acts. It ends
		// early once slowRunning is cleared or the client closes the stream.
		server.createContext("/slow.mp3", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, 1000000);
				try (OutputStream out = exchange.getResponseBody())
				{
					for (int i = 0; i < 200 && slowRunning; i++)
					{
						out.write(new byte[1000]);
						out.flush();
						Thread.sleep(50);
					}
				}
				catch (InterruptedException | IOException e)
				{
					// client gone
				}
			}
		});
		// A cached pool lets the slow response hold its own thread while other requests are still
		// served.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		// Downloads need mounted external storage; noStorageStartsNoDownload later switches it to
		// removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Covers every FileDownloader, AudioCache and AudioCacheSaver action the tests wait for;
		// an action left out here never reaches received, and runUntil would time out.
		for (String action : new String[] { "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR" })
		{
			filter.addAction(A + "FileDownloader.broadcast." + action);
		}
		for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR", "STATUS_CHANGE" })
		{
			filter.addAction(A + "AudioCache.broadcast." + action);
		}
		filter.addAction(A + "AudioCacheSaver.broadcast.SAVED");
		// With the default category in the filter, broadcasts that carry that category still
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
				// Only the first PROGRESS is used, while the download notification is still
				// posted.
				if (intent.getAction().endsWith("PROGRESS") && progressNotification == null)
				{
					progressNotification = shadowOf(app.getSystemService(android.app.NotificationManager.class))
							.getNotification(R.id.audio_download_notification);
				}
				if (intent.getAction().endsWith("STATUS_CHANGE"))
				{
					// The status extra holds the enum constant's name, so valueOf rebuilds it; an
					// unknown name would throw inside the receiver.
					statuses.add(CacheStatus.valueOf(intent.getStringExtra(A + "extra.STATUS")));
				}
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The PendingIntent in the play test fires a global broadcast, not a local one, so the
		// same receiver also listens for test.PLAY on the application.
		app.registerReceiver(receiver, new IntentFilter("test.PLAY"));
	}

	@After
	public void tearDown()
	{
		// Cleared before the server stops so a slow response still writing leaves its loop.
		slowRunning = false;
		server.stop(0);
		// the broadcast manager outlives the test: leave no receiver of this test behind
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<? extends Service> controller : services.values())
		{
			controller.destroy();
		}
		// registerCache with null drops the static map held for each file name, as a fresh process
		// would start, so the next test reads from disk instead of this test's map.
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("Podcast32247_cache.dat", null);
	}

	/**
	 * Builds a handler that answers every request with that status and content type and the whole
	 * body, announcing its exact length.
	 */
	private static HttpHandler reply(final int code, final String type, final byte[] body)
	{
		return new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(code, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		};
	}

	/** Runs the services the code starts and the main looper until the condition holds. */
	private void runUntil(Callable<Boolean> condition) throws Exception
	{
		// Ten second limit; the failure message lists every broadcast received, so a hang shows
		// how far the flow got.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call())
		{
			assertTrue("timed out; received " + actions(), System.currentTimeMillis() < end);
			Intent intent;
			// Robolectric only records startService calls; each recorded intent is delivered here
			// through start, so chains such as cache to downloader to saver actually run.
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				start(intent);
			}
			// Runs posted main-thread work such as local broadcasts and results handed back from
			// worker threads; the short sleep gives download threads time to advance between
			// passes.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends Service> T start(Intent intent) throws Exception
	{
		// The service class comes from the intent's explicit component, so only explicit intents
		// can be started this way.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ServiceController<T> controller = (ServiceController<T>) services.get(type);
		if (controller == null)
		{
			// The first intent for a class also builds and creates the service; later intents
			// reach the same instance through services.
			controller = Robolectric.buildService(type, intent).create();
			services.put(type, controller);
		}
		// Delivers the intent with flags 0 and start id 1 and returns the service instance to the
		// caller.
		return controller.withIntent(intent).startCommand(0, 1).get();
	}

	/** The cache service as a screen gets it: bound, with the shared cache file chosen. */
	private AudioCacheService bindCache() throws Exception
	{
		// The START action comes first, then the instance is taken from the binder, as a bound
		// client would get it.
		AudioCacheService service = start(new Intent(A + "AudioCache.action.START", null, app, AudioCacheService.class));
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
		service = binder.serviceReference.get();
		// Choosing the file can start a load; draining the started services afterwards lets each
		// test begin with nothing pending.
		service.setCurrentFile("audio_cache.dat");
		runUntil(() -> shadowOf(app).peekNextStartedService() == null);
		return service;
	}

	/**
	 * Newest received broadcast with A + action, or null; searching backwards makes repeated
	 * broadcasts such as PROGRESS yield the latest one.
	 */
	private Intent last(String action)
	{
		for (int i = received.size() - 1; i >= 0; i--)
		{
			if (received.get(i).getAction().equals(A + action))
			{
				return received.get(i);
			}
		}
		return null;
	}

	private List<String> actions()
	{
		List<String> names = new ArrayList<>();
		for (Intent intent : received)
		{
			names.add(intent.getAction().replace(A, "") + " " + intent.getExtras());
		}
		return names;
	}

	private Intent download(String url)
	{
		return new Intent(A + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(A + "extra.FROM_URI", url);
	}

	@Test
	public void downloadIntentFetchesTheEpisodeIntoTheCacheFolder() throws Exception
	{
		final AudioCacheService service = bindCache();
		final String url = base + "/ep1.mp3";
		start(download(url));
		// The download enters the foreground while the DOWNLOAD intent is handled, before any
		// looper pass.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		runUntil(() -> last("AudioCache.broadcast.DOWNLOADED") != null);

		// Exactly these three statuses, in this order: an extra or a missing STATUS_CHANGE fails
		// the test.
		assertEquals(List.of(CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.DOWNLOADED), statuses);
		Intent progress = last("FileDownloader.broadcast.PROGRESS");
		// The last PROGRESS reports the whole 40000 byte body as both done and total, which the
		// exact length announced by reply makes known.
		assertEquals(AUDIO.length, progress.getLongExtra(A + "extra.PROGRESS_BYTES", 0));
		assertEquals(AUDIO.length, progress.getLongExtra(A + "extra.TOTAL_BYTES", 0));
		assertEquals("Downloading", shadowOf(progressNotification).getContentTitle());
		String path = service.getFilePath(url);
		assertTrue(path.startsWith(service.cacheMap.getDirectory()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void boundStartDownloadPlaysWhenDoneAndReportsAlreadyInCacheNextTime() throws Exception
	{
		final AudioCacheService service = bindCache();
		final String url = base + "/ep1.mp3";
		// IdGenerator supplies a fresh request code, so this PendingIntent is not matched to
		// another one built on the same intent.
		PendingIntent play = PendingIntent.getBroadcast(app, IdGenerator.nextId(), new Intent("test.PLAY"), 0);
		// The last argument is the PendingIntent expected to fire once the file is cached, which
		// the receiver records as test.PLAY.
		assertTrue(service.startDownload(url, false, true, play));
		runUntil(() -> received.stream().anyMatch(i -> i.getAction().equals("test.PLAY")));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url));

		// A second request for a cached file downloads nothing: ALREADY_IN_CACHE comes through the
		// main looper with the file path, and the status returns to READY instead of DOWNLOADED.
		assertTrue(service.download(url, false));
		shadowOf(Looper.getMainLooper()).idle();
		Intent again = last("AudioCache.broadcast.ALREADY_IN_CACHE");
		assertNotNull(again);
		assertEquals(service.getFilePath(url), again.getStringExtra(A + "extra.TO_PATH"));
		assertEquals(CacheStatus.READY, service.getStatus(url));
		// a request that downloads nothing leaves no Downloading notification behind
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		final AudioCacheService service = bindCache();
		final String url = base + "/slow.mp3";
		service.download(url, false);
		// Cancelling only after the first PROGRESS makes sure the transfer is underway, not still
		// queued.
		runUntil(() -> last("FileDownloader.broadcast.PROGRESS") != null);
		service.cancelDownload(url);
		runUntil(() -> last("FileDownloader.broadcast.CANCELLED") != null);

		assertEquals(CacheStatus.CANCELLED, service.getStatus(url));
		// A cancelled download leaves no partial file at the path the cache assigned to the URL.
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(service.isCached(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndSendsDeleted() throws Exception
	{
		final AudioCacheService service = bindCache();
		final String url = base + "/ep1.mp3";
		service.download(url, false);
		runUntil(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
		final File file = new File(service.getFilePath(url));

		start(new Intent(A + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(A + "extra.FROM_URI", url));
		runUntil(() -> last("AudioCache.broadcast.DELETED") != null);

		assertEquals(url, last("AudioCache.broadcast.DELETED").getStringExtra(A + "extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// The entry stays known after deletion, with status READY.
		assertEquals(CacheStatus.READY, service.getStatus(url));
	}

	@Test
	public void cacheIsSavedAndLoadedBackAfterRestart() throws Exception
	{
		AudioCacheService service = bindCache();
		final String url = base + "/ep1.mp3";
		service.download(url, false);
		runUntil(() -> last("AudioCacheSaver.broadcast.SAVED") != null); // saved when the download ends
		received.clear();
		String path = service.getFilePath(url);
		// Progress and status set after the first save reach disk only if destroying the service
		// triggers another save; the runUntil below waits for that second SAVED.
		service.setProgress(url, 4321);
		service.setStatus(url, CacheStatus.PAUSED);
		services.remove(AudioCacheService.class).destroy();
		runUntil(() -> last("AudioCacheSaver.broadcast.SAVED") != null);

		AudioCacheService.registerCache("audio_cache.dat", null); // a new process starts with no maps
		received.clear();
		final AudioCacheService restarted = bindCache();
		// LOADED marks the saved map read back; the assertions then check that every field written
		// before the destroy survived.
		runUntil(() -> last("AudioCache.broadcast.LOADED") != null);

		assertEquals(4321, restarted.getProgress(url));
		assertEquals(CacheStatus.PAUSED, restarted.getStatus(url));
		assertTrue(restarted.isCached(url));
		assertEquals(path, restarted.getFilePath(url));
	}

	@Test
	public void deletionEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception
	{
		final AudioCacheService service = bindCache();
		final String url = base + "/ep1.mp3";
		service.download(url, false);
		runUntil(() -> last("AudioCache.broadcast.DOWNLOADED") != null);
		final File file = new File(service.getFilePath(url));
		// deleteCached returns at once; the service is destroyed before DELETED arrives, so the
		// broadcast has to come from work that outlives the service.
		assertTrue(service.deleteCached(url));
		services.remove(AudioCacheService.class).destroy();
		runUntil(() -> last("AudioCache.broadcast.DELETED") != null);
		assertFalse(file.exists());
	}

	@Test
	public void aChangeMadeWhileTheCacheIsBeingSavedIsSavedNextTime() throws Exception
	{
		final AudioCacheService service = bindCache();
		final String url = base + "/ep1.mp3";
		service.setStatus(url, CacheStatus.STOPPED);
		// requestSave only records a started intent; the saver is built and started by hand below,
		// outside runUntil.
		AudioCacheService.requestSave(app, service);
		Intent save = shadowOf(app).getNextStartedService();
		ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, save).create();
		services.put(AudioCacheSaver.class, saver);
		// started past its controller, so the saver's SAVED reply waits on the main looper
		saver.get().onStartCommand(save, 0, 1);
		// Polls up to 2000 times, 5 ms apart, for the saver to finish and stop itself, so the next
		// change comes after that write.
		for (int i = 0; (i < 2000) && !shadowOf(saver.get()).isStoppedBySelf(); i++)
		{
			Thread.sleep(5);
		}
		Thread.sleep(5);
		// This change comes after the saver wrote, so it reaches disk only if the service saves
		// again, which the destroy below triggers.
		service.setStatus(url, CacheStatus.PAUSED);
		runUntil(() -> last("AudioCacheSaver.broadcast.SAVED") != null);
		received.clear();
		services.remove(AudioCacheService.class).destroy();
		runUntil(() -> last("AudioCacheSaver.broadcast.SAVED") != null);

		// Reads the file straight from disk into a fresh map, bypassing the service and the static
		// registry.
		AudioCacheMap saved = new AudioCacheMap(null);
		AudioCacheLoader.load(app, "audio_cache.dat", saved);
		assertEquals(CacheStatus.PAUSED, saved.getStatus(url));
	}

	@Test
	public void perFeedCacheIsMergedAndDeleted() throws Exception
	{
		// Writes a separate per-feed cache file with one downloaded entry at progress 777 for
		// mergeCache to fold in.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setFilePath("http://old/ep.mp3", "/sdcard/old.mp3");
		old.setDownloaded("http://old/ep.mp3", true);
		old.setProgress("http://old/ep.mp3", 777, CacheStatus.STOPPED);
		AudioCacheSaver.save(app, "Podcast32247_cache.dat", old);

		final AudioCacheService service = bindCache();
		service.mergeCache("Podcast32247_cache.dat");
		// The merge is complete once the entries are loaded and the per-feed file has been
		// deleted.
		runUntil(() -> last("AudioCache.broadcast.LOADED") != null && !app.getFileStreamPath("Podcast32247_cache.dat").exists());

		assertTrue(service.isCached("http://old/ep.mp3"));
		assertEquals(777, service.getProgress("http://old/ep.mp3"));
		assertEquals("/sdcard/old.mp3", service.getFilePath("http://old/ep.mp3"));
		service.mergeCache("Podcast32247_cache.dat"); // merged once: not loaded again
		assertEquals(null, shadowOf(app).peekNextStartedService());
	}

	@Test
	public void downloadEndingAfterACacheSwitchIsRecordedInItsOwnCacheFile() throws Exception
	{
		final AudioCacheService service = bindCache();
		final String url = base + "/ep1.mp3";
		service.download(url, false);
		// The file is switched while the download runs: the result must still land in
		// audio_cache.dat, the file current when the download started, and the new current map
		// must not track the URL.
		service.setCurrentFile("Podcast32247_cache.dat");
		runUntil(() -> last("AudioCache.broadcast.DOWNLOADED") != null);

		AudioCacheMap saved = new AudioCacheMap(null);
		AudioCacheLoader.load(app, "audio_cache.dat", saved);
		assertTrue(saved.isCached(url));
		assertTrue(new File(saved.getFilePath(url)).exists());
		assertFalse(service.isTracked(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void refusedContentTypeEndsInErrorWithMessage() throws Exception
	{
		final AudioCacheService service = bindCache();
		final String url = base + "/page.mp3";
		service.download(url, false);
		// The condition requires the message extra, not just any ERROR broadcast from the cache.
		runUntil(() -> last("AudioCache.broadcast.ERROR") != null
				&& last("AudioCache.broadcast.ERROR").hasExtra(A + "extra.ERROR_MESSAGE"));

		assertEquals(CacheStatus.ERROR, service.getStatus(url));
		// The response is refused by Content-Type: the page answers 200 with text/html, and the
		// message names that type.
		assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(A + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(url, last("FileDownloader.broadcast.ERROR").getStringExtra(A + "extra.FROM_URI"));
		assertFalse(service.isCached(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void httpErrorEndsInErrorWithMessage() throws Exception
	{
		final AudioCacheService service = bindCache();
		final String url = base + "/missing.mp3";
		service.download(url, false);
		runUntil(() -> last("FileDownloader.broadcast.ERROR") != null);

		// The server's 404 status appears in the downloader's error message, and no file is left
		// behind.
		assertTrue(last("FileDownloader.broadcast.ERROR").getStringExtra(A + "extra.ERROR_MESSAGE").contains("404"));
		assertEquals(CacheStatus.ERROR, service.getStatus(url));
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void noStorageStartsNoDownload() throws Exception
	{
		final AudioCacheService service = bindCache();
		// Storage is removed after binding, so only the download's own check sees it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// download refuses synchronously: no foreground notification is posted and no service is
		// started.
		assertFalse(service.download(base + "/ep1.mp3", false));
		assertEquals(null, shadowOf(service).getLastForegroundNotification());
		assertEquals(null, shadowOf(app).peekNextStartedService());
	}
}
