package org.elrotra.stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a sound card's output line: takes 44.1 kHz 16-bit stereo bytes into a buffer that
 * drains at the pace of real time while started, blocks writes while the buffer is full, and
 * reports the position of the frames "played". The sound itself is discarded.
 */
public class NullLine implements SourceDataLine
{
	private final NullMixer mixer;
	private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
	private AudioFormat format = NullMixer.FORMAT;
	private int bufferBytes = 44100;
	private boolean open;
	private boolean running;
	/** Frames taken by write. */
	private long written;
	/** Frames played up to markNanos. */
	private long played;
	private long markNanos;

	NullLine(NullMixer mixer)
	{
		this.mixer = mixer;
	}

	/** Brings played up to now; playing stops at the frames written (underrun). */
	private long position()
	{
		if (running)
		{
			long now = System.nanoTime();
			long frames = played + (long) ((now - markNanos) * (double) format.getFrameRate() / 1e9);
			played = Math.min(frames, written);
			markNanos = now;
		}
		return played;
	}

	@Override
	public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException
	{
		if (!NullMixer.FORMAT.matches(format)) throw new IllegalArgumentException("format not supported: " + format);
		if (open) return;
		this.format = format;
		int frame = format.getFrameSize();
		this.bufferBytes = Math.max(frame, bufferSize - bufferSize % frame);
		open = true;
		mixer.opened(this, true);
		fire(LineEvent.Type.OPEN);
	}

	@Override
	public void open(AudioFormat format) throws LineUnavailableException
	{
		open(format, 44100);
	}

	@Override
	public void open() throws LineUnavailableException
	{
		open(NullMixer.FORMAT);
	}

	@Override
	public int write(byte[] b, int off, int len)
	{
		int frame = format.getFrameSize();
		if (len % frame != 0) throw new IllegalArgumentException("not a whole number of frames: " + len);
		int done = 0;
		synchronized (this)
		{
			while (done < len && open)
			{
				long space = bufferBytes / frame - (written - position());
				if (space > 0)
				{
					int frames = (int) Math.min(space, (len - done) / frame);
					written += frames;
					done += frames * frame;
					continue;
				}
				try
				{
					// Started: sleep till about one frame has played; stopped: till start/flush/close.
					wait(running ? 1 : 20);
				} catch (InterruptedException ex)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return done;
	}

	@Override
	public void drain()
	{
		synchronized (this)
		{
			while (open && running && position() < written)
			{
				try
				{
					wait(1);
				} catch (InterruptedException ex)
				{
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	@Override
	public synchronized void flush()
	{
		written = position();
		notifyAll();
	}

	@Override
	public synchronized void start()
	{
		if (running || !open) return;
		position();
		markNanos = System.nanoTime();
		running = true;
		notifyAll();
		fire(LineEvent.Type.START);
	}

	@Override
	public synchronized void stop()
	{
		if (!running) return;
		position();
		running = false;
		notifyAll();
		fire(LineEvent.Type.STOP);
	}

	@Override
	public synchronized void close()
	{
		if (!open) return;
		stop();
		open = false;
		written = played = 0;
		mixer.opened(this, false);
		notifyAll();
		fire(LineEvent.Type.CLOSE);
	}

	private void fire(LineEvent.Type type)
	{
		LineEvent event = new LineEvent(this, type, played);
		for (LineListener l : listeners) l.update(event);
	}

	@Override
	public synchronized boolean isRunning()
	{
		return running;
	}

	@Override
	public synchronized boolean isActive()
	{
		return running && position() < written;
	}

	@Override
	public AudioFormat getFormat()
	{
		return format;
	}

	@Override
	public int getBufferSize()
	{
		return bufferBytes;
	}

	@Override
	public synchronized int available()
	{
		return bufferBytes - (int) (written - position()) * format.getFrameSize();
	}

	@Override
	public int getFramePosition()
	{
		return (int) getLongFramePosition();
	}

	@Override
	public synchronized long getLongFramePosition()
	{
		return position();
	}

	@Override
	public long getMicrosecondPosition()
	{
		return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
	}

	@Override
	public float getLevel()
	{
		return AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public Line.Info getLineInfo()
	{
		return NullMixer.LINE_INFO;
	}

	@Override
	public synchronized boolean isOpen()
	{
		return open;
	}

	@Override
	public Control[] getControls()
	{
		return new Control[0];
	}

	@Override
	public boolean isControlSupported(Control.Type control)
	{
		return false;
	}

	@Override
	public Control getControl(Control.Type control)
	{
		throw new IllegalArgumentException("no controls");
	}

	@Override
	public void addLineListener(LineListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeLineListener(LineListener listener)
	{
		listeners.remove(listener);
	}
}
