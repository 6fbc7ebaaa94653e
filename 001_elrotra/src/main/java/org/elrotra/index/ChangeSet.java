/*
 * Keeps an item set split into a primary and a secondary side, with one timestamp per item in the
 * values array, primary stamps first. update and applyStamps each rebuild a TreeMap of NodeState
 * from the current sides and apply the changes while keeping the side counts pc and sc in step.
 * They then write sorted arrays back through the registry and setTags. computeHash folds item
 * versions and stamps into the checksum that Tracker reports.
 */
package org.elrotra.index;

import org.elrotra.cache.TaggedRecord;
import org.elrotra.cache.TagNode;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.elrotra.cache.ObjectTags;

public class ChangeSet extends ObjectTags {

	public void add(Item item, boolean deep) {
		TreeSet changes = new TreeSet();
		changes.add(item);
		update(changes, null, deep);
	}

	public void remove(Item item, boolean deep) {
		TreeSet changes = new TreeSet();
		changes.add(item);
		update(null, changes, deep);
	}
	
	/**
	 * Null or empty inputs on both sides return without touching tags. Removes run before adds, so
	 * an item in both sets ends on the primary side.
	 */
	public void update(TreeSet asAdds, TreeSet asRemoves, boolean deep) {
		if ((asAdds == null || asAdds.size() == 0) && (asRemoves == null || asRemoves.size() == 0)) {
			return;
		}
		TreeMap m = new TreeMap();
		int c = 0;
		int pc = 0;
		int sc = 0;
		// c walks values in the order the sides are read, primary then secondary, pairing each
		// item with its stored stamp.
		for (Item pi : (Iterable<Item>) primaryNode().items()) {
			m.put(pi, new NodeState(this, false, getValues()[c ++]));
			pc ++;
		}
		if (getSecondary() != null) {
			for (Item pi : (Iterable<Item>) getSecondary().items()) {
				m.put(pi, new NodeState(this, true, getValues()[c ++]));
				sc ++;
			}
		}
		
		long t = System.currentTimeMillis();
		
		if (asRemoves != null) {
			for (Iterator i = asRemoves.iterator(); i.hasNext(); ) {
				Item item = (Item) i.next();
				NodeState existing = (NodeState) m.get(item);
				if (existing == null) {
					existing = new NodeState(this, true, t);
					sc ++;
					m.put(item, existing);
				} else if (!existing.added) {
					pc --;
					sc ++;
					existing.added = true;
				}
				// Without deep, an existing entry keeps its old stamp; a new entry gets t either
				// way.
				if (deep) {
					existing.stamp = t;
				}
			}
		}
		if (asAdds != null) {
			for (Iterator i = asAdds.iterator(); i.hasNext(); ) {
				Item item = (Item) i.next();
				NodeState existing = (NodeState) m.get(item);
				if (existing == null) {
					existing = new NodeState(this, false, t);
					pc ++;
					m.put(item, existing);
				} else if (existing.added) {
					pc ++;
					sc --;
					existing.added = false;
				}
				if (deep) {
					existing.stamp = t;
				}
			}
		}
		
		Item[] primary = new Item[pc];
		Item[] secondary = new Item[sc];
		long[] ti = new long[pc + sc];
		int pci = 0;
		int sci = 0;
		// TreeMap order makes both arrays sorted; ti holds primary stamps at 0..pc-1 and secondary
		// stamps from pc on.
		for (Iterator i = m.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry e = (Map.Entry) i.next();
			Item key = (Item) e.getKey();
			NodeState value = (NodeState) e.getValue();
			if (value.added) {
				secondary[sci] = key;
				ti[pc + sci] = value.stamp;
				sci ++;
			} else {
				primary[pci] = key;
				ti[pci ++] = value.stamp;
			}
		}
		TreeNode tnp = TagNode.registry.resolve(false, primary);
		TreeNode tns = TagNode.registry.resolve(true, secondary);
		TreeNode.relink(primaryNode(), tnp);
		TreeNode.relink(getSecondary(), tns);

		setTags(tnp, tns, ti);
	}

