/*
 * Formats sizes, durations, dates and file names for display.
 */
package com.company.product.utils;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class RenderingUtils {
	private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

	public static String prettyBytes(long bytes) {
		double value = bytes;
		int unit = 0;
		// Divides by 1024 until under 1024 or at PB; Math.abs lets negative sizes scale too.
		// Example: 1536 gives "1.5 KB", 500 gives "500 B".
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		// Locale.ROOT keeps '.' as the decimal sign whatever the default locale.
		return unit == 0 ? bytes + " B" : String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
	}

	/** For example 3723000 gives "1h 2m 3s"; under a second gives milliseconds. */
	public static String prettyMilliseconds(long millis) {
		if (millis < 1000) {
			return millis + "ms";
		}
		long seconds = millis / 1000;
		StringBuilder text = new StringBuilder();
		// Hours are counted within the day and minutes within the hour: 90061000 gives "1d 1h 1m
		// 1s", and exactly one day gives "1d 0h 0m 0s".
		if (seconds >= 86400) {
			text.append(seconds / 86400).append("d ");
		}
		if (seconds >= 3600) {
			text.append(seconds % 86400 / 3600).append("h ");
		}
		if (seconds >= 60) {
			text.append(seconds % 3600 / 60).append("m ");
		}
		return text.append(seconds % 60).append('s').toString();
	}

	public static String prettyDuration(long millis) {
		return prettyMilliseconds(millis);
	}

	public static String prettyDate(DateTime date, String pattern) {
		// Month and AM/PM names follow the default locale here and English in prettyDateEn.
		return DateTimeFormat.forPattern(pattern).withLocale(Locale.getDefault()).print(date);
	}

	public static String prettyDateEn(DateTime date, String pattern) {
		return DateTimeFormat.forPattern(pattern).withLocale(Locale.ENGLISH).print(date);
	}

	/** Shows "-" for a missing or empty value. */
	public static String prettyEmpty(String value) {
		return value == null || value.isEmpty() ? "-" : value;
	}

	/** Replaces the characters not allowed in file names. */
	public static String renderFilename(String name, String replacement) {
		// Backslash, slash, colon, star, question mark, quote, angle brackets, pipe and control
		// characters are each replaced.
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", replacement);
	}
}
