package org.elrotra.bpmdj.mixedit.application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import javafx.event.ActionEvent;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

import org.elrotra.bpmdj.mixedit.application.MainScreenTest.Probe;
import org.elrotra.bpmdj.mixedit.audio.export.ProjectArchiver;
import org.elrotra.bpmdj.mixedit.changes.MixFileIo;
import org.elrotra.bpmdj.mixedit.changes.MixFixture;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.changes.SongMessage;
import org.elrotra.bpmdj.mixedit.controls2.RangeSlider;
import org.elrotra.bpmdj.mixedit.gui.export.ExportPane;
import org.elrotra.bpmdj.mixedit.mixlist.MixBrowser;
import org.elrotra.bpmdj.mixedit.mixlist.MixDeleteDialog;
import org.elrotra.bpmdj.mixedit.panels.ContentView;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.panels.SlotPane;
import org.elrotra.bpmdj.mixedit.songinfo.CoverImages;
import org.elrotra.bpmdj.mixedit.songinfo.SongInfoBar;
import org.elrotra.bpmdj.mixedit.songinfo.SongInfoEditor;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.bpmdj.mixedit.tempo.MixSettingsPane;
import org.elrotra.stubs.upload.UploadServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mix menus of the shown window, on a work folder holding a saved mix of two analysed songs
 * (MixFixture). File choosers can't be clicked, so the probes call the code a chosen file goes to.
 */
class MixScreenTest {

	/** Overrides the fixture's headless setting, as Main starts its command line mode without a display */
	private static final String GUI = "-Djava.awt.headless=false";

