package org.elrotra.bpmdj.mixedit.audio.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.Main;
import org.elrotra.bpmdj.mixedit.audio.Tone;
import org.elrotra.bpmdj.mixedit.changes.MixFixture;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.decode.Mp3Cache;
import org.elrotra.bpmdj.mixedit.decode.Mp3Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Export to MP3: the writer Exporter picks for a .mp3 path, and Main's refusal without LAME. */
class Mp3FileWriterTest {

	/**
	 * Two seconds of 440 Hz left, 1000 Hz right, written as Exporter writes (blocks of 128 * 1024
	 * values, the first 9956 values dropped), decode back to the tones and the written length.
	 */
	@Test
	void writesAnMp3ThatDecodesToTheTone(@TempDir Path dir) throws Exception {
		assumeTrue(AppContext.mp3Support.available, "needs liblamejni on java.library.path");
		Song song = new Song();
		song.name = "Tone";
		song.filePath = "Test";
		String path = dir.resolve("mix.mp3").toString();
		AudioFileWriter writer = AudioFileWriter.create(song, path);
		assertTrue(writer instanceof Mp3FileWriter);
		int lead = 9956, frames = 2 * 44100;
		short[] pcm = Tone.pcm(440, 1000, frames + lead / 2);
		writer.open(frames);
		for (int at = 0; at < pcm.length; at += 128 * 1024)
			writer.writeSamples(pcm, at == 0 ? lead : at, Math.min(at + 128 * 1024, pcm.length));
		writer.finish();
		writer.flush();
		writer.release();

		Mp3Stream stream = new Mp3Cache(dir.toFile()).createDecoder(path, 0, false, null);
		assertEquals(44100, stream.getSampleRate());
		// the frames, the encoder's delay (1105 samples), padding up to a frame and the Info frame
		int length = stream.getTotalSamples();
		assertTrue(length >= frames + 1105 && length <= frames + 4 * 1152, "length " + length);
		int at = stream.readSamples(20000, 16000);
		assertEquals(440, Tone.frequency(stream.pcmBuffer, at, 2, 16000), 3);
		assertEquals(1000, Tone.frequency(stream.pcmBuffer, at + 1, 2, 16000), 3);
		stream.close();
	}

	/** Without the native library, Main refuses an .mp3 target and still takes a .wav one. */
	@Test
	void mainRefusesMp3WithoutTheLibrary(@TempDir Path dir) throws Exception {
		String mp3 = export(dir, "mix.mp3");
		assertTrue(mp3.contains("File to which to export must be an audio file"), mp3);
		String wav = export(dir, "mix.wav");
		assertTrue(wav.contains("Session none.bpmdj does not exist"), wav);
	}

	/** Output of Main --export none.bpmdj TO, run in dir with no library on java.library.path */
	private static String export(Path dir, String to) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Djava.library.path=" + dir, "-Dbpmdj.port=0", "-cp", MixFixture.classPath(), Main.class.getName(),
				"--export", "none.bpmdj", to).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("run.log").toFile()).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return Files.readString(dir.resolve("run.log"));
	}
}
