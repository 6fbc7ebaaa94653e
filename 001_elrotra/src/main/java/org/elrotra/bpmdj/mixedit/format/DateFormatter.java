package org.elrotra.bpmdj.mixedit.format;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats moments for display in the user's locale.
 */
public final class DateFormatter {

	private DateFormatter() {
	}

	/**
	 * A short date and time, e.g. "3/14/26, 9:26 PM", for a time in milliseconds since 1970.
	 */
	public static String format(long millis) {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(millis));
	}
}
