package org.elrotra.index;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;

import org.elrotra.cache.BlobRecord;
import org.elrotra.cache.CounterRecord;
import org.elrotra.cache.ItemList;
import org.elrotra.cache.ItemRecord;
import org.elrotra.cache.SlotRecord;
import org.elrotra.engine.core.CacheException;
import org.elrotra.engine.tasks.Connection;
import org.elrotra.engine.tasks.Server;
import org.elrotra.events.IntSetting;
import org.elrotra.lock.LockHelper;
import org.elrotra.lock.LockTiming;
import org.elrotra.wire.Message;

@SuppressWarnings("rawtypes")
public abstract class TreeSyncer {

	/** The id put in the messages this syncer produces */
	final int treeId;

	/** The hash-tree for change detection */
	protected HashTree tree;

	/** How many leaves each node has */
	final int fanout;
	/** How many items a slot can have before it gets its own branch */
	final int threshold;
	/** The connection messages are sent to */
	protected final Connection source;
	/** Revision sent along with each root record */
	int revision;
	protected Hasher hasher;
	/**
	 * Keeps track if the syncer is busy negotiating processing across levels.
	 * If, for example, there is a conflict and the parent level must be
	 * considered before the children are checked further
	 */
	public final IntSetting stateFlag = new IntSetting();

	int depth = 0;

	SlotRecord openSync = null;
	SlotRecord closedSync = null;

	private final PackedIntArray path = new PackedIntArray();

	/*
	 * The list of pending changes, assuming that the order of the of pending
	 * syncs == order of paths
	 */
	Deque pendingSyncs = new ArrayDeque<>();
	/** The list with the paths we are currently syncing */
	Deque pendingPaths = new ArrayDeque<>();
	private final Deque deferred = new ArrayDeque<>();
	private PackedIntArray current;

	BaseCodec removeHandler = new RemoveHandler(this);
	boolean pendingRemove = false;
	BaseCodec propagateHandler = new PropagateHandler(this);
	boolean finished = false;
	boolean flushRequested = false;

	boolean isBusy() {
		return stateFlag.value != 0;
	}

	protected void emit(Message msg) {
		source.send(msg);
	}

	public TreeSyncer(Connection source, HashTree tree, int treeId) {
		this.treeId = treeId;
		this.source = source;
		this.tree = tree;
		hasher = this.tree.hasher;

		this.fanout = tree.header.nodeCount;
		this.threshold = tree.header.checksum;
	}

	public static int registerTypes(Server engine, int start) {
		int offset = start;
		engine.registerClass(ItemRecord.class, offset++);
		engine.registerClass(ItemList.class, offset++);
		engine.registerClass(SlotRecord.class, offset++);
		engine.registerClass(BlobRecord.class, offset++);
		engine.registerClass(CountedList.class, offset++);
		engine.registerClass(CounterRecord.class, offset++);
		return offset;
	}

	/** Start a synchronization from the top */
	public void begin() {
		if (isBusy())
			return;
		if (depth > 0)
			return;
		beginFrame();
		advance();
	}

	private void beginFrame() {
		assert depth <= 0;
		assert openSync == null;
		depth++;
		SlotRecord record = new SlotRecord();
		record.size = treeId;
		record.offset = tree.header.level;
		record.count = tree.header.keys;
		record.kind = tree.header.nodeCount;
		record.flags = tree.header.checksum;
		record.crc = revision;
		openSync = record;
		emit(record);
	}

	private void closeFrame(SlotRecord record) {
		assert depth >= 0;
		depth--;
		closedSync = record;

	}

	private void advance() {
		if (depth != 0 && stateFlag.value == 0) {
			stateFlag.setValue(1);
		}
		if (depth < 0 && openSync == null) {
			beginFrame();
		}
		if (depth == 0 && openSync != null) {
			reconcile();
		}
	}

	/** Finishes a level and goes up or down */
	public void endFrame(SlotRecord record) {
		closeFrame(record);
		advance();
	}

	/** Compares the local root with the remote one */
	private void reconcile() {
		if (depth != 0) {
			return;
		}
		if (openSync == null) {
			return;
		}
		// check if both trees have the same shape
		SlotRecord local = openSync;
		SlotRecord foreign = closedSync;
		if (local.flags != foreign.flags || local.kind != foreign.kind) {
			throw new CacheException(CacheException.PREFIX_TA8);
		}

		if (local.offset != foreign.offset || local.count != foreign.count) {
			finished = false;
			flushRequested = false;
			stateFlag.setValue(2);
			path.length = 0;
			if (local.offset > threshold && foreign.offset > threshold) {
				pushChange(path);
			} else {
				deferChange(path);
			}
		} else {
			finished = true;
			flushRequested = true;
			resetIfDone();
		}
	}

