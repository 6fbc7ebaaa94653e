package org.elrotra.btree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.elrotra.b.a.AvlTree;
import org.elrotra.b.a.TreeNode;

/**
 * The sorted entries of one BTreeNode, ordered by the tree's compareKeys. A KeyComparator gives the
 * sign of (entry - key).
 */
final class EntryList implements Iterable<Track> {
	private final BTree tree;
	private final Entries entries = new Entries();

	private final class Entries extends AvlTree {
		@Override
		public int compare(TreeNode e1, TreeNode e2) {
			return tree.compareKeys((Track) e1, (Track) e2);
		}

		TreeNode top() {
			return root;
		}
	}

	EntryList(BTree tree) {
		this.tree = tree;
	}

	void clear() {
		entries.clear();
	}

	int size() {
		return entries.size();
	}

	boolean add(Track t) {
		return entries.add(t);
	}

	void addAll(EntryList other) {
		// collected first: adding a track relinks it, which would break the walk over other
		for (Track t : new ArrayList<>(other.asList()))
			add(t);
	}

	void setAll(List<Track> list) {
		clear();
		for (Track t : list)
			add(t);
	}

	void remove(Track t) {
		entries.remove(t);
	}

	boolean contains(Track t) {
		return entries.find(t) != null;
	}

	Track first() {
		return (Track) entries.first();
	}

	Track last() {
		return (Track) entries.last();
	}

	Track head() {
		return first();
	}

	Track tail() {
		return last();
	}

	/** the greatest entry less than or equal to t. */
	Track find(Track t) {
		return bound(t, true, true);
	}

	/** the greatest entry less than t. */
	Track lower(Track t) {
		return bound(t, true, false);
	}

	/** the smallest entry greater than t. */
	Track higher(Track t) {
		return bound(t, false, false);
	}

	private Track bound(Track t, boolean below, boolean orEqual) {
		Track result = null;
		TreeNode e = root();
		while (e != null) {
			int cmp = tree.compareKeys((Track) e, t);
			if (cmp == 0 && orEqual)
				return (Track) e;
			if (below ? cmp < 0 : cmp > 0) {
				result = (Track) e;
				e = below ? e.right : e.left;
			} else {
				e = below ? e.left : e.right;
			}
		}
		return result;
	}

	/** the first entry at or above the key. */
	Track atLeast(KeyComparator key) {
		Track result = null;
		TreeNode e = root();
		while (e != null) {
			if (key.compareKey(e) >= 0) {
				result = (Track) e;
				e = e.left;
			} else {
				e = e.right;
			}
		}
		return result;
	}

	/** the last entry at or below the key. */
	Track atMost(KeyComparator key) {
		Track result = null;
		TreeNode e = root();
		while (e != null) {
			if (key.compareKey(e) <= 0) {
				result = (Track) e;
				e = e.right;
			} else {
				e = e.left;
			}
		}
		return result;
	}

	/** the first entry matching the key, or else the first one above it. */
	Track exact(KeyComparator key) {
		return atLeast(key);
	}

	/** as exact, and leaves the comparison of the entry found with the key in probe. */
	Track match(KeyComparator key, Probe probe) {
		Track t = atLeast(key);
		if (t != null)
			probe.result = Integer.signum(key.compareKey(t));
		return t;
	}

	static Track predecessor(Track t) {
		return (Track) t.previous();
	}

	static Track successor(Track t) {
		return (Track) t.next();
	}

	private TreeNode root() {
		return entries.top();
	}

	private List<Track> asList() {
		ArrayList<Track> list = new ArrayList<>(size());
		for (Track t = first(); t != null; t = successor(t))
			list.add(t);
		return list;
	}

	@Override
	public Iterator<Track> iterator() {
		return new Iterator<Track>() {
			private Track next = first();

			@Override
			public boolean hasNext() {
				return next != null;
			}

			@Override
			public Track next() {
				Track t = next;
				next = successor(t);
				return t;
			}
		};
	}
}
