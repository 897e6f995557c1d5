/*
 * Runs on a background thread through TrackInfoTask. It opens the first URI with an empty header
 * map and wraps its title tag in a DownloadResult; any IO or runtime failure yields null.
 */
package com.dalmetix.guided.mp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title tag of a track given by its URI.
 */
final class CacheMetadataTask extends TrackInfoTask<String>
{
	CacheMetadataTask(Callback callback)
	{
		super(callback);
	}

	@Override
	protected DownloadResult doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			retriever.release();
			// A track with no title tag gives null here, which DownloadResult stores as an empty
			// title.
			return new DownloadResult(title);
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
	}
}
