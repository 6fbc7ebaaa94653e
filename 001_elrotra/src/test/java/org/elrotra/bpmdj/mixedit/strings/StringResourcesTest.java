package org.elrotra.bpmdj.mixedit.strings;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StringResourcesTest {

	@BeforeAll
	static void load() {
		StringResources.initFields();
	}

	@Test
	void initFieldsFillsEveryFieldOfSWithAsciiText() throws Exception {
		int count = 0;
		for (Field f : S.class.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) continue;
			String text = (String) f.get(null);
			assertNotNull(text, f.getName());
			assertFalse(text.isBlank(), f.getName());
			assertTrue(text.chars().allMatch(c -> c < 128), f.getName() + " is not ASCII: " + text);
			count++;
		}
		assertTrue(count > 400, "fields of S: " + count);
	}

	/**
	 * Every S key the sources hand to String.format or to MessagePopup (which formats with its extra
	 * arguments), directly, through a ternary or through a local variable assigned from S, and the
	 * action texts the crossfade transforms format with one argument: formatting with as many
	 * arguments as the caller passes must not throw and must show every argument.
	 */
	@Test
	void everyFormatKeyFormatsWithItsCallersArguments() throws Exception {
		Map<String, Set<Integer>> uses = new TreeMap<>();
		Pattern calls = Pattern.compile("String\\.format\\(|new [\\w.]*MessagePopup\\(");
		Pattern transform = Pattern.compile("super\\(\\s*\"\\w+\"\\s*,\\s*S\\.\\w+\\s*,\\s*S\\.(\\w+)\\s*\\)");
		for (Map.Entry<String, String> file : ResourceFilesTest.sources().entrySet()) {
			String src = file.getValue();
			Matcher m = calls.matcher(src);
			while (m.find()) {
				List<String> args = arguments(src, m.end());
				int textIndex = m.group().startsWith("new") ? 1 : 0;
				if (args.size() <= textIndex) continue;
				String text = args.get(textIndex).trim();
				Set<String> keys = keys(text);
				if (keys.isEmpty() && text.matches("\\w+")) {
					keys = keys(String.join(" ", find(src, "\\b" + text + "\\s*=\\s*((?:S|Strings)\\.\\w+)")));
				}
				for (String key : keys) {
					uses.computeIfAbsent(key, k -> new TreeSet<>()).add(args.size() - textIndex - 1);
				}
			}
			if (src.contains("extends AbstractTransform")) {
				for (String key : find(src, transform.pattern())) {
					uses.computeIfAbsent(key, k -> new TreeSet<>()).add(1);
				}
			}
		}
		assertEquals(Set.of(3), uses.get("mix_sync_rescue"));
		assertEquals(Set.of(2), uses.get("action_dragndrop_move"));
		assertEquals(Set.of(1), uses.get("download_description"));
		assertEquals(Set.of(1), uses.get("action_lo_first"));
		assertTrue(uses.size() > 60, "format keys found: " + uses.keySet());
		for (Map.Entry<String, Set<Integer>> use : uses.entrySet()) {
			String format = (String) S.class.getField(use.getKey()).get(null);
			for (int n : use.getValue()) {
				Object[] args = new Object[n];
				for (int i = 0; i < n; i++) args[i] = "<" + i + ">";
				String out = assertDoesNotThrow(() -> String.format(format, args), use.getKey());
				for (Object arg : args) {
					assertTrue(out.contains((String) arg), use.getKey() + " with " + n + " arguments: " + out);
				}
			}
		}
		// a placeholder in a text no caller formats would be shown as it is
		Set<String> countKeys = Set.of("songs", "songs_1", "songs_to_analyze", "songs_to_analyze_0", "songs_to_analyze_1");
		for (Field f : S.class.getDeclaredFields()) {
			String name = f.getName();
			if (((String) f.get(null)).contains("%") && !countKeys.contains(name)) {
				assertTrue(uses.containsKey(name), name + " has a placeholder but no caller formats it");
			}
		}
	}

	@Test
	void countTextsTakeTheFormForTheirCount() {
		assertEquals("1 song", StringResources.getFormattedText(1, "songs", 1));
		assertEquals("12 songs", StringResources.getFormattedText(12, "songs", 12));
		assertEquals("No songs to analyze", StringResources.getFormattedText(0, "songs_to_analyze", 0));
		assertEquals("1 song to analyze", StringResources.getFormattedText(1, "songs_to_analyze", 1));
		assertEquals("7 songs to analyze", StringResources.getFormattedText(7, "songs_to_analyze", 7));
	}

	private static Set<String> keys(String expression) {
		return new TreeSet<>(find(expression, "\\b(?:S|Strings)\\.(\\w+)"));
	}

	static List<String> find(String text, String regex) {
		List<String> found = new ArrayList<>();
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find()) found.add(m.group(1));
		return found;
	}

	/** The top-level arguments of the call whose '(' ends just before from. */
	private static List<String> arguments(String src, int from) {
		List<String> args = new ArrayList<>();
		int depth = 0, start = from;
		for (int i = from; i < src.length(); i++) {
			char c = src.charAt(i);
			if (c == '"' || c == '\'') {
				for (i++; src.charAt(i) != c; i++) if (src.charAt(i) == '\\') i++;
			} else if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if ((c == ')' || c == ']' || c == '}') && depth-- == 0) {
				if (i > start || !args.isEmpty()) args.add(src.substring(start, i));
				return args;
			} else if (c == ',' && depth == 0) {
				args.add(src.substring(start, i));
				start = i + 1;
			}
		}
		return args;
	}
}
