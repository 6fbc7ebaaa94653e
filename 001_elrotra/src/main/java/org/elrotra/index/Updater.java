package org.elrotra.index;

import org.elrotra.core.cache.HashPage;
import org.elrotra.cache.PageRecord;

public class Updater extends PageRecord {

	/**
	 * Resolves count, flags and page, creating missing left and right hash pages with the given
	 * checksum and 2^level nodes; level 3 gives 8.
	 */
	public void update(int level, int checksum) {
		TreeIndex treesync = new TreeIndex(cacheStore);
		setCount(treesync.lookupCount(count));
		setFlags(new TreeStore(cacheStore).lookupFlags(flags2));
		
		Context context = new Context(cacheStore);
		
		setPageNumber(context.resolvePage(pageNumber));
		if (getPageNumber() == 0) {
			HashPage left = (HashPage) cacheStore.createRecord(HashPage::new);
			left.setChecksum(checksum);
			left.setNodeCount(1 << level);
			setLeft(left);
		}
		if (getRight() == 0) {
			HashPage right = (HashPage) cacheStore.createRecord(HashPage::new);
			right.setChecksum(checksum);
			right.setNodeCount(1 << level);
			setRight(right);
		}
		HashPage left = getLeft();
		context.setBits(left);
		
		HashPage currentRoot = getRightNode();
		treesync.init(currentRoot, level);		
	}

}