	/**
	 * Compares the incoming list with the oldest pending local
	 * {@code CountedList}
	 * 
	 * @param list
	 *            the incoming list
	 */
	public void compareWith(CountedList list) {
		CountedList pending = (CountedList) pendingSyncs.removeFirst();
		PackedIntArray pendingPath = (PackedIntArray) pendingPaths.removeFirst();
		int length = pending.extras.length;
		if (list.values == null || list.extras == null || list.values.length < length
				|| list.extras.length < length) {
			throw new CacheException(CacheException.PREFIX_TA8);
		}
		LockHelper.releaseSharedLock();
		int child = 0;
		while (child < length) {
			int local = pending.values[child];
			int foreign = list.values[child];
			if (pending.extras[child] == list.extras[child] && pending.values[child] == list.values[child]) {
				// both the hash and the count are equal move on
			} else {
				PackedIntArray subPath = new PackedIntArray(pendingPath, child);
				if (local > threshold && foreign > threshold) {
					pushChange(subPath);
				} else {
					deferChange(subPath);
				}
			}
			child++;
		}
		drainDeferred();
		LockHelper.startTiming();
	}

	/**
	 * Builds the message with the values of the node at the specified path
	 * that the remote should receive
	 * 
	 * @param path
	 *            the path of the node
	 * @return the message
	 */
	protected abstract Message createNode(PackedIntArray path);

	/**
	 * Compares a local object with a remote one in the order in which the
	 * items of a node are listed
	 * 
	 * @param localObj
	 * @param remoteObj
	 * @return -1, 0 or 1
	 */
	protected abstract int compare(Object localObj, Object remoteObj);

	/**
	 * Merges a local object with a remote one, either of which may be null
	 * 
	 * @param localObj
	 * @param remoteObj
	 */
	public abstract void merge(Object localObj, Object remoteObj);

	// puts the change on the queue and processes the queue
	private void deferChange(PackedIntArray path) {
		LockHelper.releaseSharedLock();
		deferred.addLast(new PackedIntArray(path.toByteArray()));
		drainDeferred();
		LockHelper.startTiming();
	}

	/**
	 * Pushes the change to the other end of the pipe
	 * 
	 * @param path
	 *            the path of the node
	 */
	private void pushChange(PackedIntArray path) {
		LockTiming.acquireTimed();
		CountedList list = new CountedList();
		list.count = treeId;
		HashSlot slot = tree.nodeAt(path);
		if (slot != null) {
			HashBranch branch = slot.getBranch();
			if (branch != null) {
				int length = branch.children.length;
				list.values = new int[length];
				list.extras = new int[length];
				for (int a = 0; a < length; a++) {
					HashSlot child = branch.children[a];
					if (child == null) {
						list.values[a] = 0;
						list.extras[a] = 0;
					} else {
						list.values[a] = child.count;
						list.extras[a] = child.xorHash;
					}
				}
			}
		}
		pendingSyncs.addLast(list);
		pendingPaths.addLast(path);
		emit(list);
		LockTiming.releaseTimed();
	}

	/** Goes through the list of deferred changes */
	private void drainDeferred() {
		if (current != null)
			return;
		if (deferred.isEmpty())
			return;
		current = (PackedIntArray) deferred.removeFirst();
		processChange(current);
		checkComplete();
	}

	/**
	 * Sends the node at the path as something that the other party can
	 * process
	 * 
	 * @param path
	 *            the path
	 */
	public void processChange(PackedIntArray path) {
		HashSlot slot = tree.nodeAt(path);
		BlobRecord blob = new BlobRecord();
		blob.kind = treeId;
		blob.setPayload(path.toByteArray());
		if (slot != null && slot.count > threshold) {
			ArrayList flags = new ArrayList<>();
			collectFlags(path, slot.getBranch(), flags);
			blob.setDigest(packFlags(flags));
		}
		emit(blob);
		// start the handling process
		propagateHandler.start(path, blob.digest);
		flushHandlers();
	}

