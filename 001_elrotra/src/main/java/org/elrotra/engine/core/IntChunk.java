package org.elrotra.engine.core;

import org.elrotra.cache.GcBlock;

/**
 * Chunk holding at most 128 page ids.
 */
public class IntChunk extends GcBlock
{
	final int blockSize = 128;
	
	public void clear()
	{
		setBlockData(new int[blockSize]);
		setCount(0);
	}

	public boolean add(int pageId)
	{
		// Full chunk: the caller must start a new chunk.
		if (count == blockData.length)
		{
			return false;
		}

		blockData[count] = pageId;
		setCount(count + 1);

		return true;
	}
}
