/*
 * TreeSyncer for tagged items over one connection, which registers with the tags root when built
 * and unregisters in beginFrame. Outgoing nodes are snapshots of the children under a path, taken
 * under the shared lock. Incoming records are compared and merged by version, and received lists
 * and single records are applied under the exclusive lock. The Object overrides only cast to Item
 * and ItemRecord and delegate.
 */
package org.elrotra.index;

import org.elrotra.cache.TaggedRecord;
import org.elrotra.cache.StorageRoot;

import java.util.ArrayList;

import org.elrotra.cache.ItemList;
import org.elrotra.cache.ItemRecord;
import org.elrotra.engine.core.CacheException;
import org.elrotra.lock.LockFacade;
import org.elrotra.engine.tasks.Connection;
import org.elrotra.wire.Message;

public class Handler extends TreeSyncer {

	static StringIndex sharedIndex;
	
	public Handler(Connection connection) {
		super(connection, TaggedRecord.manager.walker, 0);
		StorageRoot.tagsRoot.addListener(this);
	}

	public void beginFrame() {
		StorageRoot.tagsRoot.removeListener(this);
	}

	@Override
	protected Message createNode(PackedIntArray buffer) {
		LockFacade.acquireShared();
		ItemList il = new ItemList();
		for (Item item : (ArrayList<Item>) hasher.childrenOf(buffer)) {
			il.items.add(item.toSnapshot());
		}
		LockFacade.releaseShared();
		return il;
	}

	protected int compareItem(Item i, ItemRecord ir) {
		return Long.compare(i.getVersion(), ir.version);
	}

	public void mergeItem(Item t, ItemRecord ir) {
		TreeIndex.merge(t, ir);
	}

	/**
	 * The shared index is created lazily inside the exclusive lock. A record whose version is not
	 * found fills a fresh current item; otherwise it is merged into the existing one.
	 */
	public static void applyRecord(ItemRecord record) {
		LockFacade.acquireExclusive();
		try {
			if (sharedIndex == null) {
				sharedIndex = new StringIndex(TaggedRecord.manager);
			}
			Item current = sharedIndex.find(record.version);
			if (current == null) {
				current = Item.getCurrent();
				current.applyRecord(record);
			} else {
				TreeIndex.merge(current, record);
			}
		} finally {
			LockFacade.releaseExclusive();
		}
	}

	public void applyItems(ItemList itemList) {
		LockFacade.acquireExclusive();
		try {
			applyReceived(itemList.items);
		} finally {
			LockFacade.releaseExclusive();
		}
	}

	/**
	 * Managed items are rejected with ITEM_MANAGED before any snapshot is emitted.
	 */
	protected void processItem(Item i) {
		if (i.isManaged()) {
			throw new CacheException(CacheException.ITEM_MANAGED);
		}
		emit(i.toSnapshot());
	}

	@Override
	protected void process(Object i) {
		processItem((Item) i);
	}

	@Override
	public void merge(Object i, Object ir) {
		mergeItem((Item) i, (ItemRecord) ir);
	}

	@Override
	protected int compare(Object i, Object ir) {
		return compareItem((Item) i, (ItemRecord) ir);
	}

}
