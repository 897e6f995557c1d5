/*
 * Holds one URL's cache state in public mutable fields. The status enum pairs each value with a
 * string resource for the status line.
 */
package com.dalmetix.guided.mp3;

import android.content.Context;

/**
 * One entry of the audio cache: status, downloaded flag, file path and play position of a URL.
 */
public class CacheItem
{
	/** Status of a cached item, with the label shown in the status line. */
	public enum CacheStatus
	{
		/**
		 * NONE stores 0 as its label id, which getLabel checks before resolving; Android never
		 * assigns 0 to a resource.
		 */
		NONE(0), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded), PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming), PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped), READY(R.string.status_ready),
		CANCELLED(R.string.status_cancelled), ERROR(R.string.status_error);

		private final int labelId;

		CacheStatus(int labelId)
		{
			this.labelId = labelId;
		}

		/** @return the text for the status line (empty for NONE) */
		public String getLabel(Context context)
		{
			return labelId == 0 ? "" : context.getString(labelId);
		}
	}

	public CacheStatus status = CacheStatus.NONE;
	public boolean downloaded;
	/** absolute path of the downloaded file */
	public String fileName = "";
	/** saved play position (milliseconds) */
	int progress;

	/** @return a new item that is tracked nowhere */
	public static CacheItem empty()
	{
		// Each call builds a fresh instance with status NONE, not downloaded, an empty file name
		// and position 0, so callers may change it freely.
		return new CacheItem();
	}
}
