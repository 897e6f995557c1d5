/*
 * Static checks on Environment.getExternalStorageState. Reading needs MEDIA_MOUNTED or
 * MEDIA_MOUNTED_READ_ONLY, while writing needs MEDIA_MOUNTED alone, so read-only storage passes
 * the first check and fails the second.
 */
package com.dalmetix.guided.mp3;

import android.os.Environment;

/** State of the external storage that holds the downloads. */
public final class StorageUtils
{
	private StorageUtils()
	{
	}

	/** @return true if external storage is mounted (readable) */
	public static boolean isExternalStorageAvailable()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** @return true if external storage is mounted writable */
	public static boolean isExternalStorageWriteable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
