/*
 * Read access to the per-key play position and status, with no means to change them.
 */
package com.dalmetix.guided.mp3;

import com.dalmetix.guided.mp3.CacheItem.CacheStatus;

/** What the track list reads from the audio cache. */
public interface AudioCacheApi
{
	int getProgress(String key);

	CacheStatus getStatus(String key);
}
