/*
 * Stand-in for the platform's text library, which can't be had: only the member that the channel
 * bundle calls.
 */
package com.zalnoren.util.text;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class DateFormat {

	/**
	 * @return the current time as an HTTP date (RFC 1123, GMT)
	 */
	public static String format() {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
	}
}
