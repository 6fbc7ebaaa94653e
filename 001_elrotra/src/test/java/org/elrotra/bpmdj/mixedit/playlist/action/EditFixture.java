package org.elrotra.bpmdj.mixedit.playlist.action;

import java.io.File;
import java.util.Arrays;

import org.elrotra.bpmdj.mixedit.changes.MixFixture;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.Main;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.application.Services;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryRegistry;
import org.elrotra.bpmdj.mixedit.playback2.Boundary;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.render.Column;
import org.elrotra.bpmdj.mixedit.state.EntryHandle;
import org.elrotra.lock.LockHelper;

/**
 * Run in a work folder by {@code MixFixture.run}: starts the program as Main does, imports and
 * analyses the songs of the given folder, and puts them in a new mix with the song picker's
 * append (as MixFixture does). Its main then runs every edit action of the mix editor, undoes and
 * redoes it through the mix's undo stack as the main window does, and prints one line per action:
 * "name changed undone redone" (the mix differs after the action; undo brought back the mix of
 * before; redo the mix of after), then "cue" and whether a cue changes the last clip's frames and
 * deleting it gives them back.
 */
public class EditFixture {

	/** The analysed songs of the folder, appended to a new mix in the mix editor */
	public static MixController openMix(File music) throws Exception {
		MixFixture.start();
		Services.sessionQueue.enqueue(music.getCanonicalPath(), true);
		File[] songs = music.getCanonicalFile().listFiles((d, n) -> n.endsWith(".mp3"));
		Arrays.sort(songs);
		PaletteProvider.palette.setTheme(Column.GREY, 0.0F);
		AppContext.mixController = new MixController();
		AppContext.mixController.setSession(Song.createNew());
		for (File song : songs)
			AppendPrependAction.appendOrPrepend(true, EntryRegistry.getOrCreateGroup(MixFixture.groupOf(song)));
		return AppContext.mixController;
	}

	/** What the mix plays: every clip and crossfade, the mix tempo settings and its length */
	static String layout(MixController mix) {
		StringBuilder b = new StringBuilder();
		for (Segment s = mix.first; s != null; s = s.next()) {
			if (s instanceof Clip) {
				Clip c = (Clip) s;
				b.append(c.getTitle()).append(' ').append(c.getLength()).append(' ').append(c.buffer.gain)
						.append(Arrays.toString(c.buffer.bands));
			}
			b.append(' ').append(s.offset).append(':').append(s.beats).append(" | ");
		}
		return b.append(mix.lengthUnits).append(' ').append(mix.tempo).append(' ').append(mix.usesTempo)
				.append(' ').append(mix.getStretch()).toString();
	}

	private static MixController mix;

	/** Runs the action, then undo and redo as the main window does */
	static void check(String name, Runnable action) {
		String before = layout(mix);
		action.run();
		String after = layout(mix);
		boolean undone = mix.undoAction(mix.getUndoAction()) && layout(mix).equals(before);
		boolean redone = mix.redoAction(mix.getRedoAction()) && layout(mix).equals(after);
		System.out.println(name + " " + !after.equals(before) + " " + undone + " " + redone);
	}

	public static void main(String[] args) throws Exception {
		mix = openMix(new File(args[0]));
		EntryGroup first = mix.first.getSource();
		System.out.println("songs " + mix.getSegmentCount());
		check("insert", () -> new InsertSongAction(first, mix.getTransition(1)).run());
		check("delete", () -> new DeleteSongAction(mix.getTrack(2)).run());
		check("drop", () -> DragDropAction.beginDrop(mix.first, null, 1, false));
		check("swap", () -> {
			// no control of the editor starts it: the two clips trade their settings
			Clip left = mix.getTrack(0), right = left.getNextClip();
			SwapNeighboursAction swap = new SwapNeighboursAction(left.next, "swap");
			swap.beginRecording();
			LockHelper.releaseSharedLock();
			EntryHandle l = EditAction.entryWrapper(left);
			EditAction.entryWrapper(right).apply(left);
			l.apply(right);
			mix.refresh();
			LockHelper.startTiming();
			swap.endRecording();
		});
		check("replace", () -> new ReplaceSongAction(mix.getTrack(2), first).run());
		check("stretch", () -> StretchTempoAction.stretch(mix.first, 0.5, "halve"));
		check("eq", () -> new MatchEqAction().run());
		check("cleareq", () -> new ClearEqAction().run());
		check("toggle", () -> mix.setTempoAction(false, 125f));

		// a cue with a tempo behind it gives the last clip other frames; deleting it gives them back
		Clip last = mix.last;
		long plain = last.frames;
		Boundary cue = new Boundary(last, last.startOffset + 3 * last.getLength());
		cue.setTime(7.0);
		LockHelper.releaseSharedLock();
		mix.addCue(cue);
		LockHelper.startTiming();
		long cued = last.frames;
		mix.deleteCue(cue);
		System.out.println("cue " + (cued != plain) + " " + (last.frames == plain));

		LockHelper.releaseSharedLock();
		LockHelper.requestExclusive();
		LockHelper.startTiming();
		System.exit(0);
	}
}
