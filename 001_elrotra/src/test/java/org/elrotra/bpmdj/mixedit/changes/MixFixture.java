package org.elrotra.bpmdj.mixedit.changes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.AppState;
import org.elrotra.bpmdj.mixedit.application.DatabaseVersion;
import org.elrotra.bpmdj.mixedit.application.Main;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.application.Services;
import org.elrotra.bpmdj.mixedit.audio.Mp3Support;
import org.elrotra.bpmdj.mixedit.audio.export.EncoderBase;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryRegistry;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.playlist.action.AppendPrependAction;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.bpmdj.mixedit.render.Column;
import org.elrotra.lock.LockHelper;

/**
 * A work folder with analysed songs and a saved mix, made the way the program makes them: its
 * main runs as a separate process in the folder (the program keeps its database and mixes in the
 * folder it starts from). It starts the program as Main does, imports the songs, appends them to a
 * new mix with the song picker's action, saves the mix and loads it back into a second song, then
 * prints what the tests check, one "key value" a line.
 */
public class MixFixture {

	/** Click tracks (a short tone at every beat) of the given tempos, 40 seconds each */
	public static void writeSongs(File music, int... bpms) throws IOException {
		music.mkdirs();
		for (int bpm : bpms) {
			EncoderBase encoder = new Mp3Support().createEncoder("Click " + bpm, "Fixture");
			short[] pcm = new short[2 * 40 * 44100];
			int beat = 44100 * 60 / bpm;
			for (int frame = 0; frame < pcm.length / 2; frame++) {
				int t = frame % beat;
				double v = t < 2000 ? 16000 * Math.sin(2 * Math.PI * 1000 * t / 44100.0) * (1 - t / 2000.0) : 0;
				pcm[2 * frame] = pcm[2 * frame + 1] = (short) v;
			}
			byte[] buffer = new byte[171040];
			try (FileOutputStream out = new FileOutputStream(new File(music, bpm + ".mp3"))) {
				for (int at = 0; at < pcm.length; at += 4096)
					out.write(buffer, 0, encoder.encodeBuffer(pcm, at, Math.min(4096, pcm.length - at), buffer));
				out.write(buffer, 0, encoder.flushBytes(buffer));
				encoder.closeEncoder();
			}
		}
	}

