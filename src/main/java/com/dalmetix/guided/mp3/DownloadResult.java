/*
 * Carries a task's result. The title is never null because null is stored as empty, and the
 * listener and bitrate counts stay 0 until a task sets them.
 */
package com.dalmetix.guided.mp3;

/**
 * What a track-info task found: the stream title and, for a live stream, the server status.
 */
final class DownloadResult
{
	/**
	 * One shared instance, so callers can return it without allocating.
	 */
	private static final DownloadResult EMPTY = new DownloadResult("");
	private final String title;
	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;

	DownloadResult(String title)
	{
		this.title = (title != null) ? title : "";
	}

	/**
	 * The shared result that carries nothing.
	 */
	static DownloadResult empty()
	{
		return EMPTY;
	}

	String getTitle()
	{
		return title;
	}
}
