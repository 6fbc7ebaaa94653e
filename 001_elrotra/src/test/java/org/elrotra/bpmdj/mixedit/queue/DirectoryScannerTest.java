package org.elrotra.bpmdj.mixedit.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.elrotra.bpmdj.mixedit.application.Main;
import org.elrotra.bpmdj.mixedit.audio.Mp3Support;
import org.elrotra.bpmdj.mixedit.audio.export.EncoderBase;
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
		writeTone(new File(music, "a.mp3"));
		writeTone(new File(music, "sub/B.MP3"));
		writeTone(new File(deeper, "c.mp3"));
		Files.write(new File(music, "sub/notes.txt").toPath(), "not audio".getBytes());
		Files.copy(new File(music, "a.mp3").toPath(), new File(deeper, "d.wav").toPath());
		Files.copy(new File(music, "a.mp3").toPath(), new File(music, "e.mp3.txt").toPath());
		File work = dir.resolve("work").toFile();
		work.mkdirs();

		String out = run(work, "--cmd", music.getPath());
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

	private static String run(File work, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-Dbpmdj.port=0",
				"-cp", classPath(), Main.class.getName()));
		command.addAll(List.of(args));
		File log = new File(work.getParentFile(), "run.log");
		ProcessBuilder pb = new ProcessBuilder(command).directory(work).redirectErrorStream(true)
				.redirectOutput(log);
		// without a display Main runs the command line mode
		pb.environment().remove("DISPLAY");
		Process p = pb.start();
		boolean exited = p.waitFor(60, TimeUnit.SECONDS);
		if (!exited)
			p.destroyForcibly().waitFor();
		String out = new String(Files.readAllBytes(log.toPath()));
		assertTrue(exited, "did not exit when idle:\n" + out);
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	/** The class path of this test, also when a launcher loads the classes in a loader of its own. */
	private static String classPath() throws Exception {
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		for (ClassLoader l = DirectoryScannerTest.class.getClassLoader(); l != null; l = l.getParent())
			if (l instanceof URLClassLoader)
				for (URL u : ((URLClassLoader) l).getURLs())
					cp.append(File.pathSeparator).append(new File(u.toURI()).getPath());
		return cp.toString();
	}

	/** 4 s of stereo clicks at 120 BPM. */
	private static void writeTone(File mp3) throws Exception {
		EncoderBase encoder = new Mp3Support().createEncoder("Tone", "Scanner");
		short[] pcm = new short[2 * 44100 * 4];
		for (int i = 0; i < pcm.length / 2; i++) {
			int inBeat = i % 22050;
			short v = inBeat < 441 ? (short) (20000 * Math.sin(2 * Math.PI * 1000 * inBeat / 44100.0)) : 0;
			pcm[2 * i] = v;
			pcm[2 * i + 1] = v;
		}
		byte[] buffer = new byte[171040];
		try (FileOutputStream out = new FileOutputStream(mp3)) {
			for (int at = 0; at < pcm.length; at += 4096)
				out.write(buffer, 0, encoder.encodeBuffer(pcm, at, Math.min(4096, pcm.length - at), buffer));
			out.write(buffer, 0, encoder.flushBytes(buffer));
			encoder.closeEncoder();
		}
	}
}
