/*
 * Parses a slash-separated date in the device's time zone. Parsing is lenient, so out-of-range
 * fields roll over, and unparsable text gives 0.
 */
package com.fenletro.cloud;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Utils {
	/**
	 * Milliseconds of a local "yyyy/M/d HH:mm:ss" date, or 0 when it doesn't parse.
	 */
	public static long dateToMs(String date) {
		try {
			return new SimpleDateFormat("yyyy/M/d HH:mm:ss").parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
