/*
 * Stores Items keyed by a 64-bit version and acts as the Hasher for a HashTree walker. onLoaded
 * creates the tree cursor used by find and scheduleFlush. init sets up the walker, the bits per
 * packed element and the range buffer that scan fills. childrenOf lists the items whose versions
 * share a leading bit prefix, and merge reconciles an on-disk Item with an in-memory ItemRecord.
 */
package org.elrotra.index;

import java.util.ArrayList;
import java.util.Random;

import org.elrotra.cache.ItemRecord;
import org.elrotra.cache.PageTimeCursor;
import org.elrotra.cache.TreeNode;
import org.elrotra.cache.StorageRoot;
import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.Record;
import org.elrotra.engine.core.CacheException;

public class TreeIndex extends StorageRoot implements Hasher {

	public static final Random random = new Random();
	
	PageTimeCursor tree;
	public HashTree walker;
	private int bits;
	PackedIntArray range;
	
	public TreeIndex(CacheStore cache) {
		super(cache);
	}
	
	@Override
	public void onLoaded() {
		super.onLoaded();
		tree = new PageTimeCursor(StorageRoot.timeType);
	}
	
	/**
	 * When no item has this version, the current Item comes back with only its version set.
	 */
	public Item find(long time) {
		tree.time = time;
		Item item = (Item) tree.seekExact();
		if(item != null)
			return item;
		
		item = Item.getCurrent();
		item.setVersion(time);
		
		return item;
	}
	
	public Item scheduleFlush() {
		long time;
		Item item = Item.getCurrent();
		
		// pick a random non-zero key that is not in use yet
		while(true) {
			time = TreeIndex.random.nextLong();
			if(time == 0)
				continue;
			tree.time  = time;
			if (tree.seekExact() == null) break;
		}
		
		item.setVersion(time);
		item.setLabel("");
		return item;
	}
	
	/**
	 * Only an item whose size is 0 may be removed; otherwise a CacheException carries its label
	 * text.
	 */
	public void delete(Item item) {
		if(item.size()  != 0)
			throw new CacheException(CacheException.PREFIX_TA1,item.getLabel().toString());
		super.destroy(item);
	}
	
	public int sizeOf(Item item) { // get location is equivalent to a hash function.
		return item.hashCodeValue();
	}
	
	public void scan(Item root, int depth, int step) {
		range.setPacked(root.getVersion(), bits);
		walker.update(range, depth, step);
	}
	
	/**
	 * A null record changes nothing, and a null onDisk applies the record to the current Item.
	 * Otherwise two pairs are settled separately. A higher stamp replaces label and stamp, and on
	 * equal stamps the keys replace a label that compares lower. A higher total replaces level and
	 * total, and on equal totals the smaller size wins.
	 */
	public static void merge(Item onDisk, ItemRecord onMap) {
		if(onMap == null) {
			return;
		}

		if(onDisk == null) {
			Item.getCurrent().applyRecord(onMap);
			return;
		}
		
		if( 	onDisk.getVersion() == onMap.version && 
				onDisk.getStamp() == onMap.stamp &&
				onDisk.getTotal() == onMap.offset &&
				onDisk.getLabel().equalsValue(onMap.keys) &&
				onDisk.getLevel() == onMap.size) {
			return;
		}
		
		if(onDisk.getStamp() < onMap.stamp) {
			onDisk.setLabelAndStamp(onMap.keys, onMap.stamp);
		} else if (onDisk.getStamp() == onMap.stamp) {
			if(onDisk.getLabel().compareBytes(onMap.keys) < 0) {
				onDisk.setLabelAndStamp(onMap.keys, onMap.stamp);
			}
		}
		
		if(onDisk.getTotal() < onMap.offset) {
			onDisk.setLevelAndTotal(onMap.size, onMap.offset);
		} else if (onDisk.getTotal() == onMap.offset) {
			if(onMap.size < onDisk.getLevel()) {
				onDisk.setLevelAndTotal(onMap.size, onMap.offset);
			}
		}
	}

	public void init(TreeNode modulo, int bits) {
		this.walker = new HashTree();
		this.walker.setHeader(modulo);
		this.walker.setHasher(this);
		this.bits  = bits;
		range = new PackedIntArray();
		// E.g. 4 bits per element gives room for 16 elements covering all 64 version bits; bits
		// must be nonzero or the division throws.
		range.ensureCapacity(64/bits);
	}

	private long getOrCreate(int bit) {
		long mask;
		if(bit <= 0)
			return 0;
		if(bit >= 64)
			return -1;
		// Java uses only the low six bits of a long shift count, so without the checks bit 0 would
		// shift by 64, which is 0, and give all ones. Bit 12 gives 0xFFF0000000000000.
		mask = (0xFFFFFFFFFFFFFFFFL << (64 - bit));
		
		return mask;
	}

	@Override
	public ArrayList childrenOf(PackedIntArray id) { // with at least that many bits
		ArrayList list = new ArrayList();
		Item child;
		// E.g. three packed elements of 4 bits give a 12-bit prefix; an empty id gives mask 0,
		// which every version matches, and the scan starts at Long.MIN_VALUE.
		int bits = id.length * this.bits;

		long mask = getOrCreate(bits);

		PageTimeCursor c = new PageTimeCursor(StorageRoot.timeType);
		c.time = id.getPacked(0, this.bits);
		if(bits == 0)
			c.time = Long.MIN_VALUE;
		
		c.seekFirst();
		while((child = (Item) c.advance()) != null) {
			// Stops at the first version whose leading bits differ, so only the run starting at
			// the seek point is returned.
			if (  (child.getVersion()  & mask) != (c.time & mask))
				break;
			list.add(child);
		}
		
		return list;
	}

    @Override
    public void destroy(Record record) {
        delete((Item) record);
    }

    @Override
    public int hashOf(Object o) {
        return sizeOf((Item) o);
    }
}
