/*
 * Deletes every given path on a background thread, then reports on the main thread, through the
 * optional callback, whether all of them are gone.
 */
package com.dalmetix.guided.mp3;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and reports whether all were deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	/** Told the result on the main thread. */
	public interface DeleteCallback
	{
		void onResult(boolean isOK);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean isOK = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A path that does not exist counts as deleted. One failure makes the result false,
			// but the loop still tries the remaining paths, and no paths gives true.
			isOK &= !file.exists() || file.delete();
		}
		return isOK;
	}

	@Override
	protected void onPostExecute(Boolean isOK)
	{
		if (callback != null)
		{
			callback.onResult(isOK);
		}
	}
}
