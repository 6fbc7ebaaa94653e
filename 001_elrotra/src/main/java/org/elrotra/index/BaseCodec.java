/*
 * Walks a tree of child flags depth-first and reports leaf paths to subclass hooks. start copies
 * the starting path and splits the flag bytes into levels; advance pushes and pops levels on
 * pending, taking each new level from spare in FIFO order, so levels must appear in the flags in
 * descent order. A child flag above the threshold is descended into, a zero flag goes to onStart
 * and any other flag goes to onBlock. When pending empties, all state is dropped and isFinished
 * reports true.
 */
package org.elrotra.index;

import java.util.ArrayDeque;
import java.util.Deque;

abstract class BaseCodec {

	Deque pending;
	Deque spare;
	PackedIntArray buffer;
	final TreeSyncer config;

	BaseCodec(TreeSyncer config) {
		this.config = config;
	}
	
	boolean advance() {
		while (!pending.isEmpty()) {
			ChildFlags top = (ChildFlags) pending.peekLast();
			if (++top.current == config.fanout) {
				// level done, climb
				pending.removeLast();
				buffer.length --;
			} else {
				if (top.flags[top.current] > config.threshold) {
					// descend
					buffer.append(top.current);
					pending.addLast(spare.removeFirst());
				} else {
					if (top.flags[top.current] == 0) {
						buffer.append(top.current);
						onStart(buffer);
						buffer.length --;
						// no need to descend
					} else {
						buffer.append(top.current);
						if (onBlock(buffer)) {
							// Returning true pauses the walk with this child index still on the
							// path.
							return true;
						}
						buffer.length --;
					}
				}
			}
		}
		pending = null;
		spare = null;
		buffer = null;
		return false;
	}

	protected void onStart(PackedIntArray buffer2) {	}

	public void start(PackedIntArray buffer2, byte[] flags) {
		buffer = new PackedIntArray(buffer2.toByteArray());
		pending = new ArrayDeque();
		spare = new ArrayDeque();

		if (flags == null) {
			onBlock(buffer2);
		} else {
			int onCheckCount = 2 * config.fanout;

			// Each level takes 2 * fanout bits: with fanout 4, a 3-byte array gives three levels,
			// and bits short of a full level are skipped.
			for (int i = 0; i + onCheckCount <= flags.length * 8; i += onCheckCount) {
				spare.add(new ChildFlags(config, flags, i));
			}
			ChildFlags top = (ChildFlags) spare.removeFirst();
			pending.addLast(top);
		}
	}

	protected boolean onBlock(PackedIntArray buffer2) {
		return false;
	}



	public boolean isFinished() {
		return pending == null && spare == null && buffer == null;
	}
}
