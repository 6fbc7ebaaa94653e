package org.elrotra.bpmdj.mixedit.audio;

import org.elrotra.bpmdj.mixedit.analysis3.DecibelScale;
import org.elrotra.bpmdj.mixedit.audio.buffer.TimedCursor;
import org.elrotra.bpmdj.mixedit.audio.effects.AudioSink;
import org.elrotra.bpmdj.mixedit.audio.effects.BufferDefaults;
import org.elrotra.bpmdj.mixedit.audio.effects.VolumeEnvelope;
import org.elrotra.bpmdj.mixedit.audio.render.AudioRenderer;
import org.elrotra.events.Scheduler;
import org.elrotra.events.ScheduledTask;
import org.elrotra.events.Toggle2;
import org.elrotra.events.ToggleGroup2;

/**
 * Base class for audio output. Has a buffer for which subclasses provide storage
 * and devices. This class handles some shared logic like timing and fading.
 */
public abstract class BufferedPlayer extends Scheduler
{
	/**
         * Playback runs while this switch is enabled
         */
        public final Toggle2 events2;
	private final  Toggle2 pendingEvents;
	public static Toggle2 globalEvents = new Toggle2();
	public static ToggleGroup2 globalClock = new ToggleGroup2(BufferedPlayer.globalEvents);

	/**
	 * Data being read
	 */
	BlockSource source;

	/**
	 * Streams feeding this player limit their peaks (compress) while this is enabled
	 */
	public final Toggle2 normalizer = new Toggle2(true);

	/**
	 * The sink the stream feeding this player reads, set when the stream is connected
	 */
	public AudioSink sink;

	/**
	 * Time provider.
	 */
	public final TimedCursor timer;

	/**
	 * Envelope applied while filling the buffer
	 */
	public final VolumeEnvelope bufferFiller;

	/**
	 * An intermediate buffer that is used only to transfer data between the
	 * source buffer and the destination device.
         * = 1536 shorts
	 */
	protected final short[] buffer;

	/**
	 * The size of the device buffer being used.
	 */
	private int blockSize;

	/**
	 * The version of the input last applied. Whenever it changes, the output
	 * is reopened.
	 */
	private int lastSourceId;

	/**
         * Latency derived from the block size
	 */
	private int targetLatency;

	/**
	 * Delay as set by the user, in samples
	 */
	private int delayMillis;

	/**
	 * The current latency is the delay between reading source data and
	 * playback.
	 */
	public int latency;

	/**
         * The minimal block size required by the output
	 */
	int minLatency;

        /**
         * name of this player
         */
	String name;

	/**
	 * An offset between the actual hardware latency and this class its
	 * perception of time
	 */
	private int offset;

	/**
	 * The mode this player is currently in
	 */
	int mode = 1;

	/**
	 * The input used for playing music
	 */
	final SourceHolder input;
	private int fadeLevel = 0;

	public BufferedPlayer(String name)
	{
                events2 = new Toggle2();
                pendingEvents = new Toggle2();
                // 1536 shorts make 768 stereo frames, one block moved per pass of the state
                // machine.
                buffer = new short[1536];
                timer = new TimedCursor(10, 5000);
                bufferFiller = new VolumeEnvelope(this, this.timer);
                blockSize = -1;
                lastSourceId = -1;
                
                // The offset is fixed here; applyDelay adds it to every latency it computes.
                offset = BufferDefaults.latencyOffset + AudioSink.latencyOffset;
                bytesRead = 0;
                state = 6;
                
                stateListener = new StateUpdater(this);
                
		this.name = name;
                
		input = new SourceHolder();
                // Taken from the subclass before any device is opened; setLatency never requests a
                // block smaller than this.
                minLatency = getBlockSize();
                // Weak observers: the holder and the toggle do not keep this player's updater
                // alive.
                input.addWeakObserver(stateListener);

                events2.addWeakObserver(stateListener);
		globalClock.addToggle(pendingEvents);
	}

	/**
	 * Returns the minimal block size to be used.
	 * @return 
	 */
	protected abstract int getBlockSize();

	/**
	 * Returns the current time in milliseconds.
	 * @return 
	 */
	public abstract long getTime();

	/**
	 * Returns an estimate of the current playback position.
	 * @return 
	 */
	public long getPosition()
	{
		return baseTime + getTime();
	}

	/**
         * 1536
	 */
	public int getBufferSize()
	{
		return buffer.length;
	}

	/**
	 * Plays the renderer's buffer through the sink feeding this player.
	 */
	public void show(AudioRenderer thread)
	{
		thread.connectBuffer(sink);
	}

	/**
	 * Sets the smallest block the output opens with, in bytes; never below what the device needs.
	 */
	public void setBufferSize(int bytes)
	{
		minLatency = Math.max(bytes, getBlockSize());
	}

	/**
	 * Sets the source used for playback.
	 */
	public void setSource(BlockSource source)
	{
		input.setSource(source);
	}

