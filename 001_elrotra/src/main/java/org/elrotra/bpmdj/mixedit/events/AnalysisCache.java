package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.bpmdj.mixedit.analysis3.AudioFile;
import org.elrotra.bpmdj.mixedit.beatgraph.NnVectorKeyComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.NnVectorManager;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.lock.LockTiming;

/**
 * Caches analysis results, looked up by their kind
 */
public class AnalysisCache
{
	public AnalysisCache(GroupVectorManager groupManager)
	{
		this.groups = groupManager;
		this.lookup = new NnVectorKeyComparator(NnVectorManager.comparator);
	}

	/**
	 * One shared lookup key serves every call, so lookups must not interleave. get holds the timed
	 * lock while it sets and searches the key.
	 */
	NnVectorKeyComparator lookup;
	final GroupVectorManager groups;

	/**
	 * @param kind
	 * @return the analysis result for the given kind or null
	 */
	public AnalysisResult get(int kind)
	{
		LockTiming.acquireTimed();
		lookup.key.setIndex(kind);
		AnalysisResult result = (AnalysisResult)lookup.seekExact();
		LockTiming.releaseTimed();
		return result;
	}

	/**
	 * Does the cache contain an analysis result with the given kind ?
	 * @param kind
	 * @return true if items exist.
	 */
	public boolean contains(int kind)
	{
		return get(kind) != null;
	}

	/**
	 * Retrieves the analysis of the given kind or creates a new one
	 * @param kind
	 */
	public AnalysisResult getOrCreate(int kind)
	{
		// Returns the existing result, or a new one that carries only its kind.
		AnalysisResult analysis = get(kind);
		if(analysis == null)
		{
			analysis = AnalysisResult.obtain();
			analysis.setKind(kind);
		}
		return analysis;
	}

	/**
	 * Retrieves or creates the analysis of the given kind and fills
	 * in the histogram values of the audio file.
	 * @param kind
	 * @param audio
	 */
	public AnalysisResult compute(int kind, AudioFile audio)
	{
		AnalysisResult analysis = get(kind);
		if(analysis == null)
		{
			analysis = AnalysisResult.obtain();
			analysis.setKind(kind);
		}
		// 3 × 10 = 30 histogram values are copied in order, replacing any ints the result held
		// before.
		int[] ints = new int[3 * 10];
		for(int i = 0; i < 30; i ++)
		{
			ints[i] = audio.histogram.bandLevel(i);
		}
		analysis.setInts(ints);

		return analysis;
	}

	/**
	 * Retrieves the analysis result matching the given entry group
	 * @param entryGroup
	 */
	public AnalysisResult getFor(EntryGroup entryGroup)
	{
		// A null group gives null. Otherwise the group id serves as the kind.
		if(entryGroup == null) return null;
		return get(entryGroup.groupId);
	}
}
