/*
 * Token manager adding a static find-or-create lookup from a track to its Mp3Token: it seeks the
 * shared manager's helper and, when nothing matches, obtains a new token bound to the track.
 */
package org.elrotra.bpmdj.mixedit.analysis;

import org.elrotra.bpmdj.mixedit.beatgraph.Mp3Token;
import org.elrotra.bpmdj.mixedit.beatgraph.Mp3TokenManager;
import org.elrotra.bpmdj.mixedit.beatgraph.TokenKeyComparator2;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.cache2.CacheStore;
import org.elrotra.lock.LockHelper;

public class SongAnalyzer extends Mp3TokenManager {

	public SongAnalyzer(CacheStore cache) {
		super(cache);
	}

	public static Mp3Token lookup(Track track) {
		LockHelper.releaseSharedLock();
		Mp3Token token;
		// The helper's key is shared by all callers, so setting it and seeking stay under one
		// lock.
		synchronized (Mp3Token.manager.analyzerHelper) {
			Mp3Token.manager.analyzerHelper.key.setValue(track);
			token = (Mp3Token) Mp3Token.manager.analyzerHelper.seekExact();
		}
		if (token == null){
			// not known yet: hand out a fresh token for this track
			token = Mp3Token.obtain();
			token.setTrack(track);
		}
		LockHelper.startTiming();

		return token;
	}

	TokenKeyComparator2 analyzerHelper;

	@Override
	public void onLoaded() {
		super.onLoaded();
		analyzerHelper = new TokenKeyComparator2(comparator);
	}
}