	/**
	 * Multiplies all the samples currently in the buffer by a fade in curve
	 * letting through a slowly increasing amount of the input signal.
	 * 
	 * @return True if the fade in reached full volume.
	 */
	private boolean fadeIn()
	{
		// The loop steps two shorts per frame (i++ in the body), so one fade step covers both
		// channels. An odd buffer length would index past the end.
		for (int i = 0; i < buffer.length; i++)
		{
			if (fadeLevel < 44100)
			{
				fadeLevel++;
			}
			int currentVolume = volumeAt(fadeLevel);
			// Scaling by volume/32767 before the cast keeps the product within int range: 32767 *
			// 32767 fits.
			buffer[i] = (short) (buffer[i] * currentVolume / 32767);
			i++;
			buffer[i] = (short) (buffer[i] * currentVolume / 32767);
		}
		// 44100 steps, one per frame, make about one second at 44.1 kHz.
		return fadeLevel == 44100;
	}

	/**
	 * Same as fade in but with a decreasing signal.
	 */
	private boolean fadeOut()
	{
		for (int i = 0; i < buffer.length; i++)
		{
			if (fadeLevel > 0)
			{
				fadeLevel--;
			}

			int currentVolume = volumeAt(fadeLevel);
			buffer[i] = (short) (buffer[i] * currentVolume / 32767);
			i++;
			buffer[i] = (short) (buffer[i] * currentVolume / 32767);
		}
		return fadeLevel == 0;
	}

	/**
	 * Returns the volume at a given index in the fade in curve.
	 * @param sample
	 * @return 
	 */
	private int volumeAt(int sample)
	{
		// The first 2048 frames are silent. The remaining 42052 frames map onto 0..1 of the curve,
		// so 2048 + 42052 = 44100 reaches full volume.
		if (sample < 2048)
		{
			return 0;
		} else
		{
			return (int) (fadeCurve.valueAt((sample - 2048) / 42052.0) * 32767.0);
		}
	}

	/**
	 * Stops the playback of sound till the subsequent call to start and clears buffers if possible.
	 */
	protected abstract void pauseOutput();

