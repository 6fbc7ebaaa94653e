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
import java.util.concurrent.TimeUnit;

import org.elrotra.bpmdj.mixedit.analysis.SongAnalyzer;
import org.elrotra.bpmdj.mixedit.audio.Mp3Support;
import org.elrotra.bpmdj.mixedit.audio.export.EncoderBase;
import org.elrotra.bpmdj.mixedit.beatgraph.Mp3Token;
import org.elrotra.bpmdj.mixedit.events.AnalysisResult;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line import (Main --cmd DIR): the program keeps its database in its working
 * directory, so every run is a JVM of its own started in a temporary work folder.
 */
class CommandLineImportTest {

	@Test
	void importedSongIsStoredAndFoundAgain(@TempDir Path dir) throws Exception {
		assumeTrue(new Mp3Support().available, "needs liblamejni on java.library.path");
		File music = dir.resolve("music").toFile();
		music.mkdirs();
		writeClicks(new File(music, "click.mp3"));
		File work = dir.resolve("work").toFile();
		work.mkdirs();

		// the import: the folder is scanned, analysed, stored, and the program exits when idle
		String first = run(work, Main.class, "--cmd", music.getPath());
		assertTrue(first.contains("Read the ID3 tags of"), first);
		assertTrue(first.contains("Analysed click.mp3"), first);
		assertTrue(new File(work, "flow/system").length() > 0, "nothing written to flow/system");

		// the same folder again: the song is in the database, so nothing is read or analysed
		String second = run(work, Main.class, "--cmd", music.getPath());
		assertFalse(second.contains("Read the ID3 tags"), second);
		assertFalse(second.contains("Analysed"), second);

		// reopened, the database holds the tags, the tempo and the features
		String[] stored = run(work, Show.class).trim().split("\n");
		String[] song = stored[stored.length - 1].split("\\|");
		assertEquals("Clicks", song[0]);
		assertEquals("Metronome", song[1]);
		assertEquals(120, Float.parseFloat(song[2]), 1);
		assertEquals("features", song[3]);
	}

	/** Prints title|artist|bpm|features of the stored click.mp3. */
	static class Show {
		public static void main(String[] args) {
			new AppState();
			Track mp3 = null, bpmdj = null;
			for (Track t : Track.all()) {
				if (t.toString().endsWith("click.mp3"))
					mp3 = t;
				if (t.toString().endsWith("click.mp3.bpmdj1"))
					bpmdj = t;
			}
			Mp3Token tags = SongAnalyzer.lookup(mp3);
			FlaggedItem item = EditorContext.primary.cueIndex.findFirst(bpmdj);
			AnalysisResult result = EditorContext.primary.cache.get(item.getPosition());
			boolean features = result != null && result.isValid() && result.getInts() != null;
			System.out.println(tags.getPath() + "|" + tags.getLabel() + "|" + item.getBpm() + "|"
					+ (features ? "features" : "none"));
			System.exit(0);
		}
	}

	private static String run(File work, Class<?> main, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", classPath(), main.getName()));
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
		for (ClassLoader l = CommandLineImportTest.class.getClassLoader(); l != null; l = l.getParent())
			if (l instanceof URLClassLoader)
				for (URL u : ((URLClassLoader) l).getURLs())
					cp.append(File.pathSeparator).append(new File(u.toURI()).getPath());
		return cp.toString();
	}

	/** 15 s of stereo clicks at 120 BPM, tagged "Clicks" by "Metronome". */
	private static void writeClicks(File mp3) throws Exception {
		EncoderBase encoder = new Mp3Support().createEncoder("Clicks", "Metronome");
		short[] pcm = new short[2 * 44100 * 15];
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
