package org.elrotra.bpmdj.mixedit.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

import org.elrotra.bpmdj.mixedit.analysis2.StatusBar;
import org.elrotra.bpmdj.mixedit.audio.Mp3Support;
import org.elrotra.bpmdj.mixedit.audio.export.EncoderBase;
import org.elrotra.bpmdj.mixedit.browser.SongSelector;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.panels.TimelinePane;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GUI start (Main without --cmd): Main shows the splash, opens the database and hands a
 * MainScreen to FxBootstrap.run, which shows the MainWindow. The program keeps its database in its
 * working directory and ends its JVM when the window closes, so it runs in a JVM of its own.
 */
class MainScreenTest {

	@Test
	void mainWindowShowsItsPartsAndItsMenusOpen(@TempDir Path dir) throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
		assumeTrue(new Mp3Support().available, "needs liblamejni on java.library.path");
		File music = dir.resolve("music").toFile();
		music.mkdirs();
		writeClicks(new File(music, "click.mp3"));
		File work = dir.resolve("work").toFile();
		work.mkdirs();
		run(work, true, Main.class.getName(), "--cmd", music.getPath());

		String out = run(work, false, Probe.class.getName());
		assertTrue(out.contains("menus: Library Mix Output Display Remote Help"), out);
		assertTrue(out.contains("deck and status bar shown"), out);
		assertFalse(out.contains("STEP FAILED"), out);
		assertFalse(out.contains("Uncaught exception"), out);
		// a new mix opens the song selector, which lists the imported song
		assertTrue(out.contains("song selector lists 1"), out);
	}

	/** Starts the program as Main does, then drives the shown window from the JavaFX thread. */
	static class Probe {
		public static void main(String[] args) throws Exception {
			Main.main(new String[0]);
			waitFor(() -> MainWindow.instance != null && MainWindow.instance.getScene() != null
					&& MainWindow.instance.getScene().getWindow().isShowing());
			MainWindow window = MainWindow.instance;
			onFx(() -> {
				StringBuilder menus = new StringBuilder("menus:");
				for (Menu m : find(window, MenuBar.class).getMenus())
					menus.append(' ').append(m.getText());
				System.out.println(menus);
				TimelinePane deck = find(window, TimelinePane.class);
				if (deck.getHeight() > 100 && find(window, StatusBar.class).isVisible())
					System.out.println("deck and status bar shown");
			});
			for (String item : new String[] { "Soundcards", "Latency", "Colors", "Similarity settings",
					"Settings", "Download tracks", "About", "Mixes", "New mix" }) {
				onFx(() -> {
					for (Menu m : find(window, MenuBar.class).getMenus())
						for (MenuItem i : m.getItems())
							if (item.equals(i.getText())) {
								try {
									i.fire();
								} catch (RuntimeException e) {
									System.out.println("STEP FAILED " + item + ": " + e);
								}
							}
				});
			}
			waitFor(() -> SongSelector.sharedState.index.size() > 0);
			onFx(() -> {
				if (find(window, SongSelector.class) != null)
					System.out.println("song selector lists " + SongSelector.sharedState.index.size());
			});
			System.exit(0);
		}

		static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
			for (int i = 0; i < 300 && !condition.get(); i++)
				Thread.sleep(100);
		}

		static void onFx(Runnable r) throws Exception {
			CompletableFuture<Void> done = new CompletableFuture<>();
			Platform.runLater(() -> {
				try {
					r.run();
				} finally {
					done.complete(null);
				}
			});
			done.get(20, TimeUnit.SECONDS);
		}

		static <T> T find(Node node, Class<T> type) {
			if (type.isInstance(node))
				return type.cast(node);
			if (node instanceof Parent)
				for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
					T found = find(child, type);
					if (found != null)
						return found;
				}
			return null;
		}
	}

	private static String run(File work, boolean headless, String main, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", classPath(), main));
		command.addAll(List.of(args));
		File log = new File(work.getParentFile(), "run.log");
		ProcessBuilder pb = new ProcessBuilder(command).directory(work).redirectErrorStream(true)
				.redirectOutput(log);
		if (headless)
			pb.environment().remove("DISPLAY");
		Process p = pb.start();
		boolean exited = p.waitFor(90, TimeUnit.SECONDS);
		if (!exited)
			p.destroyForcibly().waitFor();
		String out = new String(Files.readAllBytes(log.toPath()));
		assertTrue(exited, "did not exit:\n" + out);
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	/** The class path of this test, also when a launcher loads the classes in a loader of its own. */
	private static String classPath() throws Exception {
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		for (ClassLoader l = MainScreenTest.class.getClassLoader(); l != null; l = l.getParent())
			if (l instanceof URLClassLoader)
				for (URL u : ((URLClassLoader) l).getURLs())
					cp.append(File.pathSeparator).append(new File(u.toURI()).getPath());
		return cp.toString();
	}

	/** 10 s of stereo clicks at 120 BPM. */
	private static void writeClicks(File mp3) throws Exception {
		EncoderBase encoder = new Mp3Support().createEncoder("Clicks", "Metronome");
		short[] pcm = new short[2 * 44100 * 10];
		for (int i = 0; i < pcm.length / 2; i++) {
			int inBeat = i % 22050;
			short v = inBeat < 441 ? (short) (20000 * Math.sin(2 * Math.PI * 1000 * inBeat / 44100.0) * (441 - inBeat) / 441) : 0;
			pcm[2 * i] = v;
			pcm[2 * i + 1] = v;
		}
		byte[] buffer = new byte[171040];
		try (FileOutputStream out = new FileOutputStream(mp3)) {
			for (int at = 0; at < pcm.length; at += 4096) {
				int encoded = encoder.encodeBuffer(pcm, at, Math.min(4096, pcm.length - at), buffer);
				out.write(buffer, 0, encoded);
			}
			out.write(buffer, 0, encoder.flushBytes(buffer));
			encoder.closeEncoder();
		}
	}
}
