package org.elrotra.bpmdj.mixedit.analysis4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.application.Services;
import org.elrotra.bpmdj.mixedit.audio.Mp3Support;
import org.elrotra.bpmdj.mixedit.changes.MixFixture;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryRegistry;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.playlist.action.AppendPrependAction;
import org.elrotra.bpmdj.mixedit.render.Column;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two click tracks (120 and 100 BPM) are imported, so the beat analyzer finds their tempo, and
 * appended to a new mix: the crossfade between them is placed by the TransitionPlanner, on a bar
 * of the first song and a beat of the second.
 */
class TransitionPlannerTest {

	@Test
	void twoClickTracksAreLinedUpBeatOnBeat(@TempDir Path dir) throws Exception {
		assumeTrue(new Mp3Support().available, "needs liblamejni on java.library.path");
		File folder = dir.toFile();
		MixFixture.writeSongs(new File(folder, "music"), 100, 120);
		List<String> out = MixFixture.run(folder, Placed.class.getName(), "music");

		// a clip is one bar: four beats of its song's tempo (120 BPM: 88200 frames, 100: 105840)
		int left = Integer.parseInt(MixFixture.value(out, "left"));
		int right = Integer.parseInt(MixFixture.value(out, "right"));
		assertEquals(88200, left, 50, out.toString());
		assertEquals(105840, right, 50, out.toString());
		// the planner's period of both songs sets the fade length (in bars)
		assertEquals("8.0", MixFixture.value(out, "ratio"), out.toString());
		// the fade starts on a bar in the last quarter of the first song (40 s, 20 bars)...
		int start = Integer.parseInt(MixFixture.value(out, "start"));
		assertEquals(0, start % left, out.toString());
		assertTrue(start >= 15 * left && start < 20 * left, out.toString());
		// ...where the second song is on a beat (within 1/16 beat, 37 ms; the planner works on the
		// signature's 256-frame steps)
		int beat = right / 4;
		int cue = Integer.parseInt(MixFixture.value(out, "cue"));
		int phase = Math.floorMod(cue, beat);
		assertTrue(Math.min(phase, beat - phase) < beat / 16, out.toString());
	}

	/** Imports the folder, appends its songs to a new mix and prints the crossfade's placement. */
	public static class Placed {
		public static void main(String[] args) throws Exception {
			File music = new File(args[0]).getCanonicalFile();
			MixFixture.start();
			Services.sessionQueue.enqueue(music.getPath(), true);
			PaletteProvider.palette.setTheme(Column.GREY, 0.0F);
			AppContext.mixController = new MixController();
			MixController mix = AppContext.mixController;
			mix.setSession(Song.createNew());
			// 120.mp3 first, then 100.mp3
			for (String name : new String[] { "120.mp3", "100.mp3" })
				AppendPrependAction.appendOrPrepend(true, EntryRegistry.getOrCreateGroup(MixFixture.groupOf(new File(music, name))));
			for (Segment s = mix.first; s != null; s = s.next())
				if (s instanceof Crossfade) {
					Crossfade fade = (Crossfade) s;
					System.out.println("left " + fade.leftSide.getLength());
					System.out.println("right " + fade.rightSide.getLength());
					System.out.println("ratio " + fade.getRatio());
					System.out.println("start " + fade.track.getType());
					System.out.println("cue " + fade.track.getFromCue());
				}
			System.exit(0);
		}
	}
}
