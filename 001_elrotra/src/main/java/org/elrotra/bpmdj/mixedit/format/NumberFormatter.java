package org.elrotra.bpmdj.mixedit.format;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Vector;

/**
 * Texts of numbers, times and lists as the labels and log lines show them. Numbers use a dot as
 * decimal sign whatever the locale.
 */
public class NumberFormatter {
	private static final String[] PREFIXES = { "", "k", "M", "G", "T" };

	/**
	 * Joins the non-empty items with sep; a non-null suffix follows a non-empty result. Null and
	 * empty items are left out, so nothing is joined around a missing part.
	 */
	public static String join(Collection<?> items, String sep, String suffix) {
		StringBuilder out = new StringBuilder();
		for (Object item : items) {
			if (item == null) continue;
			String text = item.toString();
			if (text.isEmpty()) continue;
			if (out.length() > 0) out.append(sep);
			out.append(text);
		}
		if (out.length() > 0 && suffix != null) out.append(suffix);
		return out.toString();
	}

	public static String join(Object[] items, String sep, String suffix) {
		return join(Arrays.asList(items), sep, suffix);
	}

	public static String format(double value) {
		return format(value, "");
	}

	/**
	 * At most one decimal, dropped when it is zero. From 1024 on the value is divided by 1024 per
	 * step and marked k, M, G or T, so 10485760 gives "10M". A non-empty unit follows after a space:
	 * "44.1 kHz", "-32 dB", "10 MB".
	 */
	public static String format(double value, String unit) {
		int step = 0;
		while (Math.abs(value) >= 1024 && step < PREFIXES.length - 1) {
			value /= 1024;
			step++;
		}
		String number = String.format(Locale.ROOT, "%.1f", value);
		if (number.endsWith(".0")) number = number.substring(0, number.length() - 2);
		if (number.equals("-0")) number = "0";
		if (unit == null || unit.isEmpty()) return number + PREFIXES[step];
		return number + " " + PREFIXES[step] + unit;
	}

	/**
	 * A fixed number of decimals and no prefix: format(2, 0.5, "") gives "0.50".
	 */
	public static String format(int decimals, double value, String unit) {
		String number = String.format(Locale.ROOT, "%." + decimals + "f", value);
		if (unit == null || unit.isEmpty()) return number;
		return number + " " + unit;
	}

	/** Two decimals: "128.00". */
	public static String formatBpm(double bpm) {
		return String.format(Locale.ROOT, "%.2f", bpm);
	}

	/**
	 * Seconds as a clock text: "3:07", or "1:02:30" from an hour on.
	 */
	public static String formatTime(long seconds) {
		String sign = seconds < 0 ? "-" : "";
		seconds = Math.abs(seconds);
		long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
		if (h > 0) return String.format(Locale.ROOT, "%s%d:%02d:%02d", sign, h, m, s);
		return String.format(Locale.ROOT, "%s%d:%02d", sign, m, s);
	}

	/**
	 * Orders texts without regard to case (case only breaks ties); null comes first.
	 */
	public static int compareText(String a, String b) {
		if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
		int diff = a.compareToIgnoreCase(b);
		return diff != 0 ? diff : a.compareTo(b);
	}

	/** Exactly the same text, or both null. */
	public static boolean sameText(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static int[] convert(Vector<?> values) {
		if (values == null) return null;
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) result[i] = ((Number) values.get(i)).intValue();
		return result;
	}

	public static Vector<Integer> convert(int[] values) {
		if (values == null) return null;
		Vector<Integer> result = new Vector<>(values.length);
		for (int v : values) result.add(v);
		return result;
	}
}
