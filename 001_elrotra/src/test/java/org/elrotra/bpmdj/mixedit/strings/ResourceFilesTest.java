package org.elrotra.bpmdj.mixedit.strings;

import static org.elrotra.bpmdj.mixedit.strings.StringResourcesTest.find;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.css.CssParser;
import javafx.scene.image.Image;

import org.elrotra.bpmdj.mixedit.gui.IconLoader;
import org.junit.jupiter.api.Test;

/**
 * Loads every image and text the sources name, found by the patterns the code builds its names
 * with. With a display the images go through IconLoader.load and new Image(url) as the code
 * does; without one JavaFX can't decode images, so the url is resolved the way Image resolves a
 * url without scheme (context class loader, leading '/' dropped) and decoded with ImageIO.
 */
class ResourceFilesTest {

	static Map<String, String> sources() throws IOException {
		Map<String, String> result = new TreeMap<>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
				result.put(p.toString(), Files.readString(p));
			}
		}
		return result;
	}

	@Test
	void everyImageAndTextTheCodeNamesLoads() throws Exception {
		Set<String> icons = new TreeSet<>(), buttons = new TreeSet<>(), texts = new TreeSet<>();
		for (String src : sources().values()) {
			// IconLoader.load/view/... and SongRow.createIcon: /images/NAME.png
			icons.addAll(find(src, "(?:IconLoader\\.\\w+|createIcon)\\(\\s*\"(\\w+)\"\\s*\\)"));
			// MainWindow.createMenuItem(text, icon, ...): iconFor(icon) = desktop_icon_off
			for (String n : find(src, "createMenuItem\\(\\s*[^,()]+,\\s*\"(\\w+)\"")) icons.add("desktop_" + n + "_off");
			// iconFor(name, on) and the IconMenuItem subclasses: desktop_name_on and _off
			for (String n : find(src, "(?:iconFor\\(|new \\w+Item\\(this,\\s*[^,()]+,)\\s*\"(\\w+)\"")) {
				icons.add("desktop_" + n + "_on");
				icons.add("desktop_" + n + "_off");
			}
			// ImageButton(name) and its subclasses' super(name), setStateImages: desktop_name_off/_on
			buttons.addAll(find(src, "new ImageButton\\(\\s*\"(\\w+)\"\\s*\\)"));
			if (Pattern.compile("extends (ImageButton|AbstractTransform|FadingSlider)\\b").matcher(src).find()) {
				buttons.addAll(find(src, "super\\(\\s*\"(\\w+)\""));
			}
			for (String list : find(src, "setStateImages\\(new String\\[\\]\\s*\\{([^}]*)\\}")) {
				buttons.addAll(find(list, "\"(\\w+)\""));
			}
			// AboutPanel.addDocument(header, target, file): /file.txt
			texts.addAll(find(src, "addDocument\\((?:[^;]*?,){2}\\s*\"(\\w+)\"\\s*\\)"));
		}
		assertTrue(icons.containsAll(List.of("logo", "xy_delay", "desktop_about_off", "desktop_wave_on")), "" + icons);
		assertTrue(buttons.containsAll(List.of("play", "delete_mix", "xf_lo", "ascending", "slant")), "" + buttons);
		assertEquals(Set.of("bpmdj", "lgpl", "apache2_pb"), texts);

		boolean fx = startFx();
		for (String name : icons) {
			assertLoads(fx ? IconLoader.load(name) : null, "/images/" + name + ".png");
		}
		for (String name : buttons) {
			for (String state : List.of("_off", "_on")) {
				String url = "/images/desktop_" + name + state + ".png";
				assertLoads(fx ? new Image(url) : null, url);
			}
			// the placeholders are opaque, and a button's pressed or on image is another shade
			int off = centre("images/desktop_" + name + "_off.png"), on = centre("images/desktop_" + name + "_on.png");
			assertEquals(0xff, off >>> 24, name);
			assertNotEquals(off, on, name);
		}
		for (String name : texts) {
			try (InputStream in = StringResources.class.getResourceAsStream("/" + name + ".txt")) {
				assertNotNull(in, name + ".txt");
				assertFalse(new String(in.readAllBytes(), StandardCharsets.UTF_8).isBlank(), name + ".txt");
			}
		}
	}

	/** style.css parses without errors and has a rule for each style class, id and pseudo class the code sets. */
	@Test
	void styleSheetStylesWhatTheCodeSets() throws Exception {
		URL url = StringResources.class.getResource("/style.css");
		assertNotNull(url, "style.css");
		CssParser.errorsProperty().clear();
		assertFalse(new CssParser().parse(url).getRules().isEmpty());
		assertEquals(List.of(), new ArrayList<>(CssParser.errorsProperty()));
		String css = new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
		Set<String> selectors = new TreeSet<>();
		for (String src : sources().values()) {
			for (String n : find(src, "getStyleClass\\(\\)\\.(?:add|setAll)\\(\"([\\w-]+)\"\\)")) selectors.add("." + n);
			for (String n : find(src, "styleClass = \"([\\w-]+)\"")) selectors.add("." + n);
			for (String n : find(src, "\\bsetId\\(\"([\\w-]+)\"\\)")) selectors.add("#" + n);
			for (String n : find(src, "getPseudoClass\\(\"([\\w-]+)\"\\)")) selectors.add(":" + n);
		}
		assertTrue(selectors.containsAll(List.of(".wave", ".selected", "#splash", "#software-title", ":pushed")), "" + selectors);
		for (String selector : selectors) {
			assertTrue(Pattern.compile(Pattern.quote(selector) + "(?![\\w-])").matcher(css).find(), "no rule for " + selector);
		}
	}

	private static boolean startFx() {
		try {
			Platform.startup(() -> { });
			return true;
		} catch (IllegalStateException alreadyStarted) {
			return true;
		} catch (RuntimeException noDisplay) {
			return false;
		}
	}

	private static int centre(String resource) throws IOException {
		java.awt.image.BufferedImage image = ImageIO.read(Thread.currentThread().getContextClassLoader().getResource(resource));
		return image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
	}

	private static void assertLoads(Image image, String url) throws IOException {
		if (image != null) {
			assertFalse(image.isError(), url);
			assertTrue(image.getWidth() > 0, url);
			return;
		}
		URL resource = Thread.currentThread().getContextClassLoader().getResource(url.substring(1));
		assertNotNull(resource, url);
		assertNotNull(ImageIO.read(resource), url);
	}
}