	/** Runs main in the folder; its output lines, or an exception when it failed */
	public static List<String> run(File folder, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-Djava.library.path=" + System.getProperty("java.library.path"), "-Dbpmdj.port=0",
				"-cp", classPath()));
		command.addAll(List.of(args));
		File log = new File(folder, "run.log");
		Process p = new ProcessBuilder(command).directory(folder).redirectErrorStream(true)
				.redirectOutput(log).start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		if (!ended)
			p.destroyForcibly().waitFor();
		List<String> lines = java.nio.file.Files.readAllLines(log.toPath());
		if (!ended || p.exitValue() != 0)
			throw new AssertionError((ended ? "exit " + p.exitValue() : "timed out") + ": " + lines);
		return lines;
	}

	/** The test's class path, also when a launcher loads the classes in a loader of its own */
	public static String classPath() throws Exception {
		StringBuilder path = new StringBuilder(System.getProperty("java.class.path"));
		for (ClassLoader l = MixFixture.class.getClassLoader(); l != null; l = l.getParent())
			if (l instanceof URLClassLoader)
				for (URL url : ((URLClassLoader) l).getURLs())
					path.append(File.pathSeparator).append(new File(url.toURI()).getPath());
		return path.toString();
	}

	/** The value printed after key, null if there is none */
	public static String value(List<String> lines, String key) {
		for (String line : lines)
			if (line.startsWith(key + " "))
				return line.substring(key.length() + 1);
		return null;
	}

	/** The group (beatgraph) of a song once it is analysed, waiting up to 30 s; -1 if it has none by then */
	public static int groupOf(File mp3) throws InterruptedException {
		long until = System.currentTimeMillis() + 30000;
		while (true) {
			EditorContext ctx = EditorContext.primary;
			Track song = ctx.nodeResolver.resolveFile(mp3);
			LockHelper.releaseSharedLock();
			Track bpmdj = song == null ? null : ctx.nodeResolver.findBpmdjOf(song);
			FlaggedItem item = bpmdj == null ? null : ctx.cueIndex.findFirst(bpmdj);
			LockHelper.startTiming();
			if (item != null)
				return item.getPosition();
			if (System.currentTimeMillis() >= until)
				return -1;
			Thread.sleep(200);
		}
	}

	/** Frames of the mix from unit a up to unit b, as the exporter counts them */
	static long frames(MixController mix, int fromUnit, int toUnit) {
		long frames = 0;
		for (int tick = fromUnit * 16; tick < toUnit * 16; tick++)
			frames += mix.getFrameAt(tick);
		return frames;
	}

	/** Starts the program in the work folder as Main does: lock, version, AppState */
	public static void start() {
		Main.initDiagnostics();
		if (!Main.tryLockDatabase())
			throw new IllegalStateException("locked");
		DatabaseVersion version = new DatabaseVersion();
		version.setVersion(49102);
		version.prepare();
		new AppState();
	}

	public static void main(String[] args) throws Exception {
		File music = new File(args[0]).getCanonicalFile();
		start();
		Services.sessionQueue.enqueue(music.getPath(), true);

		File[] songs = music.listFiles((d, n) -> n.endsWith(".mp3"));
		java.util.Arrays.sort(songs);
		int[] groups = new int[songs.length];
		for (int i = 0; i < songs.length; i++) {
			groups[i] = groupOf(songs[i]);
			System.out.println("group " + groups[i]);
		}

		// the mix editor as AppState.startPlayback sets it up, with a new mix
		PaletteProvider.palette.setTheme(Column.GREY, 0.0F);
		AppContext.mixController = new MixController();
		MixController mix = AppContext.mixController;
		Song song = Song.createNew();
		mix.setSession(song);
		for (int group : groups)
			AppendPrependAction.appendOrPrepend(true, EntryRegistry.getOrCreateGroup(group));
		// a second argument: every band of every clip's equalizer at that many dB, pushed to the mix
		// as the EQ pane does
		for (Segment s = mix.first; s != null && args.length > 1; s = s.next())
			if (s instanceof Clip) {
				java.util.Arrays.fill(((Clip) s).buffer.bands, Float.parseFloat(args[1]));
				((Clip) s).pushSamples();
			}
		mix.setSessionText("Fixture mix", "Fixture DJ");
		song.resave();
		System.out.println("session " + song.getFile());
		System.out.println("entries " + MixEntry.registry.findEntries(song).size());
		System.out.println("transitions " + (song.iterator().hasNext() ? countTransitions(song) : 0));
		System.out.println("units " + mix.lengthUnits);
		System.out.println("frames " + frames(mix, 0, mix.lengthUnits));
		System.out.println("range " + frames(mix, 1, 3));

		// loaded back from the file into a second song, and opened in a second editor
		Song loaded = Song.getCurrent();
		loaded.load(song.getTitle());
		System.out.println("loaded " + loaded.getName() + " / " + loaded.getFilePath());
		System.out.println("equal " + SongComparator.equalSongs(song, loaded) + " " + SongComparator.equalSongs(loaded, song));
		System.out.println("differences " + SongComparator.diffSongs(song, loaded));
		MixController reopened = new MixController();
		reopened.setSession(loaded);
		System.out.println("reopened " + (reopened.session == loaded) + " " + reopened.lengthUnits + " "
				+ frames(reopened, 0, reopened.lengthUnits));
		StringBuilder layout = new StringBuilder();
		for (Segment s = reopened.first; s != null; s = s.next())
			layout.append(s.offset).append(':').append(s.beats).append(' ');
		System.out.println("layout " + layout.toString().trim());

		// as Main leaves the program: the database is written out
		LockHelper.releaseSharedLock();
		LockHelper.requestExclusive();
		LockHelper.startTiming();
		System.exit(0);
	}

	private static int countTransitions(Song song) {
		int count = 0;
		for (Object e : song)
			if (((MixEntry) e).getFade() != null)
				count++;
		return count;
	}
}
