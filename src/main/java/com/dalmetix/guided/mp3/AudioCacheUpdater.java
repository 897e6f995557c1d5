/*
 * Works either on the map already registered under the file name, changing that live map in place,
 * or on a map freshly read from the file, and then writes the result back. A missing file counts
 * as an empty cache. Any other read failure ends with ERROR before anything is written. Because
 * every extra of the request is echoed, the receiver can match the reply to its request.
 */
package com.dalmetix.guided.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmetix.guided.mp3.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current one, and broadcasts SAVED or ERROR
 * with the start intent's extras. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.showForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dalmetix.guided.mp3.extra.KEY");
		String result = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
			{
				map = new AudioCacheMap(null);
				try
				{
					AudioCacheLoader.load(this, filename, map);
				}
				catch (FileNotFoundException e)
				{
					// a new cache file
				}
			}
			// Path, flag and status are all set before the single save, so the saved file holds
			// all three together.
			map.setFilePath(key, intent.getStringExtra("com.dalmetix.guided.mp3.extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheStatus.DOWNLOADED);
			AudioCacheSaver.save(this, filename, map);
		}
		catch (IOException | RuntimeException e)
		{
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.dalmetix.guided.mp3.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
