/*
 * A plain two-value enum with no fields or behaviour.
 */
package com.dalmetix.guided.mp3;

/**
 * How the players start an episode: stream it, or download it first and play the file.
 */
public enum PlayMode
{
	STREAM,
	DOWNLOAD
}
