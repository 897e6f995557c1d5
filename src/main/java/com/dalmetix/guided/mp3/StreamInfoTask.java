/*
 * Background probe of a live stream. doInBackground opens only the first uri with Icy-MetaData
 * requested, builds a DownloadResult from the icy-name header, marks it online only on HTTP 200
 * and reads the icy-br bitrate. TrackInfoTask then routes a result to onSuccess and null to
 * onFailure.
 */
package com.dalmetix.guided.mp3;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status: the stream name and bitrate from its icy headers.
 */
final class StreamInfoTask extends TrackInfoTask<String>
{
	/**
	 * Receives a stream download's result, or its error text with a negative code.
	 */
	interface DownloadCallback
	{
		void onDownloaded(DownloadResult result);

		void onError(String result, int responseCode);
	}

	StreamInfoTask(Callback callback)
	{
		super(callback);
	}

	@Override
	protected DownloadResult doInBackground(String... uris)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(uris[0]).openConnection();
			connection.setRequestProperty("Icy-MetaData", "1");
			int code = connection.getResponseCode();
			DownloadResult result = new DownloadResult(connection.getHeaderField("icy-name"));
			// Any other status, such as 404, gives online 0 but still returns a result, so
			// onSuccess runs rather than onFailure.
			result.online = (code == HttpURLConnection.HTTP_OK) ? 1 : 0;
			// A missing or non-numeric icy-br header gives a bitrate of 0.
			result.bitrate = connection.getHeaderFieldInt("icy-br", 0);
			return result;
		}
		catch (IOException e)
		{
			// An I/O error returns null, which becomes onFailure; the finally block disconnects on
			// this path too.
			return null;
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
