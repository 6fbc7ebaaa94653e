/*
 * Opens a page's tree index, tree store and context from its stored fields. It creates a left
 * TreeNode when the page number is 0 and a right one when none is set, each with the checksum and
 * a node count of 1 << level, for example 8 at level 3. The left node becomes the context's bit
 * header, and the right node seeds the tree index.
 */
package org.elrotra.index;

import org.elrotra.cache.TreeNode;
import org.elrotra.cache.PageRecord;

public class Updater extends PageRecord {

	public void update(int level, int checksum) {
		TreeIndex treesync = new TreeIndex(store);
		setCount(treesync.open(count));
		setFlags(new TreeStore(store).open(flags2));
		
		Context context = new Context(store);
		
		setPageNumber(context.open(pageNumber));
		if (getPageNumber() == 0) {
			TreeNode left = (TreeNode) store.newRecord(TreeNode::new);
			left.setChecksum(checksum);
			left.setNodeCount(1 << level);
			setLeft(left);
		}
		if (getRight() == 0) {
			TreeNode right = (TreeNode) store.newRecord(TreeNode::new);
			right.setChecksum(checksum);
			right.setNodeCount(1 << level);
			setRight(right);
		}
		TreeNode left = getLeft();
		context.setBits(left);
		
		TreeNode currentRoot = getRightNode();
		treesync.init(currentRoot, level);		
	}

}