	/**
	 * Sleeps for approximatly the amount of time needed to process a full
	 * buffer worth of data
	 */
	private void sleepWhileIdle()
	{
		try
		{
			if (blockSize == -1)
			{
				Thread.sleep(200L);
			} else
			{
				// blockSize is in bytes. 4096 * 125 / 44100 gives 11 ms.
				Thread.sleep(blockSize * 125 / 44100);
			}
		} catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Number of frames read from the source
	 */
	long bytesRead = 0;

	/**
	 * Time difference between frame count and actual playback
	 */
	private long baseTime;

	/**
	 * Last know state
	 */
	int state;

	/**
	 * The state updater updates the state with respect to the mode in which the player is running
	 */
	private final ScheduledTask stateListener;

	/**
	 * Recomputes timers (offset, position) based on actually played audio
	 */
	private void updatePosition()
	{
		long timerFrames =  getTime();
		// 44100 frames read give 1000 ms. baseTime keeps the gap to the clock, so getPosition
		// follows the frames actually read.
		long byteTime = bytesRead * 1000L / 44100L; 
		baseTime = byteTime - timerFrames;
                timer.advance(byteTime);
	}

	/**
	 * Reopens the output when the input changed or after the player was closed
	 */
	private void prepareSource()
	{
		// State 9 (closed) forces a reopen even when the input is unchanged.
		if ((lastSourceId == input.version) && (state != 9))
		{
			return;
		}
		lastSourceId = input.version;

		pauseOutput();
		closeOutput();
		blockSize = input.blockSize;
		openOutput(input.outputDevice, blockSize);

		// Example: a 4096 byte block gives 768 + 1024 = 1792 frames.
		targetLatency = 768 + blockSize / 4;
		applyDelay();

		state = 6;
	}

	/**
	 * Returns true if the output device is open
	 * @return 
	 */
	protected abstract boolean isOpen();

	/**
	 * Closes the output temporarily but does not flush data.
	 */
	protected abstract void closeOutput();

	/**
	 * Apply an output device
	 * @param device
	 * @param blockSize 
	 */
	protected abstract void openOutput(Object device, int blockSize);

	/**
	 * Returns the number of frames in a block
	 */
	public int getFrameCount()
	{
		return input.blockSize / 4;
	}

	public void setLatency(int frames)
	{
		// Four bytes per stereo 16-bit frame. The holder is notified only when the value changes.
		int bytes = frames << 2;
		if (bytes < minLatency)
		{
			bytes = minLatency;
		}

		input.setBlockSize(bytes);
	}

	/**
	 * Called from user.
	 * @param object either the device of null for the default device
	 */
	public void setOutputDevice(Object object)
	{
            input.setOutputDevice(object);
	}

	public void setDelay(int millis)
	{
		// Converts to frames despite the name: 10 ms becomes 441.
		this.delayMillis = millis * 44100 / 1000;
		applyDelay();
	}

	final void applyDelay()
	{
		// A nonzero user delay replaces the block-derived latency; the offset is always added.
		latency = delayMillis != 0 ? delayMillis : targetLatency;
		latency += offset;
		// latency is in frames and is converted back to milliseconds for the timer.
		timer.setDelay(latency * 1000 / 44100);
	}

	/**
	 * Fills the buffer with as much data as possible from source.
	 * @return 
	 */
	private int readBlock()
	{
		int read = source.fillBlock(buffer);
		// read counts shorts, so halving it gives frames.
		bytesRead += (long) (read >> 1);
		return read;
	}

	@Override
	public void onWake(long time)
	{
                this.pendingEvents.enable();
                        
		// renew source
		prepareSource();
		
		if (this.isOpen())
		{
			// Runs until requestStop or close sets wakeRequested. An unknown state loops without
			// doing anything.
			while (!wakeRequested)
			{
				updatePosition();
				switch (state)
				{
				case 7: // fading in
					processFadeIn();
					break;
				case 5: // fading out
					processFadeOut();
					break;
				case 4: // playing
					processPlaying();
					break;
				case 8: // buffering
					processBuffering();
					break;
				case 6: // idle
					processIdle();
					break;
				default:
					continue;
				}
			}
		}
                this.pendingEvents.disable();
	}

	/**
	 * Buffer until the buffer has been refilled.
	 */
	private void processBuffering()
	{
		switch (mode)
		{
		case 1: // playing

			// try to fill the one block
			int read = readBlock(); 
			// Playback starts only on a full block, so a short read keeps waiting rather than
			// playing a partial buffer.
			if (read == buffer.length)
			{
				// has read one block
				fadeLevel = 0;
				state = 7;
				fadeIn();
				
				// start up playback
				start();
				
				// write what we have read to the buffer
				writeBlock(read);
			} else
			{
				// retry in a while or response to requests
				sleepWhileIdle();
			}
			break;

		case 2: // paused
			requestStop();
			break;

		case 3: // closed
			requestStop();
			close();
			break;
		}
	}

	/**
	 * Write amount of sample to the HW
	 * @param amount
	 */
	protected abstract void writeBlock(int amount);

	/**
	 * Start HW playback
	 */
	protected abstract void start();

	/**
	 * Wait while the state is idle
	 */
	private void processIdle()
	{
		switch (mode)
		{
		case 1: // playing
			state = 7;
			start();
			break;

		case 2: // paused
			requestStop();
			break;

		case 3: // closed
			close();
			break;
		}
	}

	/**
	 * Fade in until a certain amount of data already in the fade
	 */
	private void processFadeIn()
	{
		switch (mode)
		{
		case 1: // playing

			// read block and apply fade in
			int read = readBlock();
			boolean isFadedIn = fadeIn();
			
			if (read > 0)
			{
				writeBlock(read);
			}
			
			// progress to streaming
			if (read < buffer.length)
			{
				drain();
				state = 8;
			} else if (isFadedIn)
			{
				state = 4;
			}
			break;

		case 2: // paused
			state = 5;
			break;

		case 3: // closed
			pauseOutput();
			close();
			break;
		}
	}

	/**
	 * Causes the pending data to be drained
	 */
	protected abstract void drain();

	/**
	 * Fades out the buffer
	 */
	private void processFadeOut()
	{
		switch (mode)
		{
		case 1: // playing

			// switch to fade in. drop the old buffer
			state = 7;
			break;

		case 2: // paused

			// read block and apply fade out, drop the buffer
			int read = readBlock();
			boolean faded = fadeOut();

			if (read > 0)
			{
				writeBlock(read);
			}

			if (read < buffer.length)
			{
				drain();
				state = 8;
			} else if (faded)
			{
				// end of faded out, enter idle
				drain();
				requestStop();
			}
			break;

		case 3: // closed
			pauseOutput();
			close();
			break;
		}
	}

	/**
	 * Processing while playing
	 */
	private void processPlaying()
	{
		switch (mode)
		{
		case 1: // playing
			// buffer and continue playing
			int read = readBlock();
			if (read > 0)
			{
				writeBlock(read);
			}
			// read too little to fill a buffer => drain and buffer
			if (read < buffer.length)
			{
				drain();
				state = 8;
			}
			break;

		case 2: // paused
			state = 5;
			break;

		case 3: // closed
			pauseOutput();
			close();
			break;
		}
	}

	/**
	 * Stops playback
	 */
	void requestStop()
	{
		state = 6;
		wakeRequested = true;
	}

	/**
	 * Closes this player.
	 */
	protected void close()
	{
		wakeRequested = true;
		// State 9 makes the next prepareSource reopen the output.
		state = 9;
		source = null;
	}

	/**
	 * Curve used for fading
	 */
	private static final DecibelScale fadeCurve = new DecibelScale();
}
