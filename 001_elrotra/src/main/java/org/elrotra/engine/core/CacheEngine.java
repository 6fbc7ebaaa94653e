package org.elrotra.engine.core;

import java.util.TreeMap;

import org.elrotra.btree.BTreeNode;
import org.elrotra.cache.GcBlock;
import org.elrotra.cache.StoreHeader;
import org.elrotra.cache.Types;
import org.elrotra.cache2.BitLayout;
import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.ManagedRecord;
import org.elrotra.cache2.Node2;
import org.elrotra.cache2.ObjectCache;
import org.elrotra.cache2.PageStore;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.cache2.TypeRegistry;
import org.elrotra.events.ScheduledTask;
import org.elrotra.index.HashTree;
import org.elrotra.lock.LockHelper;
import org.elrotra.lock.LockStats;
import org.elrotra.store.file.Journal;
import org.elrotra.wire.BufferReader;

/**
 * Cache engine that tracks released page ids in a chunked free list and loads the objects behind
 * them in timed batches.
 */
public abstract class CacheEngine extends Journal
{
	public BitLayout device;

	public CacheStore storage;

	public ChunkList freeList;

	private final TreeMap<Integer, CacheStore> pageMap = new TreeMap<>();

	/**
	 * The engine that was opened last
	 */
	public static CacheEngine instance;

	public final ObjectCache cursor = new ObjectCache(this);
	public final TypeRegistry bindings = new TypeRegistry();

	public static boolean debugEnabled = false;
	public static int flushThreshold = 10;
	public static int ratioDivisor = 10;
	public static int flushWindow = 50;
	public static int minPercent = 0;
	public static int syncInterval = 200;

	private int batchSize = 200;

	private int usedCount, totalCount;

	public static int defaultLevel = -3;

	private final ScheduledTask maintenance = new MaintenanceTask(this);

	boolean paused;

	@Override
	public void open(String home)
	{
		super.open(home);
		// Set before the rest of setup, so code run during open already sees this engine as the
		// instance.
		instance = this;
		
		device = new BitLayout(this, 40, 16, 7);
		storage = this.createStorage("system", 1);

		registerTypes(bindings);

		ManagedRecord state = createState(bindings);

		LockHelper.releaseSharedLock();
		
		assert(state.store == null);
		state.store = storage;

		// A zero entry for id 1 means a new store: the state must take id 1 and the free list id
		// 2, in that order.
		if(device.peek(1) == 0)
		{
			storage.initRecord(state, state.getHeader());

			if(state.index != 1)
				throw new CacheException(CacheException.PREFIX_S4);

			// System freelist
			freeList = (ChunkList) storage.newRecord(ChunkList::new);
			freeList.refresh();

			if(freeList.index != 2)
				throw new CacheException(CacheException.PREFIX_S5);
			
			this.setRunning(true);
		}
		else
		{
			// Existing store: the state is bound to id 1 and the free list reopened at id 2.
			storage.loadNode(state, 1);

			freeList = StoreHeader.newSlot(2);
			this.setRunning(false);
		}

		LockHelper.startTiming();
	}

	private void registerTypes(TypeRegistry registry)
	{
		registry.register(BTreeNode.TYPE);
		registry.register(HashTree.nodeType);
		
		Types.registerAll(registry);
	}

	public CacheStore createStorage(String id, int page)
	{
		CacheStore store = new CacheStore(this, id, page, device);
		pageMap.put(page, store);
		return store;
	}

	public CacheStore getStorage(int page)
	{
		return pageMap.get(page);
	}

	protected abstract ManagedRecord createState(TypeRegistry bindings);

	protected abstract void setRunning(boolean b);

	/**
	 * A free list count other than zero marks a flush already in progress, so a second call does
	 * nothing.
	 */
	public void startFlush()
	{
		// Currently flushing
		if (freeList.count != 0)
			return;

		freeList.setCount(1);

		// release self pageId
		releasePage(1);
	}

