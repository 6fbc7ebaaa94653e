package org.elrotra.stubs.sound;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for a sound card: a mixer with source lines only, each a {@link NullLine}.
 */
public class NullMixer implements Mixer
{
	static final Mixer.Info INFO = new Mixer.Info("Null output", "elrotra stubs",
			"Stand-in sound device that plays nothing at the pace of real time", "1.0") {};

	static final AudioFormat FORMAT = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100.0F, 16, 2, 4,
			44100.0F, false);

	static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[] { FORMAT }, 4, 4 * 44100);

	private final List<Line> open = new ArrayList<>();

	@Override
	public Mixer.Info getMixerInfo()
	{
		return INFO;
	}

	@Override
	public Line.Info[] getSourceLineInfo()
	{
		return new Line.Info[] { LINE_INFO };
	}

	@Override
	public Line.Info[] getTargetLineInfo()
	{
		return new Line.Info[0];
	}

	@Override
	public Line.Info[] getSourceLineInfo(Line.Info info)
	{
		return LINE_INFO.matches(info) ? getSourceLineInfo() : new Line.Info[0];
	}

	@Override
	public Line.Info[] getTargetLineInfo(Line.Info info)
	{
		return new Line.Info[0];
	}

	@Override
	public boolean isLineSupported(Line.Info info)
	{
		return LINE_INFO.matches(info);
	}

	@Override
	public Line getLine(Line.Info info) throws LineUnavailableException
	{
		if (!isLineSupported(info)) throw new IllegalArgumentException("line not supported: " + info);
		return new NullLine(this);
	}

	@Override
	public int getMaxLines(Line.Info info)
	{
		return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
	}

	synchronized void opened(Line line, boolean isOpen)
	{
		if (isOpen) open.add(line);
		else open.remove(line);
	}

	@Override
	public synchronized Line[] getSourceLines()
	{
		return open.toArray(new Line[0]);
	}

	@Override
	public Line[] getTargetLines()
	{
		return new Line[0];
	}

	@Override
	public void synchronize(Line[] lines, boolean maintainSync)
	{
		throw new IllegalArgumentException("synchronization not supported");
	}

	@Override
	public void unsynchronize(Line[] lines)
	{
		throw new IllegalArgumentException("synchronization not supported");
	}

	@Override
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
	{
		return false;
	}

	@Override
	public Line.Info getLineInfo()
	{
		return new Line.Info(Mixer.class);
	}

	@Override
	public void open()
	{
	}

	@Override
	public void close()
	{
	}

	@Override
	public boolean isOpen()
	{
		return true;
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
	}

	@Override
	public void removeLineListener(LineListener listener)
	{
	}
}
