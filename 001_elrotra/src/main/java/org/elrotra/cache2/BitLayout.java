/*
 * Keeps a persistent table of 64-bit id slots in a FileZone. Each slot packs a flag bit, a count
 * field, an index field and a payload position, and free ids are chained through their own slots.
 * Seven counter longs sit at byte offsets 0 to 48, slot i sits at byte 56 + 8*i, and slot 0 holds
 * the free-list head. allocate, release and markLost move ids on and off that list, update swaps
 * payloads and bumps counters, and the sum readers derive statistics from the counters.
 */
package org.elrotra.cache2;

import org.elrotra.engine.core.CacheException;
import org.elrotra.store.file.FileZone;
import org.elrotra.store.file.Journal;

public final class BitLayout {
	
	private final FileZone zone;
	int freeHead=0;

	public final long mask;
	private final int indexShift;
	private final long indexMask;
	private final int countShift;
	public final long countMask;
	public final long flagBit;
	public final int sizeField;
	public final int fieldShift;
	public final int lengthField;

	public BitLayout(FileZone f, int lengthField, int prefixLength, int freeLength) {
		this.zone=f;
		this.sizeField=lengthField;
		this.fieldShift=prefixLength;
		this.lengthField=freeLength;
		// The flag takes the last bit, so the three widths must sum to 63. Widths 40, 8 and 15
		// give payload bits 0-39, index bits 40-47, count bits 48-62 and flag bit 63.
		int totalBits=lengthField + prefixLength +freeLength + 1;
		if(totalBits != 64){
			throw new CacheException(CacheException.PREFIX_ID1, totalBits);
		}
		this.mask = (~(-1l << lengthField)); 
		this.indexShift=lengthField;
		this.indexMask= (~(-1L<<prefixLength)) << indexShift;
		this.countShift=prefixLength + lengthField;
		this.countMask= (~(-1L<<freeLength)) << countShift;		
		this.flagBit = 1l << (totalBits - 1);
		// A zero head means a fresh zone; ids start at 1 because slot 0 holds the head.
		freeHead=(int)readSlot(0);
		if(freeHead == 0){
			freeHead=1;
			writeSlot(0, 1);
		}
	}

	public BitLayout(Journal file, int lengthField, int prefixLength, int freeLength) {
		this(file.openZone("ids"), lengthField, prefixLength, freeLength);
	}

	private static int slotOffset(int index){
		return 7*8 + index * 8;
	}

	public long readSlot(int index) {
		return zone.readLong(slotOffset(index));
	}

	public void writeSlot(int index, long value) {
		zone.writeLong(slotOffset(index), value);
	}

	/**
	 * A slot reading 0 was never linked, so the list continues at the next id; otherwise the slot
	 * holds the next free id. Fresh zone: head is 1, id 1 is returned and the head becomes 2.
	 * After release(1), slot 1 holds 2 and the head is 1 again.
	 */
	public int allocate(int countBlocks, int valueIndex, long bytePos) {
		int nxtFree=(int)readSlot(freeHead);
		int result=freeHead;
		if(nxtFree==0){
			freeHead=freeHead+1;
		}else{
			freeHead=nxtFree;
		}
		writeSlot(0, freeHead);
		writeSlot(result, pack(false, countBlocks, valueIndex, bytePos));
		return result;
	}

	/**
	 * Increments the long at byte offset i, not slot i.
	 */
	private void bump(int i) {
		zone.writeLong(i, zone.readLong(i) + 1);
	}

	public long pack(boolean refBit, int countField, int indexField, long position){
		if((position & ~mask) != 0){
			throw new CacheException(CacheException.PREFIX_ID3);
		}
		long s=(long)countField << countShift;
		long b=(long)indexField <<indexShift;
		long nbit=refBit? flagBit :0;
		return nbit |s|b|position;
	}

	public void release(int node) {
		long x=readSlot(node);
		if((x&countMask) == 0){
			throw new CacheException(CacheException.PREFIX_ID6, node);
		}
		assert (x&countMask) != 0;
		pushFree(8, node);
	}

	/**
	 * The freed slot holds only a small id as its link, so its count bits read zero and peek,
	 * release and update treat it as absent.
	 */
	private void pushFree(int idx, int node) {
		writeSlot(node, freeHead);
		freeHead=node;
		writeSlot(0, freeHead);
		bump(idx);
	}

	public void markLost(int node) {
		pushFree(16, node);
	}

	/**
	 * Compaction moves (htype) count at offset 32 only. Other writes count at offset 24, plus
	 * offset 0 when the old payload was 1, or offset 48 when the write replaces an earlier
	 * position.
	 */
	public void update(int node, long position, boolean htype){
		long b=readSlot(node);
		if((b&countMask) == 0){
			throw new CacheException(CacheException.PREFIX_ID7, node);
		}
		long value=(b & ~mask) | position;
		writeSlot(node, value);

		if(htype){
			bump(8*4);
		}else{
			if((b & mask) == 1){
				bump(0);
			}else{
				bump(8*6);
			}
			bump(8*3);
		}
	}

	public long peek(int node){
		long result=readSlot(node);
		if((result & countMask) == 0){
			return 0;
		}else{
			return result;
		}
	}

	public long require(int id){
		long result=peek(id);
		if(result == 0){
			throw new CacheException(CacheException.PREFIX_ID8, id);
		}
		return result;
	}



	public int countField(long header){
		return (int)((header & countMask) >> countShift);
	}

	public int kindField(long header){
		return (int)((header & indexMask) >> indexShift);
	}

	public long payload(long header){
		return (header &mask);
	}

	public boolean hasFlag(long value){
		return  (value&flagBit) != 0;
	}

	public void setFlag(int slot) {
		long v=readSlot(slot);
		v |= flagBit;
		writeSlot(slot, v);
	}

	public boolean isFlagged(int slot){
		long v=readSlot(slot);
		return  (v&flagBit) != 0;
	}
	public void bumpTotal() {
		bump(8*5);
	}

	public long head(){
		return zone.readLong(0);
	}

	///////////////////////////////////////////////////////
	// Sum stuff
	///////////////////////////////////////////////////////

	public long total(){
		return zone.readLong(8*5);
	}

	public long used() {
		return zone.readLong(8*3);
	}

	public long free(){
		return zone.readLong(8);
	}

	public long lost(){
		return zone.readLong(16);
	}

	public long count() {
		return zone.readLong(48);
	}
	/**
	 * Example: 10 writes including 3 rewrites, with 2 releases and none lost, gives 10 - 2 - 0 - 3
	 * = 5.
	 */
	public long live() {
		return used() -free()-lost()-count();
	}

	///////////////////////////////////////////////////////
	// Statistics read by the engine's flush planning
	///////////////////////////////////////////////////////

	public long totalSize(){
		return live();
	}

	public long sizeBytes(){
		return live();
	}

	public long usedBytes(){
		return used();
	}

	public long evictions(){
		return free();
	}

	public long misses(){
		return lost();
	}

	public long hits(){
		// moves made by compaction
		return zone.readLong(8*4);
	}

	public long capacity(){
		// ids written at least once
		return zone.readLong(0);
	}

	/**
	 * Brings slot 0 in step with the free-list head before the journal writes the zone.
	 */
	public void flushDevice(){
		if(readSlot(0) != freeHead){
			writeSlot(0, freeHead);
		}
	}

}
