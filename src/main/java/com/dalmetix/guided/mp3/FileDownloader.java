/*
 * A started service that queues each FROM_URI on one worker thread, so downloads run one after
 * another. The pending set, touched only on the main thread, blocks duplicate starts and decides
 * when the service stops. The cancelled set is shared with the worker, which checks it before
 * starting and between chunks. After each download, a post to the main thread clears the URL from
 * both sets and stops the service once nothing is pending.
 */
package com.dalmetix.guided.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one at a time, sending the Accept header ACCEPT_HEADER
 * and refusing the content types in UNACCEPTABLE_MIME_TYPES. The action CANCEL stops the download
 * of FROM_URI. Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED,
 * CANCELLED and ERROR (ERROR_MESSAGE), each with the extras of the download's start intent.
 */
public class FileDownloader extends Service
{
	private static final String BROADCAST = "com.dalmetix.guided.mp3.FileDownloader.broadcast.";

	/**
	 * With a single thread, a second URL waits until the first one finishes.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * The service is created on the main thread, so this handler posts there, where pending may be
	 * changed.
	 */
	private final Handler handler = new Handler();

	/** URLs queued or downloading (main thread only) */
	private final Set<String> pending = new HashSet<String>();

	/** URLs whose download is to stop */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		final String url = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FROM_URI");
		if ("com.dalmetix.guided.mp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// If the URL is still queued, the check at the start of download catches it; if it is
			// running, the check at the next chunk does.
			if (pending.contains(url))
			{
				cancelled.add(url);
			}
			else
			{
				// nothing to stop: report it, so a stale queued or downloading status ends
				broadcast("CANCELLED", intent, null);
				stopIfIdle();
			}
		}
		else if (url != null && pending.add(url))
		{
			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					download(intent, url);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							pending.remove(url);
							cancelled.remove(url);
							stopIfIdle();
						}
					});
				}
			});
		}
		return START_NOT_STICKY;
	}

	private void stopIfIdle()
	{
		if (pending.isEmpty())
		{
			stopSelf();
		}
	}

	@Override
	public void onDestroy()
	{
		// Marks everything pending as cancelled. The running loop then stops at its next chunk,
		// and queued tasks, which shutdown still lets run, report CANCELLED.
		cancelled.addAll(pending);
		executor.shutdown();
		super.onDestroy();
	}

	private void broadcast(String name, Intent download, Intent extras)
	{
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The start intent's extras go in first, then the event's own extras, which win on a
		// shared key.
		intent.putExtras(download);
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void download(Intent intent, String url)
	{
		File file = new File(intent.getStringExtra("com.dalmetix.guided.mp3.extra.TO_PATH"));
		HttpURLConnection connection = null;
		try
		{
			if (cancelled.contains(url))
			{
				broadcast("CANCELLED", intent, null);
				return;
			}
			broadcast("DOWNLOADING", intent, null);
			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = intent.getStringExtra("com.dalmetix.guided.mp3.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			List<String> refused = intent.getStringArrayListExtra("com.dalmetix.guided.mp3.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the lowercased media type is compared, so "Audio/MPEG; charset=x" becomes
			// "audio/mpeg"; the refused list must therefore hold lowercase types.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
			{
				throw new IOException("Unacceptable content type " + type);
			}
			// Is -1 when the server sends no length. Count then never equals it, and TOTAL_BYTES
			// is sent as 0.
			long total = connection.getContentLength();
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				long count = 0;
				long sentAt = 0;
				for (int n; (n = in.read(buffer)) != -1; )
				{
					if (cancelled.contains(url))
					{
						break;
					}
					out.write(buffer, 0, n);
					count += n;
					// sentAt starts at 0, so the first chunk always reports. Later chunks report
					// at most every 250 ms, plus once more when a known length is reached.
					if (System.currentTimeMillis() - sentAt >= 250 || count == total)
					{
						sentAt = System.currentTimeMillis();
						Intent progress = new Intent();
						progress.putExtra("com.dalmetix.guided.mp3.extra.PROGRESS_BYTES", count);
						progress.putExtra("com.dalmetix.guided.mp3.extra.TOTAL_BYTES", Math.max(total, 0));
						broadcast("PROGRESS", intent, progress);
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// Cancelled during the transfer: the partial file is removed.
			if (cancelled.contains(url))
			{
				file.delete();
				broadcast("CANCELLED", intent, null);
			}
			else
			{
				broadcast("DOWNLOADED", intent, null);
			}
		}
		catch (IOException | RuntimeException e)
		{
			// Any failure, including a status other than 200 or a refused type, removes the
			// partial file. The report carries the exception's message or, if it has none, its
			// text.
			file.delete();
			Intent error = new Intent();
			error.putExtra("com.dalmetix.guided.mp3.extra.ERROR_MESSAGE",
					e.getMessage() != null ? e.getMessage() : e.toString());
			broadcast("ERROR", intent, error);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
