/*
 * Normalises the offset in the text, then tries each pattern in order and returns the first
 * successful parse.
 */
package com.dalmetix.guided.mp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses feed dates: RFC 822 (RSS pubDate) and ISO 8601 dates.
 */
final class DateParser
{
	private static final String[] PATTERNS = { "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd" };

	private DateParser()
	{
	}

	/**
	 * Returns the date, or null when the text matches no known form.
	 */
	static Date parse(String text)
	{
		if (text == null)
		{
			return null;
		}
		// An offset like +01:00 becomes +0100 and a trailing Z becomes +0000, the only forms the Z
		// letter in the patterns reads.
		String value = text.trim().replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2").replaceAll("Z$", "+0000");
		for (String pattern : PATTERNS)
		{
			try
			{
				// A new formatter is made for each attempt because SimpleDateFormat is not
				// thread-safe. Locale.US lets English day and month names parse on any device
				// language.
				return new SimpleDateFormat(pattern, Locale.US).parse(value);
			}
			catch (ParseException e)
			{
				// Try the next form.
			}
		}
		return null;
	}
}
