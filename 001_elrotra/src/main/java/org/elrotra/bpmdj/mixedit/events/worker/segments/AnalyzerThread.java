/*
 * Worker thread that takes segments from the shared analyzer until none remain. When the track's
 * refresh check returns true, it analyzes the track file and writes the encoded features, beat
 * index and band scales into its own editor context's cache at the segment's position.
 */
package org.elrotra.bpmdj.mixedit.events.worker.segments;

import java.io.File;

import org.elrotra.bpmdj.mixedit.application.Services;
import org.elrotra.bpmdj.mixedit.events.AnalysisResult;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.lock.LockHelper;

class AnalyzerThread extends Thread {
	SegmentLengthAnalyzer analyzer;
	EditorContext database;
	FeatureExtractor wpr = new FeatureExtractor();
	
	AnalyzerThread(SegmentLengthAnalyzer analyzer, int i2) {
		this.analyzer = analyzer;
		this.setName("Segment lengths analyzer " + i2);
		this.database = new EditorContext();
		// The thread starts on construction, so execute can join each worker right after creating
		// it.
		start();
	}

	@Override
	public void run() {
		FlaggedItem segment;

		while ((segment = analyzer.takeNext()) != null) {
			LockHelper.releaseSharedLock();

			Track track = segment.getElement();
			String name = track.toString();
			File f = new File(name);
			boolean data = track.refreshUpToDate();
			LockHelper.startTiming();

			FeatureMap result = null;
			if (data) {
				Services.logger.logNnn(f.toString());

				result = wpr.analyze(f);
				if (result != null) {
					LockHelper.releaseSharedLock();

					AnalysisResult ar = database.cache.getOrCreate(segment.getPosition());

					ar.setBytes(result.data);
					ar.setCount(result.count);
					ar.setFloats(result.scales);
					LockHelper.startTiming();
				}
			}

			// Every taken segment is handed back, even when it was skipped or the analysis
			// returned null.
			analyzer.addResult(segment);
		}

	}
}
