/*
 * Looks up the live map by file name and serializes it with AudioCacheMap.write on the worker
 * thread. When no map is registered under that name, nothing is written and ERROR is sent.
 * AudioCacheUpdater shares showForeground, and both services call it from onCreate, so the
 * foreground notification is up before any intent is handled.
 */
package com.dalmetix.guided.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file of the app's files
 * and broadcasts SAVED or ERROR with FILENAME. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** Writes the map to the cache file. */
	static void save(Context context, String filename, AudioCacheMap map) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try
		{
			map.write(out);
		}
		finally
		{
			out.close();
		}
	}

	/** Puts a service started with startForegroundService in the foreground. */
	static void showForeground(android.app.Service service)
	{
		// Both services post under the same notification id, on the "audio_cache" channel, with a
		// system storage icon.
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_notify_sdcard).build());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		showForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Starts as ERROR, so a missing map or any exception keeps that result; only a completed
		// save changes it.
		String result = "ERROR";
		try
		{
			if (map != null)
			{
				save(this, filename, map);
				result = "SAVED";
			}
		}
		catch (IOException | RuntimeException e)
		{
			// reported as ERROR
		}
		Intent broadcast = new Intent("com.dalmetix.guided.mp3.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalmetix.guided.mp3.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
