/*
 * Abstract per-segment render job holding the target rectangle, progress and the last index/band
 * seen. It also has static global settings for thread count and range end. Subclasses implement
 * sizing, pixel writing, start, stop and finish. release counts pending down under the segment's
 * lock and calls finish when it reaches zero.
 */
package org.elrotra.bpmdj.mixedit.render;

import org.elrotra.bpmdj.mixedit.playback2.Segment;

public abstract class RenderState {
	
	public static int threads = 1;
	public static int rangeEnd = -1;
	public static boolean enabled = true;
	/**
	 * Sets the thread count to 1+start, clamped to 1..16, and stores the range end.
	 */
	public static void setRange(double start, double end){
		// For example, setRange(3.7, 90.2) gives rangeEnd 90 and threads 4, and a start of -5
		// clamps to 1 thread.
		rangeEnd = (int)end;
		int thr = 1+(int)start;
		if (thr < 1) thr = 1;
		if (thr > 16) thr = 16;
		if (thr == threads) return;
		threads = thr;
	}
	
	public final Segment segment;
	public int position = 0;
	public int x,y,width,height;
	public int offset, step = 1;
	public int count;
	public int lastIndex = -1, lastBand = -1;
	
	/**
	 * The number of release() calls needed before finish() runs.
	 */
	public int pending = 1;
	
	protected RenderState(Segment segment) {
		super();
		this.segment = segment;
		
	}

	public abstract void setSize(int width, int height);
	
	public abstract boolean isActive();
	
	/**
	 * Locking on the segment serialises releases from several threads. finish runs inside the lock
	 * only when pending reaches exactly zero, so each extra holder must raise pending before it
	 * releases.
	 */
	public void release(){
		synchronized(segment){
			this.pending--;
			if (pending == 0) {finish();}
		}
	}
	
	public abstract void write(int[] pixels, int offset, int length);
	
	public abstract void finish();
	
	public abstract void start();
	
	public abstract void stop();
}
