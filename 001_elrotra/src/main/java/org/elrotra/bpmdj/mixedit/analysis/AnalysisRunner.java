/*
 * Looks up the existing Mp3Token for a track by setting a reusable key and seeking an exact match
 * under Mp3TokenManager.comparator, with LockTiming's timed acquire and release around each
 * lookup.
 */
package org.elrotra.bpmdj.mixedit.analysis;

import org.elrotra.bpmdj.mixedit.beatgraph.Mp3Token;
import org.elrotra.bpmdj.mixedit.beatgraph.Mp3TokenManager;
import org.elrotra.bpmdj.mixedit.beatgraph.TokenKeyComparator2;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.lock.LockTiming;

public class AnalysisRunner{
	TokenKeyComparator2 worker;

	final SongAnalyzer owner;
	public AnalysisRunner(SongAnalyzer owner){
		super();
		this.owner = owner;
		worker = new TokenKeyComparator2(Mp3TokenManager.comparator);
	}

	/**
	 * Returns the matching token, or null when none matches; unlike
	 * SongAnalyzer.lookup it never creates one.
	 */
	public Mp3Token analyze(Track file) {
		LockTiming.acquireTimed();
		// The worker's key is overwritten on every call, so the seek matches this track only.
		worker.key.setValue(file);
		Mp3Token token = (Mp3Token) worker.seekExact();
		LockTiming.releaseTimed();
		return token;

	}
}
