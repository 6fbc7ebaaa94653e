package org.elrotra.index;

import java.util.ArrayList;
import java.util.TreeSet;

import org.elrotra.cache.PageList;
import org.elrotra.cache.TagCursor;
import org.elrotra.cache.TagsRoot;
import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.Record;

/**
 * Keeps the tree nodes and their relation with the items
 */
public class TreeStore extends TagsRoot {

	public TreeNode root;
	private TagCursor store;

	public TreeStore(CacheStore c) {
		super(c);
	}

	@Override
	public void onLoaded() {
		super.onLoaded();

		store = new TagCursor(nodeType);
		int[] children = new int[0];

		store.children.setIds(children);
		root = (TreeNode) (store.seekExact());
		if (root == null) {
			root = TreeNode.create();
			root.setChildren(new PageList(children));
		}
		HashNodeType.empty = root;
	}

	/**
	 * Destroys the node and attaches each of its items to it again
	 * 
	 * @param item
	 *            the node
	 */
	public void loadRoot(TreeNode item) {
		super.destroy(item);
		for (Item i : (Iterable<Item>) item.items()) {
			i.removeNode(item);
		}
	}

	/**
	 * Finds the node for the given items, creating it when it does not exist
	 */
	public TreeNode resolve(boolean level, Item[] items) {
		// early exit we have no items
		if (items == null || items.length == 0) {
			if (level)
				return null;
			return this.root;
		}
		// construct the indices
		int[] indices = new int[items.length];
		int i = 0;
		for (Item item : items)
			indices[i++] = item.index;

		// do a full lookup
		store.key = level ? 1 : 0;
		store.children.setIds(indices);
		TreeNode n = (TreeNode) store.seekExact();
		if (n == null) {
			n = TreeNode.create();
			n.setLevelAndChildren(level ? 1 : 0, new PageList(indices));
			if (!level) {
				for (Item item : items) {
					item.addNode(n);
				}
			}
		}
		return n;
	}

	public TreeSet collect(ArrayList<ArrayList<Item>> any, ArrayList<ArrayList<Item>> all,
			ArrayList<ArrayList<Item>> none) {
		TreeSet result = new TreeSet();

		if (all.size() != 0) {
			// start from the cheapest group and keep what every other group shares
			ArrayList<Item> currentBest = null;
			int currentBestVal = Integer.MAX_VALUE;

			for (ArrayList<Item> atom : all) {
				int total = totalSize(atom);
				if (currentBest == null || total < currentBestVal) {
					currentBest = atom;
					currentBestVal = total;
				}
			}

			for (Item item : currentBest) {
				for (TreeNode items : item) {
					boolean each = true;
					for (ArrayList<Item> each2 : all) {
						if (each2 == currentBest)
							continue;
						if (!anyContains(each2, items)) {
							each = false;
							break;
						}
					}
					if (!each)
						continue;
					boolean anyOfIt = any == null || any.size() == 0;

					if (!anyOfIt) {
						for (ArrayList<Item> atom : any) {
							if (anyContains(atom, items)) {
								anyOfIt = true;
								break;
							}
						}
					}

					if (anyOfIt)
						result.add(items);
				}
			}
		} else if (any.size() != 0) {
			// the union of all the 'any' groups
			for (ArrayList<Item> atom : any) {
				for (Item item : atom) {
					for (TreeNode items : item) {
						result.add(items);
					}
				}
			}
		} else {
			// no filter: take the nodes with a zero refCount
			for (Record r : primaryIndex) {
				TreeNode items = (TreeNode) r;
				if (items.refCount() == 0) {
					result.add(items);
				}
			}
		}
		// remove everything matched by the 'none' groups
		if (none != null) {
			for (ArrayList<Item> atom : none) {
				for (Item item : atom) {
					for (TreeNode items : item) {
						result.remove(items);
					}
				}
			}
		}
		return result;
	}

	private boolean anyContains(ArrayList<Item> a, TreeNode i) {
		for (Item item : a) {
			if (item.containsNode(i)) {
				return true;
			}
		}
		return false;
	}

	private int totalSize(ArrayList<Item> a) {
		int total = 0;
		for (Item item : a) {
			total += item.size();
		}
		return total;
	}

	public static TreeNode unwrapEmpty(TreeNode item) {
		if (item == HashNodeType.empty)
			return null;
		return item;
	}

	public static TreeNode wrapEmpty(TreeNode item) {
		if (item == null)
			return HashNodeType.empty;
		return item;
	}

	@Override
	public void destroy(Record record) {
		loadRoot((TreeNode) record);
	}
}
