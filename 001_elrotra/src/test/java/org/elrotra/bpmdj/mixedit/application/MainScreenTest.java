package org.elrotra.bpmdj.mixedit.application;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.robot.Robot;

import org.elrotra.bpmdj.mixedit.analysis2.StatusBar;
import org.elrotra.bpmdj.mixedit.audio.Mp3Support;
import org.elrotra.bpmdj.mixedit.browser.SongSelector;
import org.elrotra.bpmdj.mixedit.gui.AboutPanel;
import org.elrotra.bpmdj.mixedit.controls.PlayButton;
import org.elrotra.bpmdj.mixedit.e.i.controls.EffectsPanel;
import org.elrotra.bpmdj.mixedit.e.i.controls.EqualizerPane;
import org.elrotra.bpmdj.mixedit.e.i.controls.MovingButtons;
import org.elrotra.bpmdj.mixedit.e.i.controls.SongInfoPanel;
import org.elrotra.bpmdj.mixedit.gui.panels.handles.MarginHandle;
import org.elrotra.bpmdj.mixedit.gui.tags.TagSettingsPanel;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.panels.TimelinePane;
import org.elrotra.bpmdj.mixedit.playback2.Boundary;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.playlist.action.DragDropAction;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.render.Renderer;
import org.elrotra.bpmdj.mixedit.tags.TagsBox;
import org.elrotra.bpmdj.mixedit.tempo.TempoDisplay;
import org.elrotra.index.Item;
import org.elrotra.lock.LockHelper;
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
		CommandLineImportTest.writeClicks(new File(music, "click.mp3"), "Clicks", 22050, 10);
		String out = importThenProbe(music, Probe.class);
		assertTrue(out.contains("menus: Library Mix Output Display Remote Help"), out);
		assertTrue(out.contains("deck and status bar shown"), out);
		assertFalse(out.contains("STEP FAILED"), out);
		assertFalse(out.contains("Uncaught exception"), out);
		// a new mix opens the song selector, which lists the imported song with its tags and tempo
		assertTrue(out.contains("song selector lists 1"), out);
		assertTrue(out.contains("song rows: [Clicks / Metronome / 120.00 BPM]"), out);
	}

	/**
	 * A new mix of three songs put in through the song picker (two added, one inserted at the
	 * crossfade), its songs' information shown (one tagged), edited (a song moved, a crossfade
	 * margin, the tempo, an equalizer band and an effect), undone and redone, and played through
	 * the stand-in sound device.
	 */
	@Test
	void newMixIsEditedUndoneRedoneAndPlayed(@TempDir Path dir) throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
		assumeTrue(new Mp3Support().available, "needs liblamejni on java.library.path");
		File music = dir.resolve("music").toFile();
		music.mkdirs();
		CommandLineImportTest.writeClicks(new File(music, "a.mp3"), "Song A", 44100 * 60 / 120, 10);
		CommandLineImportTest.writeClicks(new File(music, "b.mp3"), "Song B", 44100 * 60 / 126, 10);
		CommandLineImportTest.writeClicks(new File(music, "c.mp3"), "Song C", 44100 * 60 / 123, 10);
		String out = importThenProbe(music, MixProbe.class, music.getPath());
		assertFalse(out.contains("STEP FAILED"), out);
		assertFalse(out.contains("Uncaught exception"), out);
		assertTrue(out.contains("inserted: Song A | Song C | Song B"), out);
		// an untagged song's information shows no other song's tags
		assertTrue(out.contains("song info tags: house ... |  | house ..."), out);
		assertTrue(out.contains("moved: Song A | Song B | Song C"), out);
		assertTrue(out.contains("undo: Set the filter of Song A - Metronome, Change the gain of band 4, "
				+ "Double the actual tempo, Move the margin, Move Song C - Metronome to the end"), out);
		assertTrue(out.contains("undone to the inserted mix: true"), out);
		assertTrue(out.contains("redone to the edited mix: true"), out);
		assertTrue(out.contains("played and metered: true"), out);
		assertTrue(out.contains("deck tempos: --- true"), out);
		assertTrue(out.contains("margin handle in the window: true"), out);
		assertTrue(out.contains("crossfade lengthened: true"), out);
		assertTrue(out.contains("cue played at: 3"), out);
		assertTrue(out.contains("picked twice: 5"), out);
	}

	/**
	 * Songs imported from the window (what the folder chooser's answer starts), prelistened in the
	 * song picker, filtered by its tag settings (Song A tagged house, Song B techno), put in a mix and
	 * changed through the per-clip panels; the output, display and help menus open their views and
	 * switch what they name.
	 */
	@Test
	void importedSongsArePrelistenedAndTheClipPanelsAndMenusWork(@TempDir Path dir) throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
		assumeTrue(new Mp3Support().available, "needs liblamejni on java.library.path");
		File first = dir.resolve("first").toFile();
		File more = dir.resolve("more").toFile();
		first.mkdirs();
		more.mkdirs();
		CommandLineImportTest.writeClicks(new File(first, "a.mp3"), "Song A", 44100 * 60 / 120, 10);
		CommandLineImportTest.writeClicks(new File(more, "b.mp3"), "Song B", 44100 * 60 / 126, 10);
		CommandLineImportTest.writeClicks(new File(more, "c.mp3"), "Song C", 44100 * 60 / 100, 10);
		String out = importThenProbe(first, PanelProbe.class, more.getPath(), first.getPath());
		assertFalse(out.contains("STEP FAILED"), out);
		assertFalse(out.contains("Uncaught exception"), out);
		assertTrue(out.contains("picker lists: Song A, Song B, Song C"), out);
		assertTrue(out.contains("prelistened: true"), out);
		assertTrue(out.contains("include techno: Song B; include house, techno, exclude techno: Song A; none: Song A, Song B, Song C"), out);
		assertTrue(out.contains("halved: true, fast stretcher: true, colour 2: true"), out);
		assertTrue(out.contains("decks shown: 1 then 2"), out);
		assertTrue(out.contains("sound cards list: Null output"), out);
		assertTrue(out.contains("theme set: true, clip coloured: true, smooth: true, about shown: true"), out);
	}

	/**
	 * The folder's songs imported from the command line into a work folder beside it, then the
	 * probe run there with the display; its output
	 */
	static String importThenProbe(File imported, Class<?> probe, String... args) throws Exception {
		File work = new File(imported.getParentFile(), "work");
		work.mkdirs();
		CommandLineImportTest.run(work, true, 90, Main.class.getName(), "--cmd", imported.getPath());
		return CommandLineImportTest.run(work, false, 90, probe.getName(), args);
	}

	static class PanelProbe extends MixProbe {
		public static void main(String[] args) throws Exception {
			MainWindow window = showWindow();
			MixController mix = AppContext.mixController;

			// what "Import tracks" does with the folder chosen
			step("import", () -> {
				AppContext.database.importDirectory.set(args[0]);
				Services.sessionQueue.enqueue(args[0], true);
			});
			waitFor(() -> new File(args[0], "c.mp3.bpmdj1").exists() && !Services.isBusy());
			fireMenu(window, "New mix");
			waitFor(() -> rows(window).size() == 3 && !rows(window).get(2).startsWith(" / "));
			System.out.println("picker lists: " + pickerTitles(window));

			// one click prelistens a song; the monitor player plays it
			step("prelisten", () -> {
				for (Node t : window.lookupAll(".song-title"))
					if ("Song C".equals(((Label) t).getText()))
						for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED))
							Event.fireEvent(t.getParent().getParent().getParent(), mouse(type, 1, 0));
				MixerController.playToggle.toggle();
			});
			long start = AppContext.monitorPlayer.getPosition();
			float level = 0;
			for (int i = 0; i < 20; i++) {
				Thread.sleep(50);
				level = Math.max(level, AppContext.monitorPlayer.bufferFiller.gainLeft);
			}
			System.out.println("prelistened: " + (AppContext.monitorPlayer.getPosition() - start >= 500 && level > 0));
			step("stop", () -> MixerController.playToggle.toggle());

			step("tag", () -> {
				tag(new File(args[1], "a.mp3"), "house");
				tag(new File(args[0], "b.mp3"), "techno");
				for (CheckBox c : findAll(window, CheckBox.class, new ArrayList<>()))
					if ("Tag settings".equals(c.getText()))
						c.fire();
			});
			// the engine holds its records weakly: the filter the picker listens to must outlive a collect
			System.gc();
			System.out.println("include techno: " + filter(window, "techno", "") + "; include house, techno, exclude techno: "
					+ filter(window, "house, techno", "techno") + "; none: " + filter(window, "", ""));

			pick(window, "Song A");
			waitFor(() -> mix.getSegmentCount() == 1);
			pick(window, "Song B");
			waitFor(() -> mix.getSegmentCount() == 2);
			step("close picker", () -> window.closeActivity());
			Clip clip = mix.first;
			int length = clip.getLength();
			step("tempo", () -> {
				window.showSegment(clip);
				window.tempoPanel.show(clip, find(window, MovingButtons.class));
				for (Button b : findAll(window, Button.class, new ArrayList<>()))
					if ("/2".equals(b.getText()))
						b.fire();
			});
			step("quality", () -> {
				window.qualityPanel.show(clip, find(window, MovingButtons.class));
				for (RadioButton b : findAll(window, RadioButton.class, new ArrayList<>()))
					if ("Fast".equals(b.getText()))
						b.fire();
			});
			step("song info", () -> {
				window.songInfoPanel.show(clip);
				for (Label l : findAll(window, Label.class, new ArrayList<>()))
					if (l.getClass().getSimpleName().equals("PreviewThumbnail") && GridPane.getColumnIndex(l) == 2
							&& GridPane.getRowIndex(l) == 0)
						Event.fireEvent(l, mouse(MouseEvent.MOUSE_CLICKED, 1, 0));
				window.closeActivity();
			});
			System.out.println("halved: " + (clip.getLength() == 2 * length) + ", fast stretcher: "
					+ (clip.model.getChannel() == 1) + ", colour 2: " + (clip.seed == 2));

			// Mono (on at the start) off shows the deck of the main player beside the monitor's
			int[] decks = new int[2];
			step("decks", () -> decks[0] = visiblePlayButtons(window));
			fireMenu(window, "Mono");
			Thread.sleep(300);
			step("decks", () -> decks[1] = visiblePlayButtons(window));
			System.out.println("decks shown: " + decks[0] + " then " + decks[1]);

			fireMenu(window, "Soundcards");
			step("sound cards", () -> {
				List<String> names = new ArrayList<>();
				for (Window w : Window.getWindows())
					for (Label l : findAll(w.getScene().getRoot(), Label.class, new ArrayList<>()))
						if ("Null output".equals(l.getText()))
							names.add(l.getText());
				System.out.println("sound cards list: " + String.join(", ", names));
			});
			Object theme = PaletteProvider.palette.theme;
			boolean smooth = PaletteProvider.adjustColors.enabled;
			fireMenu(window, "Colors");
			step("theme", () -> {
				for (Window w : Window.getWindows())
					for (ComboBox<?> c : findAll(w.getScene().getRoot(), ComboBox.class, new ArrayList<>()))
						if (c.getValue() == theme)
							c.getSelectionModel().select((c.getItems().indexOf(theme) + 1) % c.getItems().size());
			});
			fireMenu(window, "Smooth");
			fireMenu(window, "About");
			Thread.sleep(300);
			// the open mix's clip is drawn in the new theme's colour for its seed
			Field renderer = Clip.class.getDeclaredField("renderer");
			renderer.setAccessible(true);
			step("about", () -> System.out.println("theme set: " + (PaletteProvider.palette.theme != theme)
					+ ", clip coloured: " + (MixScreenTest.call(() -> ((Renderer) renderer.get(clip)).palette) == PaletteProvider.palette.colorAt(clip.seed))
					+ ", smooth: " + (PaletteProvider.adjustColors.enabled != smooth) + ", about shown: "
					+ (find(window, AboutPanel.class) != null)));
			System.exit(0);
		}

		/** Enter in the tag settings' include line; the titles the picker lists once they changed */
		static String filter(MainWindow window, String include, String exclude) throws Exception {
			List<String> before = rows(window);
			step("filter", () -> {
				for (Window w : Window.getWindows())
					for (TagSettingsPanel p : findAll(w.getScene().getRoot(), TagSettingsPanel.class, new ArrayList<>())) {
						List<TextField> lines = findAll(p, TextField.class, new ArrayList<>());
						lines.get(0).setText(include);
						lines.get(2).setText(exclude);
						lines.get(0).fireEvent(new ActionEvent());
					}
			});
			waitFor(() -> !rows(window).equals(before) && !rows(window).isEmpty() && !rows(window).get(0).startsWith(" / "));
			return pickerTitles(window);
		}

		/** The titles the song picker lists, top to bottom */
		static String pickerTitles(MainWindow window) {
			List<String> titles = new ArrayList<>();
			for (String row : rows(window))
				titles.add(row.substring(0, row.indexOf(" / ")));
			return String.join(", ", titles);
		}

		static int visiblePlayButtons(MainWindow window) {
			int shown = 0;
			for (PlayButton b : findAll(window, PlayButton.class, new ArrayList<>()))
				if (b.getParent().isVisible())
					shown++;
			return shown;
		}
	}

	/** Starts the program as Main does, then drives the shown window from the JavaFX thread. */
	static class Probe {
		public static void main(String[] args) throws Exception {
			MainWindow window = showWindow();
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
			// the rows are filled in from the song's tags once they are laid out
			waitFor(() -> !rows(window).isEmpty() && !rows(window).get(0).startsWith(" / "));
			System.out.println("song rows: " + rows(window));
			System.exit(0);
		}

		/** Starts the program as Main does; its main window once shown */
		static MainWindow showWindow() throws Exception {
			Main.main(new String[0]);
			waitFor(() -> MainWindow.instance != null && MainWindow.instance.getScene() != null
					&& MainWindow.instance.getScene().getWindow() != null
					&& MainWindow.instance.getScene().getWindow().isShowing());
			return MainWindow.instance;
		}

		/** The title / artist / tempo of the rows in the song selector, top to bottom */
		static List<String> rows(MainWindow window) {
			List<String> rows = new ArrayList<>();
			try {
				onFx(() -> {
					List<Node> titles = new ArrayList<>(window.lookupAll(".song-title"));
					titles.sort((a, b) -> Double.compare(a.localToScene(0, 0).getY(), b.localToScene(0, 0).getY()));
					titles.removeIf(title -> !title.getParent().getParent().getParent().isVisible());
					for (Node title : titles) {
						Parent row = title.getParent().getParent();
						rows.add(((Label) title).getText() + " / " + ((Label) row.lookup(".song-author")).getText()
								+ " / " + ((Label) row.lookup(".song-tempo")).getText());
					}
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return rows;
		}

		/** Clicks a row of the song selector twice, as a user picks a song */
		static void pick(MainWindow window, String title) throws Exception {
			waitFor(() -> rows(window).stream().anyMatch(r -> r.startsWith(title + " / ")));
			onFx(() -> {
				for (Node t : window.lookupAll(".song-title"))
					if (title.equals(((Label) t).getText()) && t.getParent().getParent().getParent().isVisible()) {
						Node row = t.getParent().getParent().getParent();
						for (int clicks = 1; clicks <= 2; clicks++) {
							Event.fireEvent(row, mouse(MouseEvent.MOUSE_PRESSED, clicks, 0));
							Event.fireEvent(row, mouse(MouseEvent.MOUSE_RELEASED, clicks, 0));
							Event.fireEvent(row, mouse(MouseEvent.MOUSE_CLICKED, clicks, 0));
						}
					}
			});
		}

		static MouseEvent mouse(EventType<MouseEvent> type, int clicks, double screenY) {
			return new MouseEvent(type, 5, 5, 5, screenY, MouseButton.PRIMARY, clicks, false, false, false,
					false, type != MouseEvent.MOUSE_RELEASED, false, false, true, false, true, null);
		}

		static void fireMenu(MainWindow window, String item) throws Exception {
			onFx(() -> {
				for (Menu m : find(window, MenuBar.class).getMenus())
					for (MenuItem i : m.getItems())
						if (item.equals(i.getText()))
							i.fire();
			});
		}

		static <T> List<T> findAll(Node node, Class<T> type, List<T> found) {
			if (type.isInstance(node))
				found.add(type.cast(node));
			if (node instanceof Parent)
				for (Node child : ((Parent) node).getChildrenUnmodifiable())
					findAll(child, type, found);
			return found;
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

	/**
	 * Builds the mix through the window as a user does, clicking where that can be done and
	 * calling what the buttons call otherwise (a drop, a menu of the transport bar).
	 */
	static class MixProbe extends Probe {
		public static void main(String[] args) throws Exception {
			MainWindow window = showWindow();
			MixController mix = AppContext.mixController;

			// "New mix" opens the picker adding songs; the third song goes in at the crossfade
			fireMenu(window, "New mix");
			pick(window, "Song A");
			waitFor(() -> mix.getSegmentCount() == 1);
			pick(window, "Song B");
			waitFor(() -> mix.getSegmentCount() == 2);
			step("insert picker", () -> window.showCrossfade(mix.getTransition(1)));
			pick(window, "Song C");
			waitFor(() -> mix.getSegmentCount() == 3);
			step("close picker", () -> window.closeActivity());
			String inserted = state(mix);
			System.out.println("inserted: " + titles(mix));

			// the song information of Song A once tagged, of the untagged Song C, then of Song A again
			List<String> tags = new ArrayList<>();
			step("song tags", () -> {
				tag(new File(args[0], "a.mp3"), "house");
				for (Clip c : List.of(mix.first, mix.first.getNextClip(), mix.first)) {
					window.songInfoPanel.show(c);
					TagsBox box = find(find(window, SongInfoPanel.class), TagsBox.class);
					List<String> shown = new ArrayList<>();
					for (Label l : findAll(box, Label.class, new ArrayList<>()))
						if (box.isVisible() && !l.getText().isEmpty())
							shown.add(l.getText());
					tags.add(String.join(" ", shown));
				}
				window.closeActivity();
			});
			System.out.println("song info tags: " + String.join(" | ", tags));

			// the last song dropped behind the mix, as a drag with shift held drops it
			step("move", () -> DragDropAction.beginDrop(mix.getTrack(2), null, 1, false));
			System.out.println("moved: " + titles(mix));
			// the left margin handle of the selected crossfade, dragged down with the mouse where it shows
			int length = mix.getTransition(1).beats;
			Robot[] mouse = new Robot[1];
			step("crossfade margin", () -> {
				Robot robot = mouse[0] = new Robot();
				window.showSegment(mix.getTransition(1));
				for (MarginHandle handle : findAll(window, MarginHandle.class, new ArrayList<>()))
					if (handle.left) {
						Bounds at = handle.localToScreen(handle.getBoundsInLocal());
						System.out.println("margin handle in the window: " + window.localToScreen(window.getBoundsInLocal()).contains(at));
						robot.mouseMove(at.getCenterX(), at.getCenterY());
						robot.mousePress(MouseButton.PRIMARY);
					}
			});
			step("drag", () -> mouse[0].mouseMove(mouse[0].getMouseX(), mouse[0].getMouseY() + 300));
			step("release", () -> mouse[0].mouseRelease(MouseButton.PRIMARY));
			System.out.println("crossfade lengthened: " + (mix.getTransition(1).beats > length));
			step("close", () -> window.closeActivity());
			step("tempo", () -> {
				window.showSegment(mix.getTrack(0));
				window.tempoPanel.show(mix.getTrack(0), find(window, MovingButtons.class));
				for (Button b : findAll(window, Button.class, new ArrayList<>()))
					if ("*2".equals(b.getText()))
						b.fire();
			});
			step("equalizer band", () -> {
				window.equalizerPane.show(mix.getTrack(0));
				find(window, EqualizerPane.class).setBandGain(3, 6f);
			});

			// played: the effect is set on the song that plays, from what the player meters
			step("play", () -> {
				window.closeActivity();
				for (PlayButton b : findAll(window, PlayButton.class, new ArrayList<>()))
					if (b.getParent().isVisible() && b.localToScene(0, 0).getX() > window.getWidth() / 2)
						b.buttonDown();
			});
			long start = AppContext.monitorPlayer.getPosition();
			float level = 0;
			for (int i = 0; i < 20; i++) {
				Thread.sleep(50);
				// what the level meter of the player shows
				level = Math.max(level, AppContext.monitorPlayer.bufferFiller.gainLeft);
			}
			long played = AppContext.monitorPlayer.getPosition() - start;
			System.out.println("played and metered: " + (played >= 500 && level > 0) + " (" + played + " ms, level " + level + ")");
			// the BPM readouts of the left (live) and the right deck, which plays the mix
			step("tempo readouts", () -> {
				List<TempoDisplay> readouts = findAll(window, TempoDisplay.class, new ArrayList<>());
				System.out.println("deck tempos: " + ((Label) readouts.get(0).getChildren().get(1)).getText() + " "
						+ ((Label) readouts.get(1).getChildren().get(1)).getText().matches("\\d+\\.\\d"));
			});
			step("effect", () -> {
				window.effectsPanel.show(mix.getTrack(0));
				Node shelve = find(window, EffectsPanel.class).shelveButton;
				Event.fireEvent(shelve, mouse(MouseEvent.MOUSE_PRESSED, 1, 0));
				Event.fireEvent(shelve, mouse(MouseEvent.MOUSE_RELEASED, 1, 0));
			});
			String edited = state(mix);

			List<String> undone = new ArrayList<>();
			for (int i = 0; i < 5; i++)
				step("undo", () -> {
					undone.add(String.valueOf(mix.getCurrentAction()));
					window.undo();
				});
			System.out.println("undo: " + String.join(", ", undone));
			System.out.println("undone to the inserted mix: " + state(mix).equals(inserted));
			for (int i = 0; i < 5; i++)
				step("redo", () -> window.redo());
			System.out.println("redone to the edited mix: " + state(mix).equals(edited));

			// a cue three units into the last clip, with a tempo behind it: the cue button puts the
			// live position on the cue's unit
			Clip last = mix.last;
			step("cue", () -> {
				Boundary cue = new Boundary(last, last.startOffset + 3 * last.getLength() + last.getLength() / 2);
				cue.setTime(7.0);
				mix.addCue(cue);
				window.playCue();
				// the seek is pending until the live deck plays on
				int target = AppContext.liveSource.seekTarget;
				int unit = target == -4096 ? AppContext.liveSource.getPosition() : target / 16;
				System.out.println("cue played at: " + (unit - last.offset));
			});
			// a song picked twice in a row goes in twice
			step("append picker", () -> window.showCueDialogDefault());
			pick(window, "Song A");
			waitFor(() -> mix.getSegmentCount() == 4);
			pick(window, "Song A");
			waitFor(() -> mix.getSegmentCount() == 5);
			System.out.println("picked twice: " + mix.getSegmentCount());
			System.exit(0);
		}

		/** Gives the imported song the tag, as a tag file imported at the start does */
		static void tag(File song, String tag) {
			EditorContext ctx = EditorContext.primary;
			LockHelper.releaseSharedLock();
			org.elrotra.bpmdj.mixedit.queue.Track bpmdj = ctx.nodeResolver.findBpmdjOf(ctx.nodeResolver.resolveFile(song));
			ctx.manager.update(ctx.cueIndex.findFirst(bpmdj).getPosition(), new TreeSet<Item>(List.of(ctx.stringIndex.findOrCreate(tag))), null, true);
			LockHelper.startTiming();
		}

		static void step(String name, Runnable r) throws Exception {
			onFx(() -> {
				try {
					r.run();
				} catch (RuntimeException e) {
					System.out.println("STEP FAILED " + name + ": " + e);
					e.printStackTrace(System.out);
				}
			});
			Thread.sleep(300);
		}

		static String titles(MixController mix) {
			List<String> titles = new ArrayList<>();
			for (Clip c = mix.first; c != null; c = c.getNextClip())
				titles.add(c.getTitle());
			return String.join(" | ", titles);
		}

		/** The songs, their measure lengths, a band gain and the crossfade lengths of the mix */
		static String state(MixController mix) {
			StringBuilder b = new StringBuilder();
			for (Clip c = mix.first; c != null; c = c.getNextClip())
				b.append(c.getTitle()).append(' ').append(c.getLength()).append(' ').append(c.buffer.bands[3])
						.append(c.next == null ? "" : " " + c.next.beats).append(" | ");
			return b.toString();
		}
	}

	/** Songs imported with the picker open stay queued when the picker opens again; all get analysed. */
	@Test
	void importWithThePickerOpenAnalysesEverySong(@TempDir Path dir) throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
		assumeTrue(new Mp3Support().available, "needs liblamejni on java.library.path");
		File first = dir.resolve("first").toFile(), more = dir.resolve("more").toFile();
		first.mkdirs();
		more.mkdirs();
		CommandLineImportTest.writeClicks(new File(first, "a.mp3"), "Song A", 44100 * 60 / 120, 10);
		CommandLineImportTest.writeClicks(new File(more, "b.mp3"), "Song B", 44100 * 60 / 126, 40);
		CommandLineImportTest.writeClicks(new File(more, "c.mp3"), "Song C", 44100 * 60 / 100, 40);
		String out = importThenProbe(first, PickerImportProbe.class, more.getPath());
		assertTrue(out.contains("analysed: b true, c true"), out);
	}

	static class PickerImportProbe extends Probe {
		public static void main(String[] args) throws Exception {
			MainWindow window = showWindow();
			File b = new File(args[0], "b.mp3.bpmdj1"), c = new File(args[0], "c.mp3.bpmdj1");
			fireMenu(window, "New mix");
			MixProbe.step("import", () -> Services.sessionQueue.enqueue(args[0], true));
			// the picker opened again once the import is scanned and its songs wait for analysis
			waitFor(() -> Services.sessionQueue.isEmpty() && Services.playback.state <= 1
					&& org.elrotra.bpmdj.mixedit.process.EditorContext.primary.trackIndex.hasPending());
			onFx(() -> window.closeActivity());
			fireMenu(window, "New mix");
			waitFor(() -> b.exists() && c.exists());
			System.out.println("analysed: b " + b.exists() + ", c " + c.exists());
			System.exit(0);
		}
	}
}
