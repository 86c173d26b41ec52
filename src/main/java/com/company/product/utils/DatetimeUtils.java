package com.company.product.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DatetimeUtils {
	public static DateTime getCurrentDatetime() {
		return DateTime.now();
	}

	/** Seconds since the epoch of the date's wall-clock time read in the given zone. */
	public static Long unixTime(DateTime date, String timezoneId) {
		return date.withZoneRetainFields(DateTimeZone.forID(timezoneId)).getMillis() / 1000;
	}
}
