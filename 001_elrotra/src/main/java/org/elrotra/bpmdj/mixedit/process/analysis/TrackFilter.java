package org.elrotra.bpmdj.mixedit.process.analysis;

import org.elrotra.bpmdj.mixedit.queue.FileNode;

/**
 * Counts the mixedits whose track lies below a given node
 */
class TrackFilter {
	int sourceIndex;
	int addedCount;
	int removedCount;
	private String prefix;

    TrackFilter(FileNode filter) {
		sourceIndex = filter.index;
		prefix = filter.toString();
	}
	
	/**
	 * Prefix match on the parent's string form, so a track at any depth below the filter node
	 * matches.
	 */
	boolean matches(MixEditNode node){
		return node.getTrack().getDirectory().startsWith(prefix);
	}
}
