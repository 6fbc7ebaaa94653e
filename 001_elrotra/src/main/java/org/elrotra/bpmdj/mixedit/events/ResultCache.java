package org.elrotra.bpmdj.mixedit.events;

import java.util.HashMap;

import org.elrotra.bpmdj.mixedit.analysis3.AudioFile;
import org.elrotra.bpmdj.mixedit.beatgraph.NnVectorKeyComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.NnVectorManager;

/**
 * The analysis results of the beat graphs, one per beat graph id, and the beat graph files a
 * context has read (kept in memory only, so after a restart every file is read once again).
 */
public class ResultCache {
	private final GroupVectorManager source;
	private final HashMap<Integer, AudioFile> files = new HashMap<>();

	public ResultCache(GroupVectorManager source) {
		this.source = source;
	}

	/**
	 * The analysis result of the given beat graph; made when there is none yet.
	 */
	public AnalysisResult resultFor(int id) {
		NnVectorKeyComparator cursor = new NnVectorKeyComparator(NnVectorManager.comparator);
		cursor.key.setIndex(id);
		AnalysisResult result = (AnalysisResult) cursor.seekExact();
		if (result == null) {
			result = (AnalysisResult) source.create();
			result.setKind(id);
		}
		return result;
	}

	public synchronized boolean isCached(int id) {
		return files.containsKey(id);
	}

	public synchronized void put(int id, AudioFile file) {
		files.put(id, file);
	}
}
