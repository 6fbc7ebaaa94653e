package org.elrotra.bpmdj.mixedit.events.worker;

/**
 * A distance job kept by the Scheduler while it is dirty: the track, its position and the
 * generation it was received under.
 */
class PendingJob {
	final int column;
	final int row;
	final int generation;

	PendingJob(int column, int row, int generation) {
		this.column = column;
		this.row = row;
		this.generation = generation;
	}
}
