package org.elrotra.bpmdj.mixedit.format;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class NumberFormatterTest {

	@Test
	void logAndExportTimes() {
		// export took 5 s; a song of 3:07; a mix of 62.5 minutes
		assertEquals("0:05", NumberFormatter.formatTime(5));
		assertEquals("3:07", NumberFormatter.formatTime(187));
		assertEquals("1:02:30", NumberFormatter.formatTime(3750));
	}

	@Test
	void sizesAndUnits() {
		// transfer sizes in the network log and the download bar step by 1024
		assertEquals("10M", NumberFormatter.format(1024 * 1024 * 10.0));
		assertEquals("1.5k", NumberFormatter.format(1536.0));
		assertEquals("1023", NumberFormatter.format(1023.0));
		assertEquals("44.1 kHz", NumberFormatter.format(44100f / 1000f, "kHz"));
		assertEquals("-32 dB", NumberFormatter.format(-32f, "dB"));
		assertEquals("127.5", NumberFormatter.format(127.53));
		assertEquals("0.50", NumberFormatter.format(2, 0.5, ""));
		assertEquals("128.00", NumberFormatter.formatBpm(128));
	}

	@Test
	void joinLeavesOutMissingParts() {
		assertEquals("a - c", NumberFormatter.join(new String[] { "a", null, "c", "" }, " - ", null));
		assertEquals("120.00/128.00 BPM",
				NumberFormatter.join(new TreeSet<>(List.of("128.00", "120.00")), "/", " BPM"));
		assertEquals("", NumberFormatter.join(new TreeSet<String>(), "/", " BPM"));
	}

	@Test
	void textComparison() {
		assertTrue(NumberFormatter.compareText(null, "a") < 0);
		assertEquals(0, NumberFormatter.compareText(null, null));
		assertTrue(NumberFormatter.compareText("abc", "ABD") < 0);
		assertTrue(NumberFormatter.compareText("B", "b") < 0);
		assertTrue(NumberFormatter.sameText(null, null));
		assertFalse(NumberFormatter.sameText("Abc", "abc"));
	}

	@Test
	void convertRoundTrip() {
		int[] values = { 3, -1, 70000 };
		Vector<Integer> v = NumberFormatter.convert(values);
		assertEquals(Arrays.asList(3, -1, 70000), v);
		assertArrayEquals(values, NumberFormatter.convert(v));
	}
}