	/**
	 * ti[i] belongs to primary[i] while i is below primary.length, and to secondary[i -
	 * primary.length] after that. A newer stamp moves the item to the side it was listed on, an
	 * equal stamp only pulls it to primary, and an older one is ignored.
	 */
	public void applyStamps(long[] primary, long[] secondary, long[] ti) {
		if (ti == null || ti.length == 0) {
			return;
		}
		TreeMap m = new TreeMap();
		int c = 0;
		int pc = 0;
		int sc = 0;
		for (Item pi : (Iterable<Item>) primaryNode().items()) {
			m.put(pi, new NodeState(this, false, getValues()[c ++]));
			pc ++;
		}

		if (getSecondary() != null) {
			for (Item pi : (Iterable<Item>) getSecondary().items()) {
				m.put(pi, new NodeState(this, true, getValues()[c ++]));
				sc ++;
			}
		}
		
		boolean dirty = false;
		int pl = primary == null ? 0 : primary.length;
		for (int i = 0; i < ti.length; i ++) {
			long stamp = ti[i];
			long id = i < pl ? primary[i] : secondary[i - pl];
			Item key = TaggedRecord.manager.find(id);
			NodeState existing = (NodeState) m.get(key);
			boolean isSecondary = !(i < pl);
			
			if (existing == null) {
				existing = new NodeState(this, isSecondary, stamp);
				if (isSecondary) {
					sc ++;
				} else {
					pc ++;
				}
				m.put(key, existing);
				dirty = true;
			} else if (existing.stamp < stamp) {
				if (isSecondary) {
					if (!existing.added) {
						pc --;
						sc ++;
						existing.added = true;
					}
				} else {
					if (existing.added) {
						pc ++;
						sc --;
						existing.added = false;
					}
				}
				dirty = true;
				existing.stamp = stamp;
			} else if (existing.stamp == stamp) {
				if (existing.added && !isSecondary) {
					// equal stamps: the primary entry wins
					existing.added = false;
					dirty = true;
					pc ++;
					sc --;
				}
			}
		}
		
		// Nothing newer arrived, so the stored tags stay as they are.
		if (dirty == false) {
			return;
		}
		
		Item[] pika = new Item[pc];
		Item[] secondaryArray = new Item[sc];
		long[] tia = new long[pc + sc];
		int pci = 0;
		int sci = 0;
		for (Iterator i = m.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry e = (Map.Entry) i.next();
			Item key = (Item) e.getKey();
			NodeState value = (NodeState) e.getValue();
			if (value.added) {
				secondaryArray[sci] = key;
				tia[pc + sci] = value.stamp;
				sci ++;
			} else {
				pika[pci] = key;
				tia[pci ++] = value.stamp;
			}
		}
		TreeNode tnp = TagNode.registry.resolve(false, pika);
		TreeNode tns = TagNode.registry.resolve(true, secondaryArray);
		TreeNode.relink(primaryNode(), tnp);
		TreeNode.relink(getSecondary(), tns);

		setTags(tnp, tns, tia);
	}

	public TreeNode primaryNode() {
		return TreeStore.wrapEmpty(getPrimary());
	}

	@Override
	public void setTags(TreeNode tnp, TreeNode tns, long[] ti) {
		// The registry root stands for an empty primary and is stored as null, as is an empty
		// stamp array.
		if (tnp == TagNode.registry.root) {
			tnp = null;
		}
		if (ti != null && ti.length == 0) {
			ti = null;
		}
		super.setTags(tnp, tns, ti);
	}
	
	@Override
	public void setPositionAndPrimary(int index, TreeNode node) {
		if (node == TagNode.registry.root) {
			node = null;
		}
		super.setPositionAndPrimary(index, node);
	}
	
	/**
	 * Returns 0 when no writer is set; otherwise it XORs the item versions of both sides with the
	 * stamps and folds the 64 bits to 32 by XORing the halves.
	 */
	public int computeHash() {
		if (manager.writer == null) {
			return 0;
		}
		long v = xorVersions(getPrimary()) ^ xorVersions(getSecondary()) ^ xorValues(getValues());
		return (int) (v & 0xFFFFFFFFL ^ v >>> 32);
	}
	
	private long xorValues(long[] values2) {
		if (values2 == null) {
			return 0;
		}
		// Seeding with the length keeps an array of zeros apart from an empty one: [0] gives 1 and
		// [] gives 0.
		long v = values2.length;
		for (long l : values2) {
			v = v ^ l;
		}
		return v;
	}

	private long xorVersions(TreeNode node) {
		if (node == null) {
			return 0;
		}
		long v = 0;
		for (Item item : (Iterable<Item>) node.items()) {
			v = v ^ item.getVersion();
		}
		return v;
	}

	/**
	 * Checks the primary side only, by identity, and returns false at once when the primary value
	 * is 0.
	 */
	public boolean contains(Item item) {
		if (getPrimaryValue() == 0) {
			return false;
		}
		for (Item i : (Iterable<Item>) getPrimary().items()) {
			if (i == item) {
				return true;
			}
		}
		return false;
	}

}
