/*
 * Plays 16-bit stereo PCM through a Java Sound SourceDataLine opened on the mixer chosen in a
 * MixerModel, and supplies the device hooks that the BufferedPlayer loop calls. writeBlock copies
 * each block of interleaved shorts into the current SpectrumFrame's channel arrays and into a
 * little-endian byte buffer; once that buffer is full it is written to the line and the frame pool
 * advances. Changes to the selected mixer arrive through a DeviceListener. openOutput reports the
 * opened mixer, or the failure message, back through the model. Static helpers list and look up
 * the mixers that support the player's format.
 */
package org.elrotra.bpmdj.mixedit.audio;

import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.elrotra.bpmdj.mixedit.spectrum.FramePool;
import org.elrotra.bpmdj.mixedit.spectrum.SpectrumFrame;

/**
 * A player that plays to a sourcedataline.
 */
public class JavaSoundPlayer extends BufferedPlayer
{
	protected SourceDataLine line;
	/**
	 * 44.1 kHz, signed 16-bit, little-endian stereo, so one frame is 4 bytes; availableMixers
	 * filters on this same format.
	 */
	private static final AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100.0F,
			16, 2, 2 * 2, 44100.0F, false);

        /**
         * Model containing the mixer selection state
         */
        final MixerModel model;

	/**
	 * Pool of frames that receive the played samples.
	 */
	private final FramePool ringBuffer;

	private SpectrumFrame currentChunk;

	private int byteIndex;
	private int sampleIndex;
	/**
	 * Two bytes per short of buffer: 1536 shorts give 3072 bytes, which is 768 stereo frames per
	 * flush.
	 */
	private final byte[] byteBuffer;

	/**
	 * @param name
	 * @param model
	 */
	public JavaSoundPlayer(String name, MixerModel model)
	{
		super(name);
                
		// Created with buffer.length / 2 = 768, the number of stereo frames that byteBuffer holds.
		this.ringBuffer = new FramePool(buffer.length / 2);
		this.currentChunk = this.ringBuffer.advance();
		this.byteBuffer = new byte[buffer.length * 2];
                this.model = model;
		
                model.selectedMixer.addObserver(new DeviceListener(this, model));
		newTimer();
	}

	@Override
	protected int getBlockSize()
	{
		// Measured in bytes; the base class uses it as the floor for minLatency, so setLatency
		// never asks for less than 4096 bytes (1024 frames).
		return 4096;
	}

	@Override
	public long getTime()
	{
		// Monotonic milliseconds taken from nanoTime; the base class uses them in updatePosition
		// and getPosition.
		return System.nanoTime() / 1000000L;
	}

	@Override
	protected void pauseOutput()
	{
		// Returns early when openOutput left no line; otherwise stop and flush drop the audio
		// still queued in the line.
		if (line == null) return;
		line.stop();
		line.flush();
	}

	@Override
	protected void start()
	{
		line.start();
	}

	@Override
	protected void drain()
	{
		// Blocks until the queued audio has played, then stops the line.
		line.drain();
		line.stop();
	}

	@Override
	protected void openOutput(Object object, int blockSize)
	{
		// try to open the SDL translated from the mixer device
		DataLine.Info dataLineInfo = new DataLine.Info(SourceDataLine.class,
				format);
		try
		{
                    // A null device leaves no line, so isOpen is false and the base loop does no
                    // work until a device is set.
                    if (object==null) { this.line = null; }
                    else
                    {
                        Mixer mixer = AudioSystem.getMixer((Mixer.Info) object);
                        if (mixer==null) { this.line = null; }
                        else { this.line = (SourceDataLine) mixer.getLine(dataLineInfo); }
                    }
		} catch (LineUnavailableException | IllegalArgumentException ex)
		{
			this.line = null;
                        // The failure text is published; a mixer lookup that returns null leaves
                        // the message unchanged.
                        model.statusMessage.setValue(ex.getMessage());
		}
		
                // try opening the line
		if (this.line != null)
		{
                    try
                    {
                            // blockSize is the line's buffer size in bytes, which prepareSource
                            // takes from the SourceHolder.
                            line.open(format, blockSize);
                            model.statusMessage.setValue((String)null);
                            // Recorded only after a successful open, so defaultMixer shows the
                            // mixer that was actually opened.
                            model.defaultMixer.setMixer((Mixer.Info)object);
                    }
                    catch (LineUnavailableException ex)
                    {
                            this.line = null;
                            model.statusMessage.setValue(ex.getMessage());
                            model.defaultMixer.setMixer((Mixer.Info)null);
                    }
		}
                else
                {
                    // no line available
                    model.defaultMixer.setMixer((Mixer.Info)null);
                }
	}

	@Override
	protected void closeOutput()
	{
		if (line == null) return;
		line.close();
	}

	@Override
	protected boolean isOpen()
	{
		return line != null;
	}

	@Override
	protected void close()
	{
		// Unlike closeOutput, which keeps the reference, this drops the line, so isOpen becomes
		// false.
		super.close();
		if (line != null)
		{
			line.close();
		}
		line = null;
	}

	public final SpectrumFrame currentFrame()
	{
		return this.ringBuffer.getCurrent();
	}

	/**
	 * Adds the block to a buffer partially filled with samples
	 */
	@Override
	protected void writeBlock(int count)
	{
		// Reads count shorts as left/right pairs, each pair becoming 4 bytes with the low byte
		// first. From byteIndex 0, a full 1536-short block fills byteBuffer exactly and flushes on
		// its last pair. A shorter block leaves byteIndex partway, and the next call continues
		// from there.
		for (int i = 0; i < count;)
		{
			short left = buffer[i++];
			currentChunk.leftChannel[sampleIndex] = left;
			byteBuffer[byteIndex++] = (byte) (left & 0xff);
			byteBuffer[byteIndex++] = (byte) ((left >> 8) & 0xff);

			short right = buffer[i++];
			currentChunk.rightChannel[sampleIndex++] = right;
			byteBuffer[byteIndex++] = (byte) (right & 0xff);
			byteBuffer[byteIndex++] = (byte) ((right >> 8) & 0xff);
			
			if (byteIndex == byteBuffer.length)
			{
				flushToLine();
			}
		}
	}

	/**
	 * Writes the internal byte buffer to the line.
	 */
	private void flushToLine()
	{
		// push data to line
		int offset = 0;
		// line.write may accept fewer bytes than asked, so the loop repeats until all bytes up to
		// byteIndex are written.
		while (offset < byteIndex)
		{
			int target = byteIndex - offset;
			int written = line.write(byteBuffer, offset, target);
			offset += written;
		}
		// A new frame starts with each flush, so a frame's samples match one write to the line.
		currentChunk = ringBuffer.advance();
		byteIndex = 0;
		sampleIndex = byteIndex / 2;
	}

	public int getChunkSize()
	{
		// 768, the stereo frames in one flushed chunk.
		return buffer.length / 2;
	}

	/**
	 * The format the line is opened with (44.1 kHz, 16 bit, stereo)
	 */
	public AudioFormat getFormat()
	{
		return format;
	}

	/**
	 * Returns a plausible default mixer, or null if none found
	 */
	public static Mixer.Info firstAvailableMixer()
	{
		ArrayList mixers = availableMixers();
		if (mixers.size() == 0)
		{
			return null;
		} else
		{
			return (Mixer.Info) mixers.get(0);
		}
	}
	
	public static String describeMixer(Mixer.Info info)
	{
		// The name and description are joined with no separator; findMixer matches this exact
		// string.
		return info.getName() + info.getDescription();
	}

	/**
	 * Translates strings (such as those returned by {@link #describeMixer(javax.sound.sampled.Mixer.Info) }  to {@link Mixer.Info }
	 * @param whichInfo
	 * @return 
	 */
	static Mixer.Info findMixer(String whichInfo)
	{
            if (whichInfo == null) return null;
		// Returns null for null input or when no listed mixer has a matching description.
		for (Mixer.Info info : (ArrayList<Mixer.Info>) availableMixers())
		{
			if (describeMixer(info).equals(whichInfo))
			{
				return info;
			}
		}
		return null;
	}

	public static ArrayList availableMixers()
	{
		ArrayList<Mixer.Info> result = new ArrayList<>();
		for (Mixer.Info info : AudioSystem.getMixerInfo())
		{
			try
			{
				Mixer mixer = AudioSystem.getMixer(info);
				// Skips mixers that cannot be obtained, as well as lookups that throw
				// IllegalArgumentException.
				if (mixer == null) continue;

				for (Line.Info lineInfo : mixer.getSourceLineInfo())
				{

					// A mixer is added once for each matching source line, so it can appear more
					// than once.
					if (SourceDataLine.class.isAssignableFrom(lineInfo.getLineClass()))
					{
						DataLine.Info dlInfo = (DataLine.Info) lineInfo;
						if (dlInfo.isFormatSupported(JavaSoundPlayer.format))
						{
							result.add(info);
						}
					}
				}
			} catch (IllegalArgumentException ex)
			{
				// ignore errors
			}
		}
		return result;
	}
}
