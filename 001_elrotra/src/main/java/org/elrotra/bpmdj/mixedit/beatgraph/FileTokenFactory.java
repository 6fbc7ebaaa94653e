/*
 * Page store for file tokens: the constructor publishes itself as FileToken.manager, and onLoaded
 * creates both sorted indexes that the token setters notify.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.queue.NodeList;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.PageStore;

public class FileTokenFactory extends PageStore {

	public FileTokenFactory(CacheStore store) {
		super(store, Track::new);
		FileToken.manager = (NodeList) this;
	}

	/**
	 * Both stay null until onLoaded, so token setters must not run before it.
	 */
	public static FileTokenComparator comparator;
	public static FileTokenLineComparator lineComparator;

	@Override
	public void onLoaded() {
		comparator = (FileTokenComparator) createEntry(FileTokenComparator::new, this, 101);
		lineComparator = (FileTokenLineComparator) createEntry(FileTokenLineComparator::new, this, 102);
	}

}