	/**
	 * Drains whole chunks while budget remains, subtracting each chunk's size; the deadline is
	 * checked only after a chunk, so one chunk may overrun it. Returns true while ids remain.
	 */
	public boolean processBatch(int budget, int ms)
	{
		long deadline = System.currentTimeMillis() + ms;

		while (!freeList.isEmpty() && budget > 0)
		{
			IntChunk chunk = freeList.pollChunk();
			int[] released = chunk.blockData;
			budget -= chunk.count;

			for (int i = 0; i < chunk.count; i++)
			{
				int pageId = released[i];
				// Free, placeholder, ignored or unregistered entries are skipped without loading.
				should: {
					long entry = device.peek(pageId);

					if (entry == 0)
						break should;

					int type = device.kindField(entry);
					TypeDescriptor binding = bindings.findById(type);

					if (binding == Types.placeholderType || binding == Types.ignoredType)
						break should;
					
					if (binding == null)
						break should;

					long length = device.payload(entry);
					// A length of 1 must not reach the reader here, so it raises an error with the
					// id and type.
					if(length == 1)
						throw new CacheException(CacheException.PREFIX_G3, pageId, binding.toString());

					CacheStore store = getStorage(device.countField(entry));
					BufferReader reader = new BufferReader(store);

					reader.reset(length);
					reader.readDelta();

					int checkId = reader.readVarintAuto();
					// The stored id must match the id it was found under, otherwise the data is
					// inconsistent.
					if (checkId != pageId)
						throw new CacheException(CacheException.PREFIX_G4, pageId, length);

					// Load the object
					binding.apply(this, reader);
				}
			}

			// The chunk is used up. Flagged, the sweep leaves it to the removal, which frees a
			// never-written chunk at once and a written one at the next flush.
			device.setFlag(chunk.index);
			storage.scheduleRemoval(chunk);

			if (System.currentTimeMillis() > deadline)
				break;
		}

		if (freeList.isEmpty())
		{
			// Empty list: the flush is finished and its settings are reset.
			reset();
			return false;
		}

		return true;
	}

	/**
	 * If the list is empty, reset the free list settings
	 */
	private void reset()
	{
		// Free the freelist entry
		device.setFlag(freeList.index);

		// And release just-freed pages
		reclaimFreed();

		// Reset to 0
		freeList.setCount(0);

		// Reset zones
		syncZones();
	}

	/**
	 * Clears the unflagged entries and releases their stores, and clears the
	 * flag bit on flagged entries.
	 * 
	 * @return the number of cleared entries
	 */
	public int reclaimFreed()
	{
		// Scans ids from 1 upward; an entry with no store and zero length ends the scan.
		int zeros = 0;

		for (int i = 1;; i++)
		{
			long entry = device.readSlot(i);
			int storeId =  device.countField(entry);
			long length = device.payload(entry);

			if(storeId == 0)
			{
				if (length == 0)
					break;

				continue;
			}
			
			if(!device.hasFlag(entry))
			{
				int type = device.kindField(entry);
				
				if(length == 1)
				{
					// Only placeholders may have length 1; those are kept as they are.
					if (type != Types.placeholderType.typeId)
						throw new CacheException(CacheException.PREFIX_G5, type, i);
					
					continue;
				}
				
				device.release(i);

				CacheStore store = pageMap.get(storeId);
				if (store != null)
					store.release(-1);


				zeros++;
			}
			else
			{
				device.kindField(entry);
				
				// Flagged entries survive this pass with the flag cleared, so they must be flagged
				// again to survive the next one.
				device.writeSlot(i, entry & ~device.flagBit);
			}
		}

		return zeros;

	}

	/**
	 * Copies the device statistics to the free list
	 */
	private void syncZones()
	{
		// The timestamp counts completed flushes.
		freeList.setTimestamp(freeList.timestamp + 1);

		freeList.setMisses(device.misses());
		freeList.setUsedBytes(device.usedBytes());
		freeList.setEvictions(device.evictions());
		freeList.setHits(device.hits());
		freeList.setSizeBytes(device.sizeBytes());
		freeList.setCapacity(device.capacity());
	}

	/**
	 * @return usedCount as a percentage of totalCount, 0 when totalCount is 0
	 */
	public int usagePercent()
	{
		if(totalCount == 0)
			return 0;
		
		// Example: 30 used of 120 total gives 25.
		return usedCount * 100 / totalCount;
	}