	/** A work folder with the fixture's saved mix "Fixture mix"; the fixture's output lines */
	private static List<String> mixFolder(File folder) throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
		assumeTrue(new File("/usr/include/lame/lame.h").exists(), "needs Debian's libmp3lame-dev");
		MixFixture.writeSongs(new File(folder, "music"), 120, 100);
		return MixFixture.run(folder, MixFixture.class.getName(), "music");
	}

	@Test
	void mixListOpensEditsSavesMovesDeletesAndImports(@TempDir Path dir) throws Exception {
		File folder = dir.toFile();
		File session = new File(MixFixture.value(mixFolder(folder), "session"));
		List<String> out = MixFixture.run(folder, GUI, MixListProbe.class.getName());

		// the saved mix is listed after a fresh start and opens from its row
		assertEquals("1 Fixture mix / Fixture DJ", MixFixture.value(out, "listed"), out.toString());
		assertEquals("2", MixFixture.value(out, "opened"), out.toString());
		// name, DJ, description, tags and cover are written to the mix file and its image files
		SongMessage saved = MixFileIo.load(session);
		assertEquals("Renamed mix", saved.getTitle());
		assertEquals("Other DJ", saved.getDj());
		assertEquals("A description", saved.getDescription());
		assertEquals("house, techno", saved.getDescriptionTags());
		assertTrue(new File(session + ".image").length() > 0 && new File(session + ".thumb").length() > 0);
		// a cover twice as wide as high fills the mix list's 160 x 80 cover box
		assertEquals("160.0 x 80.0", MixFixture.value(out, "cover fit"), out.toString());
		// saved as a copy that becomes the open mix, moved away, then deleted
		assertEquals("true 2 Renamed mix", MixFixture.value(out, "copy"), out.toString());
		assertFalse(new File(folder, "copy.bpmdj").exists());
		assertEquals("true 2", MixFixture.value(out, "moved"), out.toString());
		assertFalse(new File(folder, "moved/mix.bpmdj").exists());
		assertEquals("false", MixFixture.value(out, "deleted registered"), out.toString());
		// the tempo pane keeps both values apart: an undo takes back the cue strength alone
		assertEquals("5 +100 %", MixFixture.value(out, "tempo undone"), out.toString());
		assertEquals("5 +30 %", MixFixture.value(out, "tempo reopened"), out.toString());
		assertEquals("5 +30 %", MixFixture.value(out, "copy's tempo"), out.toString());
		// an imported mix is listed beside the first one and the new empty mix
		assertEquals("3 true", MixFixture.value(out, "relisted"), out.toString());
		// a copy that can't be written leaves the open mix open
		assertEquals("true", MixFixture.value(out, "unwritten copy keeps the mix"), out.toString());
	}

	@Test
	void mixExportsToWavAndMp3ZipsAndUploads(@TempDir Path dir) throws Exception {
		File folder = dir.toFile();
		List<String> mix = mixFolder(folder);
		UploadServer server = new UploadServer(0, null);
		List<String> out;
		try {
			out = MixFixture.run(folder, GUI, "-Dmixcloud.upload.url=http://127.0.0.1:" + server.port() + "/upload/",
					ExportProbe.class.getName());
		} finally {
			server.stop();
		}
		for (String name : new String[] { "mix.wav", "mix.mp3", "upload.mp3" })
			assertTrue(out.contains(name + " Export finished"), out.toString());
		assertEquals(Long.parseLong(MixFixture.value(mix, "frames")), MainExportTest.wavFrames(new File(folder, "mix.wav")));
		assertTrue(new File(folder, "mix.mp3").length() > 10000);

		// the archive holds the mix file with its cover and the two songs
		List<String> entries = new ArrayList<>();
		try (ZipFile zip = new ZipFile(new File(folder, "mix.zip"))) {
			zip.stream().forEach(e -> entries.add(e.getName()));
		}
		String base = new File(MixFixture.value(mix, "session")).getName();
		assertTrue(entries.containsAll(List.of(base, base + ".image", "100.mp3", "120.mp3")), entries.toString());

		// one upload with the prompt's title, the mix's texts, the whole mp3 and the cover
		assertEquals(1, server.uploads.size());
		Map<String, Object> upload = server.uploads.get(0);
		assertEquals("Uploaded mix", upload.get("name"));
		assertEquals("A description", upload.get("description"));
		assertEquals("house", upload.get("tags-0-tag"));
		assertArrayEquals(Files.readAllBytes(new File(folder, "upload.mp3").toPath()), (byte[]) upload.get("mp3"));
		assertTrue(((byte[]) upload.get("picture")).length > 0);
	}

	/** Starts the program as Main does and opens the fixture's mix from the mix list's row */
	static MainWindow openFixtureMix() throws Exception {
		MainWindow window = Probe.showWindow();
		fire(window, S.menu_library_mixes);
		Node[] row = new Node[1];
		Probe.waitFor(() -> call(() -> row[0] = rowOf(window, "Fixture mix")) != null);
		Probe.onFx(() -> {
			Song mix = Song.manager.allSongs().iterator().next();
			System.out.println("listed " + Song.manager.allSongs().size() + " " + mix.getName() + " / " + mix.getFilePath());
			row[0].fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2, false, false,
					false, false, true, false, false, true, false, false, null));
			System.out.println("opened " + AppContext.mixController.session.getChannel());
		});
		return window;
	}

	/** The mix list's row (a MixRow's box) showing a mix of this name */
	static Node rowOf(Node node, String name) {
		for (Parent row : all(node, Parent.class))
			if (row.getStyleClass().contains("linear-list-cell"))
				for (Label label : all(row, Label.class))
					if (name.equals(label.getText()) && label.isVisible())
						return row;
		return null;
	}

	static class MixListProbe {
		public static void main(String[] args) throws Exception {
			MainWindow window = openFixtureMix();
			Song mix = AppContext.mixController.session;
			Probe.onFx(() -> {
				// the mix and DJ names in the bar above the deck, confirmed with Enter
				List<TextField> names = all(window, TextField.class);
				names.removeIf(f -> !"titledj".equals(f.getId()));
				names.get(0).setText("Renamed mix");
				names.get(0).fireEvent(new ActionEvent());
				names.get(1).setText("Other DJ");
				names.get(1).fireEvent(new ActionEvent());
			});
			describe(window, "house, techno");
			Probe.onFx(() -> {
				ImageView cover = new ImageView();
				CoverImages.fitToView(cover, new WritableImage(256, 128), 80);
				System.out.println("cover fit " + cover.getFitWidth() + " x " + cover.getFitHeight());
			});
			// Mix > Tempo: a maximum speed change of 5, taken as the cue strength slider is set to 30 %
			fire(window, S.menu_mix_tempo);
			Probe.waitFor(() -> call(() -> {
				MixSettingsPane pane = Probe.find(window, MixSettingsPane.class);
				return pane != null && Probe.find(pane, RangeSlider.class).getWidth() > 0;
			}));
			Probe.onFx(() -> {
				MixSettingsPane pane = Probe.find(window, MixSettingsPane.class);
				all(pane, TextField.class).get(1).setText("5");
				RangeSlider cue = Probe.find(pane, RangeSlider.class);
				Point2D at = cue.localToScene(cue.getWidth() * 0.651, 2);
				for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED))
					cue.fireEvent(new MouseEvent(type, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, 1, false, false,
							false, false, type == MouseEvent.MOUSE_PRESSED, false, false, false, false, false, null));
				window.undo();
			});
			System.out.println("tempo undone " + tempoPane(window));
			Probe.onFx(() -> window.redo());
			fire(window, S.menu_mix_tempo);
			System.out.println("tempo reopened " + tempoPane(window));
			// the edits are saved by the scheduler
			Probe.waitFor(() -> "Renamed mix".equals(MixFileIo.load(mix.getFile()).getTitle())
					&& "A description".equals(MixFileIo.load(mix.getFile()).getDescription())
					&& new File(mix.getFile() + ".image").exists());

			File copy = new File("copy.bpmdj").getCanonicalFile();
			Probe.onFx(() -> MixBrowser.saveMixAs(mix, copy));
			Song copied = AppContext.mixController.session;
			System.out.println("copy " + new File(copy + ".image").exists() + " " + copied.getChannel() + " " + copied.getName());
			fire(window, S.menu_mix_tempo);
			System.out.println("copy's tempo " + tempoPane(window));
			new File("moved").mkdir();
			File moved = new File("moved/mix.bpmdj").getCanonicalFile();
			Probe.onFx(() -> MixBrowser.moveMix(copied, moved));
			Song movedMix = AppContext.mixController.session;
			System.out.println("moved " + (moved.exists() && !copy.exists()) + " " + movedMix.getChannel());
			Probe.onFx(() -> {
				for (Button b : all(new MixDeleteDialog(window, movedMix), Button.class))
					if (S.mix_delete.equals(b.getText()))
						b.fire();
			});
			System.out.println("deleted registered " + Song.manager.allSongs().contains(movedMix));

			// importing takes the chosen files into the library
			File imported = new File("other/imported.bpmdj").getCanonicalFile();
			imported.getParentFile().mkdirs();
			Files.copy(mix.getFile().toPath(), imported.toPath());
			Probe.onFx(() -> Song.manager.addFiles(Arrays.asList(imported)));
			fire(window, S.menu_library_mixes);
			Probe.waitFor(() -> call(() -> Probe.find(window, MixBrowser.class) != null));
			Probe.onFx(() -> System.out.println("relisted " + Song.manager.allSongs().size() + " "
					+ Song.manager.allSongs().stream().anyMatch(s -> s.getFile().equals(imported))));
			// saved as a copy into a folder that doesn't exist
			Song open = AppContext.mixController.session;
			File unwritable = new File("missing/copy.bpmdj").getCanonicalFile();
			Probe.onFx(() -> MixBrowser.saveMixAs(open, unwritable));
			System.out.println("unwritten copy keeps the mix " + (open != null && AppContext.mixController.session == open));
			System.exit(0);
		}
	}

	/** The maximum speed change and the cue strength as the tempo pane shows them */
	static String tempoPane(MainWindow window) {
		return call(() -> {
			MixSettingsPane pane = Probe.find(window, MixSettingsPane.class);
			return all(pane, TextField.class).get(1).getText() + " " + Probe.find(Probe.find(pane, RangeSlider.class), Text.class).getText();
		});
	}

	static class ExportProbe {
		public static void main(String[] args) throws Exception {
			MainWindow window = openFixtureMix();
			describe(window, "house");
			Method show = MainWindow.class.getDeclaredMethod("showContent", ContentView.class, int.class, boolean.class);
			show.setAccessible(true);
			for (String name : new String[] { "mix.wav", "mix.mp3" }) {
				File file = new File(name).getAbsoluteFile();
				Probe.onFx(() -> call(() -> show.invoke(window, new ExportPane(window, file, null), SlotPane.CENTER, true)));
				waitForExport(window, name);
			}
			ProjectArchiver zip = call(() -> new ProjectArchiver(AppContext.mixController.session, new File("mix.zip").getAbsoluteFile()));
			zip.start();
			zip.join();
			// what the upload's file chooser and title prompt hand on
			Method upload = MainWindow.class.getDeclaredMethod("uploadMix", File.class, String.class);
			upload.setAccessible(true);
			Probe.onFx(() -> call(() -> upload.invoke(window, new File("upload.mp3").getAbsoluteFile(), "Uploaded mix")));
			waitForExport(window, "upload.mp3");
			System.exit(0);
		}

		/** Prints the export pane's status once it tells the export ended */
		static void waitForExport(MainWindow window, String name) throws Exception {
			String[] status = { "" };
			Probe.waitFor(() -> call(() -> {
				ExportPane pane = Probe.find(window, ExportPane.class);
				List<Label> labels = all(pane, Label.class);
				status[0] = labels.get(labels.size() - 1).getText();
				return Probe.find(pane, Button.class).isDisabled();
			}));
			System.out.println(name + " " + status[0].split("\\.")[0]);
		}
	}

	/** Description and tags through the description panel (saved as it closes), and a cover */
	static void describe(MainWindow window, String tags) throws Exception {
		fire(window, S.menu_mix_description);
		Probe.onFx(() -> {
			SongInfoEditor editor = Probe.find(window, SongInfoEditor.class);
			Probe.find(editor, TextArea.class).setText("A description");
			Probe.find(editor, TextField.class).setText(tags);
			window.closeActivity();
			setCover(window);
		});
	}

	/** A 64x48 PNG as the cover, through the code the cover's file chooser hands the file to */
	static void setCover(MainWindow window) {
		call(() -> {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
			Method save = SongInfoBar.class.getDeclaredMethod("saveCover", byte[].class, Image.class);
			save.setAccessible(true);
			return save.invoke(Probe.find(window, SongInfoBar.class), png.toByteArray(),
					new Image(new java.io.ByteArrayInputStream(png.toByteArray())));
		});
	}

	static void fire(MainWindow window, String item) throws Exception {
		Probe.onFx(() -> {
			for (Menu m : Probe.find(window, MenuBar.class).getMenus())
				for (MenuItem i : m.getItems())
					if (item.equals(i.getText()))
						i.fire();
		});
	}

	static <T> List<T> all(Node node, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(node))
			found.add(type.cast(node));
		if (node instanceof Parent)
			for (Node child : ((Parent) node).getChildrenUnmodifiable())
				found.addAll(all(child, type));
		return found;
	}

	interface Step<T> {
		T run() throws Exception;
	}

	/** Runs a step on the JavaFX thread and returns its result */
	static <T> T call(Step<T> step) {
		Object[] result = new Object[1];
		try {
			if (javafx.application.Platform.isFxApplicationThread())
				return step.run();
			Probe.onFx(() -> {
				try {
					result[0] = step.run();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}
}
