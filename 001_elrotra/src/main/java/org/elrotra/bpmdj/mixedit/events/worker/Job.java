/*
 * One distance computation for an analysis result at a column and row, tagged with the generation
 * it was made for; on a Worker it computes against the scheduler's current request and passes the
 * distances to its sink.
 */
package org.elrotra.bpmdj.mixedit.events.worker;

import org.elrotra.bpmdj.mixedit.events.AnalysisResult;

class Job implements Runnable {

	final int generation;

	final AnalysisResult item;

	final int column, row;

	final Scheduler owner;

	Job(Scheduler owner, int key, AnalysisResult item, int column, int row) {
		this.owner = owner;
		this.generation = key;
		this.item = item;
		this.column = column;
		this.row = row;
	}

	@Override
	public void run() {
		// Jobs of an outdated generation are skipped
		if (this.generation != owner.target.kind
				|| this.generation != owner.priority) {
			return;
		}
		// The cast holds because the executor's thread factory only creates Worker threads.
		Worker worker = (Worker) Thread.currentThread();
		// The metrics are rebuilt only when this request differs from the thread's previous one.
		worker.setRequest(owner.current);
		float[][] distances = worker.computeAll(item);
		if (distances != null && worker.request.cursor != null) {
			worker.request.cursor.accept(generation, column, row,
					distances);
		}
	}

}