	@Override
	public void finish(int level)
	{
		device.flushDevice();

		super.finish(level);

		// Level 2 and above runs a complete flush, compaction and batched write, committing with
		// level 1 between each step.
		if(level >= 2)
		{
			startFlush();

			while(processBatch(100 * 40, batchSize * 10)) {
				super.finish(1);
			}
			
			
			for(CacheStore store : pageMap.values())
			{
				while(store.compact()) {
					super.finish(1);
				}
			}

			for(CacheStore store : pageMap.values())
			{
				while(store.flushBatch(10)) {
					super.finish(1);
				}
			}
			
			super.finish(1);
			return;
		}

		
		
		// Below level 2 the incremental work runs only while debugEnabled is set.
		if(!debugEnabled)
			return;

		for(CacheStore store : pageMap.values())
		{
			CacheStore s = store;
			s.compactIfNeeded();
		}

		if(freeList.count == 0)
		{
			long horizontal = freeList.averageOffset(device);
			long d = device.totalSize();
			
			// Starts a flush when usage falls below minPercent or the drift exceeds flushThreshold
			// percent of the total size; d of 0 skips it to avoid dividing by zero.
			if(d != 0 && (usagePercent() < minPercent | horizontal * 100 / d > flushThreshold))
				startFlush();
		}
		else
		{
			int timeSlice = computeTimeSlice();
			
			usedCount += 1;
			processBatch(timeSlice, batchSize);
		}
	}

	public int computeTimeSlice()
	{
		// The larger of the two values is used, with 1000 when both are 0; the 1 added to
		// usedBytes avoids division by zero. Example: total size 5000 with flushWindow 50 gives
		// 100.
		int timeSlice1 = (int)(freeList.evictions * 100L / ((1L + freeList.usedBytes) * ratioDivisor));
		int timeSlice2 = (int)(device.totalSize() / flushWindow);

		if(timeSlice2 > timeSlice1)
			timeSlice1 = timeSlice2;

		if(timeSlice1 == 0)
			timeSlice1 = 1000;

		return timeSlice1;
	}

	/**
	 * Register the pageId in the flush list, if on
	 * 
	 * @param id
	 *            The id of the page
	 */
	public void releasePage(int id)
	{
		// Id 0 is never released.
		if (id == 0)
			return;

		// Already free
		if(device.isFlagged(id))
			return;

		// Append to the list
		freeList.addPageId(id);

		// Free the id
		device.setFlag(id);
	}

	/**
	 * @param ids
	 *            The page ids to release, may be null
	 */
	public void releasePages(int[] ids)
	{
		if (ids == null)
			return;

		for (int i : ids)
			releasePage(i);
	}

	/**
	 * Releases the id of the node while a flush is running. Gc blocks and
	 * store headers are never released here.
	 * 
	 * @param node
	 */
	public void afterRequest(Node2 node)
	{
		// Chunks and headers form the free list itself and must not be put into it.
		if (node instanceof GcBlock || node instanceof StoreHeader)
			return;

		// Don't release if the flush list isn't active anyways
		if (freeList.count == 0)
			return;

		int id = node.index;

		// Ids are added only while a flush is running.
		device.setFlag(id);
		freeList.addPageId(id);
	}

	public void applyDefaultLevel()
	{
		// -3 means no default level is set.
		if(defaultLevel == -3)
			return;
		finish(defaultLevel);
	}
	
	/*
	 * Requests exclusive access. When the shared lock could be taken, the
	 * timing is restarted as well.
	 */
	public void updateDebug(boolean cheapMeterZoneOnly)
	{
		// If the shared lock is taken, debugEnabled is set only when more than 5 seconds have
		// passed since the last timing, and is cleared again once the timing restarts.
		if(LockHelper.tryAcquireShared())
		{
			if(cheapMeterZoneOnly)
				debugEnabled = System.nanoTime() - LockStats.nanoTime > 5000000000L; /*5 seconds*/

			LockHelper.requestExclusive();
			LockHelper.startTiming();
			
			debugEnabled = false;
		}
		else 
			LockHelper.requestExclusive();
	}
	
	public void flushNow()
	{
		updateDebug(false);
	}
	
	/**
	 * Schedules the maintenance task, which keeps rescheduling itself while
	 * the flag is set
	 */
	public void pauseMaintenance()
	{
		// While paused stays true, the maintenance task keeps rescheduling itself.
		paused = true;
		maintenance.scheduleLocked();
	}
	
	/*
	 * Stops the maintenance task from rescheduling itself
	 */
	public void flushZones()
	{
		// Clears the flag, so the task stops rescheduling after its next run.
		paused = false;
	}
	
	public static boolean hasPendingWork()
	{
		for(PageStore store : PageStore.instances)
		{
			if(store.isDirty())
				return true;
		}
		
		return false;
	}
}
