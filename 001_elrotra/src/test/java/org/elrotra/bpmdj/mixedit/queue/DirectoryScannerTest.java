package org.elrotra.bpmdj.mixedit.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;

import org.elrotra.bpmdj.mixedit.application.CommandLineImportTest;
import org.elrotra.bpmdj.mixedit.application.Main;
import org.elrotra.bpmdj.mixedit.audio.Mp3Support;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Main --cmd DIR scans the folder tree (Main queues it recursively): the .mp3 files of every
 * level, in any case, are read and analysed; other files and folders are only counted.
 */
class DirectoryScannerTest {

	@Test
	void nestedMp3FilesAreFoundAndOtherFilesIgnored(@TempDir Path dir) throws Exception {
		assumeTrue(new Mp3Support().available, "needs liblamejni on java.library.path");
		File music = dir.resolve("music").toFile();
		File deeper = new File(music, "sub/deeper");
		deeper.mkdirs();
		CommandLineImportTest.writeClicks(new File(music, "a.mp3"), "Tone", 22050, 4);
		CommandLineImportTest.writeClicks(new File(music, "sub/B.MP3"), "Tone", 22050, 4);
		CommandLineImportTest.writeClicks(new File(deeper, "c.mp3"), "Tone", 22050, 4);
		Files.write(new File(music, "sub/notes.txt").toPath(), "not audio".getBytes());
		Files.copy(new File(music, "a.mp3").toPath(), new File(deeper, "d.wav").toPath());
		Files.copy(new File(music, "a.mp3").toPath(), new File(music, "e.mp3.txt").toPath());
		File work = dir.resolve("work").toFile();
		work.mkdirs();

		String out = CommandLineImportTest.run(work, Main.class, "--cmd", music.getPath());
		String root = music.getCanonicalPath();
		assertTrue(out.contains("\nScanning folder " + root + "\n"), out);
		// music: a.mp3, sub, e.mp3.txt; sub: B.MP3, deeper, notes.txt; deeper: c.mp3, d.wav
		assertTrue(out.contains("\nFolder scan done: 8 files\n"), out);
		TreeSet<String> read = new TreeSet<>();
		for (String line : out.split("\n"))
			if (line.startsWith("Read the ID3 tags of "))
				read.add(line.substring("Read the ID3 tags of ".length()));
		assertEquals(new TreeSet<>(List.of(root + "/a.mp3", root + "/sub/B.MP3", root + "/sub/deeper/c.mp3")), read, out);
		assertTrue(new File(deeper, "c.mp3.bpmdj1").length() > 0, out);
		assertTrue(new File(music, "sub/B.MP3.bpmdj1").length() > 0, out);
	}
}