	/**
	 * Packs a 2-bit flag for each child count, four to a byte, starting at the
	 * highest bits. Unused bits of the last byte stay 0
	 * 
	 * @param flags
	 *            the child counts: a count of 0 gives flag 0, a count up to the
	 *            threshold gives 1 and a larger count gives 2
	 * @return the packed flags
	 */
	private byte[] packFlags(ArrayList flags) {
		int bits = flags.size() * 2;
		int bytes = bits / 8;
		if (bytes * 8 < bits) {
			bytes += 1;
		}
		byte data[] = new byte[bytes];
		// go over every byte
		for (int a = 0; a < bytes; a++) {
			byte value = 0;
			for (int b = 0; b < 4; b++) {
				int index = b + a * 4;
				if (index >= flags.size())
					break;
				int node = (Integer) flags.get(index);
				int flag = 0;
				if (node == 0) {
					flag = 0;
				} else if (node <= threshold) {
					flag = 1;
				} else {
					flag = 2;
				}
				value |= flag << (3 - b) * 2;
			}
			data[a] = value;
		}
		return data;
	}

	private void collectFlags(PackedIntArray prefix, HashBranch branch, ArrayList flags) {
		for (int a = 0; a < fanout; a++) {
			HashSlot slot = branch.children[a];
			flags.add(slot != null ? slot.count : 0);
		}
		for (int a = 0; a < fanout; a++) {
			HashSlot slot = branch.children[a];
			int count = slot != null ? slot.count : 0;
			if (count > threshold) {
				prefix.append(a);
				collectFlags(prefix, slot.getBranch(), flags);
				prefix.length--;
			}
		}
	}

	/**
	 * Decodes the node described by the record and merges it with the items
	 * 
	 * @param blob
	 *            the record with the path and the packed child flags
	 */
	public void receive(BlobRecord blob) {
		LockHelper.releaseSharedLock();
		PackedIntArray prefix = new PackedIntArray(blob.payload);
		removeHandler.start(prefix, blob.digest);
		processReceived();
		LockHelper.startTiming();
	}

	private void processReceived() {
		if (pendingRemove)
			return;
		if (removeHandler.advance())
			return;
		current = null;
		drainDeferred();
		checkComplete();
	}

	public void requestFlush() {
		flushRequested = true;
		resetIfDone();
	}

	/**
	 * Merges the local entries of the current branch with the given remote
	 * children
	 * 
	 * @param sortedItems
	 *            the remote children of the node
	 */
	protected void applyReceived(ArrayList sortedItems) {
		mergeWith(removeHandler.buffer, sortedItems);
		removeHandler.buffer.length--;
		pendingRemove = false;
		processReceived();
	}

	private void flushHandlers() {
		propagateHandler.advance();
		checkComplete();
	}

	/**
	 * Merges the keys with those that are at the specified path
	 * 
	 * @param prefix
	 *            the path of the node on the local machine
	 * @param sortedItems
	 *            the list of sorted incoming items of the node at this path
	 */
	private void mergeWith(PackedIntArray prefix, ArrayList sortedItems) {
		Iterator iterator = hasher.childrenOf(prefix).iterator();
		Iterator remoteIterator = sortedItems.iterator();
		Object local = iterator.hasNext() ? iterator.next() : null;
		Object remote = remoteIterator.hasNext() ? remoteIterator.next() : null;
		while (local != null || remote != null) {
			int comparison = local == null ? 1 : (remote == null ? -1 : compare(local, remote));
			if (comparison == -1) {
				merge(local, null);
				local = iterator.hasNext() ? iterator.next() : null;
			} else if (comparison == 0) {
				merge(local, remote);
				local = iterator.hasNext() ? iterator.next() : null;
				remote = remoteIterator.hasNext() ? remoteIterator.next() : null;
			} else {
				merge(null, remote);
				remote = remoteIterator.hasNext() ? remoteIterator.next() : null;
			}
		}
		checkComplete();
	}

	private void checkComplete() {
		if (finished)
			return;
		if (pendingSyncs.isEmpty() && !pendingRemove && deferred.isEmpty() && propagateHandler.isFinished()
				&& removeHandler.isFinished()) {
			finished = true;
			CounterRecord record = new CounterRecord();
			record.value = treeId;
			emit(record);
			resetIfDone();
		}
	}

	private void resetIfDone() {
		if (finished && flushRequested) {
			if (openSync.count == tree.header.keys && openSync.offset == tree.header.level) {
				openSync = null;
				stateFlag.setValue(0);
			} else {
				openSync = null;
				beginFrame();
			}
		}
	}

	public void onValue(Object record) {
		if (isBusy())
			return;
		process(record);
	}

	protected abstract void process(Object record);

}
