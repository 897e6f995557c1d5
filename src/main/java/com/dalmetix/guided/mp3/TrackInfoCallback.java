/*
 * Single-method callback. The callbacks in this package treat a null TrackInfo as meaning no tags.
 */
package com.dalmetix.guided.mp3;

/**
 * Receives the tags of a track.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
