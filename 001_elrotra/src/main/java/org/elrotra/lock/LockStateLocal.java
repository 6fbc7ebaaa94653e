/*
 * Per-thread LockState source for an RwLock: each thread's first get creates a state owned by that
 * thread.
 */
package org.elrotra.lock;

class LockStateLocal extends ThreadLocal {

    final RwLock owner;

    LockStateLocal(RwLock lockInstance) {
        owner = lockInstance;
    }

    protected LockState createState() {
        return new LockState(true);
    }

    @Override
    protected Object initialValue() {
        return createState();
    }
}
