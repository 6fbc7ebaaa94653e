package org.elrotra.bpmdj.mixedit.audio;

/**
 * A source that provides fixed size blocks of audio
 */
public interface BlockSource
{
	/**
	 * Reads data into retval.
	 * @return An integer indicating the length of the data read.
	 */
	public int fillBlock(short[] retval);
}
