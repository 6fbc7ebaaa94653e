package org.elrotra.bpmdj.mixedit.changes;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.beatgraph.MixSongManager;
import org.elrotra.bpmdj.mixedit.beatgraph.MixSongPivotComparator;
import org.elrotra.cache2.CacheStore;

public class EntryQuery extends MixSongManager {

	/**
	 * Creates a new entry query
	 * @param cache 
	 */
	public EntryQuery(CacheStore cache) {
		super(cache);
	}

	/**
	 * Returns all entries belonging to the given song
	 * @param mix the song
	 * @return the entries of the song
	 */
	public ArrayList findEntries(Song mix) {
		// Entries are sorted with this song's index as the pivot; the loop stops at the first
		// entry whose tempo index differs, so only the contiguous run for this song is returned.
		MixSongPivotComparator oc = new MixSongPivotComparator(sorter);
		oc.pivot.setIndex(mix.index);
		oc.pivotOrder = 0;
		oc.seekFirst();
		ArrayList result = new ArrayList();
		MixEntry cMode;
		while( (cMode = (MixEntry)oc.advance()) != null) {
			if( cMode.getTempo() != mix.index ){
				break;
			}
			result.add(cMode);
		}
		return result;
	}

}
