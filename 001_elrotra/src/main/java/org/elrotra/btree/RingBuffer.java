/*
 * Double-ended queue of objects over a circular array that doubles when full; head is the first
 * slot, tail is one past the last, and head == tail means empty.
 */
package org.elrotra.btree;

final class RingBuffer {
	Object[] buffer;
	int tail;
	int head;
	
	public RingBuffer(int buffersize) {
		this.buffer = new Object[buffersize];
	}

	public void clear() {
		while (head != tail) {
			buffer[head] = null;
			head++;
			if (head == buffer.length) {
				head = 0;
			}
		}
		head = tail = 0;
	}

	void addFirst(Object object) {
		if (head == 0) {
			head = buffer.length - 1;
		} else {
			head--;
		}
		// Head meeting tail after the step means every slot is used; grow puts the empty slot at
		// index 0 for the new object.
		if (head == tail) {
			grow();
		}
		buffer[head] = object;
	}

	private void grow() {
		Object[] larger = new Object[buffer.length * 2];
		for(int i=0; i<buffer.length; i++) {
			larger[i] = buffer[(i + head) % buffer.length];
		}
		head = 0;
		tail = buffer.length;
		this.buffer = larger;
	}

	public boolean isNotEmpty() {
		return this.tail != this.head;
	}

	public void addLast(Object object) {
		if ((tail + 1) % buffer.length == head) {
			grow();
			// After grow, the old empty tail slot sits at the old length minus one, so tail steps
			// back onto it.
			tail--;
		}
		buffer[tail] = object;
		tail++;
		if (tail == buffer.length) {
			tail = 0;
		}
	}

	public Object removeLast() {
		if (tail == 0) {
			tail = buffer.length - 1;
		} else {
			tail--;
		}
		Object result = buffer[tail];
		buffer[tail] = null;
		return result;
	}
}
