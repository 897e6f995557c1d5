/*
 * Callback for cache entry status changes, given the entry's key and its new CacheStatus.
 */
package com.dalmetix.guided.mp3;

import com.dalmetix.guided.mp3.CacheItem.CacheStatus;

/** Told when the status of a cache entry changes. */
public interface StatusListener
{
	void onStatusChanged(String key, CacheStatus status);
}
