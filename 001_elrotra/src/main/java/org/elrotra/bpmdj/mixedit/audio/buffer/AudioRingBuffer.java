/*
 * Hands out spans of one shared float ring to a producer and gives them back in order to a
 * consumer, using a queue of reusable slots that record each span's sample range. reserve advances
 * sampleCursor and writeSlot. takeNext advances readSlot and moves writeCursor to the base of the
 * slot it returns, which frees the space behind it for reserve. A marker passed to reserve makes
 * takeNext jump to that slot after a countdown, skipping the slots queued before it. Every method
 * is synchronized on the buffer.
 */
package org.elrotra.bpmdj.mixedit.audio.buffer;

public final class AudioRingBuffer {
	/**
	 * 262144 floats; cursors wrap with the mask 262143, so the length must stay a power of two
	 * that matches the mask.
	 */
	public final float[] samples = new float[256 * 1024];

	int sampleCursor = 0;

	int writeCursor = 0;

	/**
	 * 2048 slots; indices wrap with the mask 0x7ff, so the array length and the mask must change
	 * together.
	 */
	final BufferSlot[] slots = new BufferSlot[2048];

	int slotLimit = slots.length - 1;

	int readSlot = 0;

	int writeSlot = 0;

	/**
	 * Slot to jump to, or -1 for none. It starts at 0 along with pendingCount, so the first
	 * takeNext takes the jump branch and moves to slot 0.
	 */
	int pendingSlot;

	int pendingCount;

	public AudioRingBuffer() {
		for (int i = 0; i < slots.length; i++) {
			this.slots[i] = new BufferSlot();
		}
	}

	public synchronized BufferSlot reserve(final int sampleCount,
			final int markerOffset) {
		// One index is always left unused so that a full ring is not read as empty. Example:
		// sampleCursor 1000 and writeCursor 200 give -801, which wraps to 261343 free.
		int free = this.writeCursor - 1 - this.sampleCursor;
		if (free < 0) {
			free += this.samples.length;
		}
		if (free < sampleCount) {
			return null;
		}
		final int remaining;
		// Counts the free slots between writeSlot and slotLimit, wrapping past the end of the
		// array. Zero means the queue is full, so nothing is reserved.
		if (this.writeSlot < this.slotLimit) {
			remaining = this.slotLimit - 1 - this.writeSlot;
		} else {
			remaining = this.slotLimit + this.slots.length - 2 - this.writeSlot;
		}
		if (remaining == 0) {
			return null;
		}
		this.writeSlot = this.writeSlot + 1 & 0x7ff;
		final BufferSlot slot = this.slots[this.writeSlot];
		if (markerOffset >= 0) {
			this.pendingSlot = this.writeSlot;
			this.pendingCount = markerOffset;
		}
		slot.index = 0;
		slot.base = this.sampleCursor;
		this.sampleCursor = this.sampleCursor + sampleCount & 262143;
		slot.limit = this.sampleCursor;
		return slot;
	}

	public synchronized BufferSlot takeNext() {
		// pendingCount drops on every call, so the jump fires on the call that finds it at 0,
		// which is markerOffset calls after the marker was set.
		if (this.pendingCount-- == 0 && this.pendingSlot > -1) {
			this.readSlot = this.pendingSlot;
			this.pendingSlot = -1;
			this.writeCursor = this.slots[this.readSlot].base;
		}
		if (this.writeSlot == this.readSlot) {
			return null;
		}
		this.slotLimit = this.readSlot;
		final BufferSlot slot = this.slots[this.readSlot];
		this.writeCursor = slot.base;
		if (this.readSlot == this.pendingSlot) {
			this.pendingSlot = -1;
		}
		this.readSlot = this.readSlot + 1 & 0x7ff;
		return slot;
	}

	public synchronized void reset() {
		// Empties the queue by moving the reader onto the writer, clears any marker, and frees
		// sample space back to that slot's base.
		this.readSlot = this.writeSlot;
		this.pendingSlot = -1;
		this.pendingCount = -1;
		this.writeCursor = this.slots[this.readSlot].base;
	}
}
