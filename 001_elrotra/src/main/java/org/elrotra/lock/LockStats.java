/*
 * Static holders; nanoTime is stamped by LockHelper.startTiming and LockTiming.releaseTimed.
 */
package org.elrotra.lock;

public class LockStats {

    public static long nanoTime;
    public static boolean tracing = false;
}
