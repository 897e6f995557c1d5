/*
 * Static formatting for the player and download screens. Times become clock strings with Locale.US
 * digits, sizes go through Formatter.formatFileSize, and byte counts become int kilobytes.
 */
package com.dalmetix.guided.mp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times and download sizes for the screens.
 */
final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
	 */
	static String formatMillis(long millis)
	{
		// Negative times show as 0:00, and leftover milliseconds are dropped, so 999 ms also gives
		// 0:00.
		long seconds = Math.max(0, millis) / 1000;
		long hours = seconds / 3600;
		if (hours > 0)
		{
			// Example: 3,725,000 ms is 3725 s, which is 1 hour, so the result is 1:02:05. Below an
			// hour, 65,000 ms gives 1:05.
			return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Seconds, as formatMillis shows them.
	 */
	static String formatSeconds(long seconds)
	{
		return formatMillis(seconds * 1000);
	}

	/**
	 * Fills format (e.g. "Downloading %1$s of %2$s") with the two sizes.
	 */
	static String formatProgress(Context context, long bytes, long totalBytes, String format)
	{
		// Here format is filled using the default locale, while the clock strings above use
		// Locale.US.
		return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
	}

	/**
	 * Fills format (e.g. "Downloading %1$s") with the size.
	 */
	static String formatProgress(Context context, long bytes, String format)
	{
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/**
	 * Bytes as whole kilobytes, the int units of the progress bars.
	 */
	static int toKilobytes(long bytes)
	{
		// Truncates rather than rounds: 1536 bytes give 1 and 1023 bytes give 0.
		return (int) (bytes / 1024);
	}
}
