/*
 * Worker that claims queued entries from the secondary context's track index one at a time. For
 * each entry it decodes the source mp3 through its own decoder, writes the bpmdj file and
 * registers the result in the FlaggedItem registry. It then records success or failure on the
 * entry and reports it to the analyzer, which drops it from its page set. Index and registry work
 * is wrapped in releaseSharedLock and startTiming, and decoding runs outside that span.
 */
package org.elrotra.bpmdj.mixedit.process.analysis;

import java.io.File;
import java.io.IOException;

import org.elrotra.bpmdj.mixedit.analysis3.AudioFile;
import org.elrotra.bpmdj.mixedit.analysis3.GraphId;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.audio.Gadget;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.playback.TrackDecoder;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.lock.LockHelper;

class WorkerThread extends Thread {
	private final TrackDecoder lowLevelAnalyzer = new TrackDecoder();
	final Analyzer analyzer;

	WorkerThread(Analyzer analyzer) {
		this.analyzer = analyzer;
	}

	@Override
	public void run() {
		// At most 100 entries per run; it stops early once takeNext finds no queued entry.
		for (int i = 0; i < 100; i++){
			if (!processNext()){
				return;
			}
		}
	}

	private void applyResult(Track mixEdit, Track target, AudioFile audioFile) {
		LockHelper.releaseSharedLock();
		int tempo = audioFile.getTempoValue();
		target.refreshUpToDate();
		mixEdit.refreshUpToDate();
		GraphId header = audioFile.header;
		// The cue entry is located from the header's size and three time fields.
		BeatgraphTrack result = EditorContext.secondary.cueLocator.locate(new Gadget(header.fileSize, header.modified, header.created, header.accessed));
		FlaggedItem.registry.findOrCreate(target, result).setMarkedAt(tempo, audioFile.hasSampleRate());
		LockHelper.startTiming();
	}

	private void compileFile(Track source, Track target)
			throws IOException {
		// if we already have a bpmdj of the thing, we don't really want to
		// replace it entirely but we want to substitute the beatgraph in it
		File bpmdjFile = target.getFile();
		GraphId oldBpmdj = null;
		// An existing header is reused so the old file keeps its identity; if it can't be read,
		// the new file gets a reset header.
		if (bpmdjFile.exists()){
			try {
				oldBpmdj = AudioFile.readHeader(bpmdjFile, false);
			} catch (IOException e){}
		}
		lowLevelAnalyzer.open(source.getFile().getAbsolutePath());
		// Every frame is decoded before finish builds the result.
		while (lowLevelAnalyzer.decodeNextFrame())
			;
		AudioFile audioFile = lowLevelAnalyzer.finish();
		if (oldBpmdj != null){
			audioFile.header = oldBpmdj;
		} else {
			audioFile.reset();
		}
		audioFile.save(bpmdjFile);
		applyResult(source, target, audioFile);
	}

	private boolean processNext() {
		LockHelper.releaseSharedLock();
		Object o = EditorContext.secondary.trackIndex.takeNext();
		if (o == null){
			LockHelper.startTiming();
			return false;
		}
		MixEditNode mixEdit = (MixEditNode) o;
		mixEdit.getNumber();
		Track source = mixEdit.getTrack();
		// A source that is no longer up to date detaches the entry through finish(true) and does
		// no work.
		if (source.refreshUpToDate()) {
			Track target = EditorContext.secondary.nodeResolver.findOrCreateBpmdjOf(source);
			target.refresh();
			LockHelper.startTiming();
			// The exception is kept until after releaseSharedLock, so the entry is updated inside
			// that span; its message becomes the entry's name at -1.
			IOException ex = null;
			try {
				compileFile(source, target);
			} catch (IOException e) {
				ex = e;
			}
			LockHelper.releaseSharedLock();
			if (ex != null) {
				mixEdit.finish(false, ex.getLocalizedMessage());
			} else {
				// takeNext set the position to 255, so markDone detaches the entry.
				mixEdit.markDone();
			}
			analyzer.report(mixEdit);
			LockHelper.startTiming();
		} else {
			// the node doesn't exist anymore
			mixEdit.finish(true, null);
			analyzer.report(mixEdit);
			LockHelper.startTiming();
		}
		return true;
	}
}
