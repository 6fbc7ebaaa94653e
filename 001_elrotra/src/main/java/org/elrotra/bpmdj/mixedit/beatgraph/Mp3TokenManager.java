/*
 * Creates Mp3Token records for its cache store and registers itself as their static manager.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.PageStore;
import org.elrotra.bpmdj.mixedit.analysis.SongAnalyzer;

public class Mp3TokenManager extends PageStore {
	public static TokenComparator2 comparator;
	public Mp3TokenManager(CacheStore store) {
		super(store, Mp3Token::new);
		Mp3Token.manager = (SongAnalyzer) this;
	}
	@Override
	public void onLoaded() {
		// Mp3Token setters rely on this comparator, which is assigned only here.
		comparator = (TokenComparator2) createEntry(TokenComparator2::new, this, 101);
	}
}
