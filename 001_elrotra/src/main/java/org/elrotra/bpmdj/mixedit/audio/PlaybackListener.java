package org.elrotra.bpmdj.mixedit.audio;

import java.io.IOException;

/**
 * Listener for playback events.
 **/
public interface PlaybackListener
{
	/**
	 * Invoked when the player reached an end.
	 */
	public void onFinish();
	
	/**
	 * Invoked when an exception occurs.
	 */
	public void onException(IOException ex);
	
	/**
	 * Called with the position of the player.
	 */
	public void onPosition(long position);

        /**
         * Reports the amount of buffered data and the capacity.
         * @param buffered
         * @param capacity 
         */
        public void onSizeChanged(int buffered, int capacity);
	
	/**
	 * Invoked when playing the given file failed at the given position.
	 */
	public void onFailure(String which, long position, IOException thrown);
	
	/**
	 * Reports the playback time.
	 */
	public void onTime(long millis);
}
