/*
 * The patterns are 12-hour with an AM/PM marker, 24-hour, and 24-hour with milliseconds and zone
 * offset.
 */
package com.company.product.utils;

/** Joda-Time patterns of the timestamp formats. */
public class LocaleUtils {
	public static String getTimestampFormat12() {
		return "yyyy-MM-dd hh:mm:ss a";
	}

	public static String getTimestampFormat4En() {
		return "yyyy-MM-dd HH:mm:ss";
	}

	public static String getTimestampFormat9() {
		return "yyyy-MM-dd HH:mm:ss.SSS Z";
	}
}
