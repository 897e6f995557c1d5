/*
 * Runs on the IntentService worker thread, one intent at a time. The file is read into a fresh
 * map, and only a map that was read completely is registered, so a failed load leaves any map
 * already registered under that name untouched. Receivers tell the outcomes apart by the suffix of
 * the broadcast action. The echoed MERGE_AND_DELETE flag, false when absent, lets the receiver act
 * on the request that started the load.
 */
package com.dalmetix.guided.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files into a map, registers it with AudioCacheService under the
 * file name and broadcasts LOADED, FILE_NOT_FOUND or ERROR (FILENAME and MERGE_AND_DELETE echoed).
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/** Reads the cache file into the map. */
	static void load(Context context, String filename, AudioCacheMap map) throws IOException
	{
		// openFileInput throws FileNotFoundException when the file does not exist yet, and
		// onHandleIntent reports that case separately.
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try
		{
			map.read(in);
		}
		finally
		{
			// Closing in finally releases the file even when read throws partway through.
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.dalmetix.guided.mp3.extra.FILENAME");
		String result = "LOADED";
		try
		{
			AudioCacheMap map = new AudioCacheMap(null);
			load(this, filename, map);
			AudioCacheService.registerCache(filename, map);
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is an IOException, so it has to be caught before the general
			// clause to get a result of its own.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | RuntimeException e)
		{
			// RuntimeException covers a corrupt file, for example a status name that
			// CacheStatus.valueOf rejects.
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.dalmetix.guided.mp3.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalmetix.guided.mp3.extra.FILENAME", filename);
		broadcast.putExtra("com.dalmetix.guided.mp3.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.dalmetix.guided.mp3.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
