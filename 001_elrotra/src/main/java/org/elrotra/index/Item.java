/*
 * Tagged record that also holds the set of tree nodes it belongs to, loaded lazily from flags4.
 * applyPending runs once per object and builds the set only when flags4 is non-zero. ensureIndex
 * opens a new set when none exists and stores its index back through setFlags. The label, level
 * and version setters stamp the current time. toSnapshot and applyRecord copy fields to and from
 * ItemRecord, mapping level to size, total to offset and label to keys.
 */
package org.elrotra.index;

import org.elrotra.cache.TagNode;

import java.util.Iterator;

import org.elrotra.cache.ItemRecord;
import org.elrotra.cache.TaggedRecord;
import org.elrotra.cache2.RecordSet;

public class Item extends TaggedRecord implements Iterable<TreeNode> {
	boolean loaded;
	RecordSet index3;
	
	void applyPending() {
		if (loaded) {
			return;
		}
		if (flags4 == 0) {
			index3 = null;
		} else {
			index3 = RecordSet.create(TagNode.registry, flags4);
		}
		loaded = true;
	}

	void ensureIndex() {
		applyPending();
		if (index3 == null) {
			index3 = RecordSet.openIn(TagNode.registry, TaggedRecord.manager.owner, flags4);
			setFlags(index3.index);
		}
	}

	public void addNode(TreeNode tn) {
		ensureIndex();
		index3.add(tn.index);
	}

	/**
	 * On an item with no set, removal does nothing and creates no set.
	 */
	public void removeNode(TreeNode tn) {
		applyPending();
		if (index3 == null) {
			return;
		}
		index3.remove(tn.index);
	}

	@Override
	public Iterator<TreeNode> iterator() {
		applyPending();
		if (index3 != null) {
			return (Iterator) index3.iterator();
		} else {
			return new EmptyIterator(this);
		}
	}
	
	@Override
	public String toString() {
		return getLabel().toString();
	}
	
	public boolean containsNode(TreeNode tn) {
		applyPending();
		if (index3 == null) {
			return false;
		}
		
		return index3.lookup(tn.index) != 0;
	}

	public int size() {
		applyPending();
		if (index3 == null) {
			return 0;
		}
		return index3.getSize();
	}
	
	@Override
	public void setLabel(String el) {
		setLabelAndStampText(el, System.currentTimeMillis());
	}

	@Override
	public void setLevel(int level) {
		setLevelAt(level, System.currentTimeMillis());
	}

	public void setLevelAt(int level, long total) {
		setLevelAndTotal(level, total);
	}

	public void setVersionAndLabel(long currentTime, String label) {
		setVersionLabelTextAndStamp(currentTime, label, System.currentTimeMillis());
	}

	/**
	 * Mixes the stored fields into one int; Counter XORs the old and new results to report a
	 * change.
	 */
	public int hashCodeValue() {
		long version = getVersion();
		return hashLong(version)
				^ (int)(version>>>32) //
				^ getLabel().hashCode()
				^ hashLong(getStamp()) //
				^ getLevel()
				^ hashLong(getTotal());
	}

	/**
	 * Folds a long into an int by XORing its halves: 0x0000000100000002 gives 1 ^ 2 = 3.
	 */
	private int hashLong(long l) {
		return (int) ((l>>>32) ^ (l & 0xFFFFFFFFl));
	}

	public ItemRecord toSnapshot() {
		ItemRecord ir = new ItemRecord();
		ir.setSize(getLevel());
		ir.setOffset(getTotal());
		
		ir.setKeys(getLabel());
		ir.setStamp(getStamp());
		ir.setVersion(getVersion());
		return ir;
	}

	public void applyRecord(ItemRecord record) {
		setVersionLabelAndStamp(record.version, record.keys, record.stamp);
		setLevelAndTotal(record.size, record.offset);
	}

}
