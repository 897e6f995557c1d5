/*
 * doInBackground gives MediaMetadataRetriever the byte range of the first descriptor passed and
 * wraps its title tag, which is null when the file has none, in a DownloadResult; any failure
 * yields null instead of a result.
 */
package com.dalmetix.guided.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag of an audio asset.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor>
{
	AssetMetadataTask(Callback callback)
	{
		super(callback);
	}

	@Override
	protected DownloadResult doInBackground(AssetFileDescriptor... files)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length pick out the asset's bytes, because an asset descriptor can
			// point into a larger file.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			retriever.release();
			return new DownloadResult(title);
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
	}
}
