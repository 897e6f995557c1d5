/*
 * AsyncTask delivers progress and the result on the main thread, where this class forwards them to
 * the Callback given at construction. Subclasses only supply doInBackground.
 */
package com.dalmetix.guided.mp3;

import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands it to a Callback: onSuccess with the
 * result, onFailure when there is none.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Integer, DownloadResult>
{
	interface Callback
	{
		void onSuccess(DownloadResult downloadResult);

		void onFailure();

		void onProgressUpdate(Integer[] values);
	}

	private final Callback callback;

	TrackInfoTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		// The array from publishProgress is passed on as it is.
		callback.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(DownloadResult result)
	{
		if (result != null)
		{
			callback.onSuccess(result);
		}
		else
		{
			callback.onFailure();
		}
	}
}
