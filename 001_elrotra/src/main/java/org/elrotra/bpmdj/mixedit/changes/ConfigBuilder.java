/*
 * Collects the settings of a TransitionMessage: start and end markers, gain, count, looped and
 * muted states, a listener and a ratio. Each setter stores its value, sets the matching has-flag
 * and returns this builder so calls can be chained, and build hands the builder itself to the
 * TransitionMessage constructor.
 */
package org.elrotra.bpmdj.mixedit.changes;

public class ConfigBuilder
  {
  SongMarker2 start;
  /**
   * Each has-flag starts false and turns true on the first set, so a field set to zero, false or
   * null can be told apart from one never set.
   */
  boolean hasStart = false;
  SongMarker2 end;
  boolean hasEnd = false;
  float gain;
  boolean hasGain = false;
  int count;
  boolean hasCount = false;
  boolean looped;
  boolean hasLooped = false;
  boolean muted;
  boolean hasMuted = false;
  TimeSeries listener;
  boolean hasListener = false;
  double ratio;
  boolean hasRatio = false;

  ConfigBuilder()
    {
    super();
    }

  public ConfigBuilder setStart(final SongMarker2 start)
    {
    this.start = start;
    this.hasStart = true;
    return this;
    }

  public ConfigBuilder setEnd(final SongMarker2 end)
    {
    this.end = end;
    this.hasEnd = true;
    return this;
    }

  public ConfigBuilder setGain(final float gain)
    {
    this.gain = gain;
    this.hasGain = true;
    return this;
    }

  public ConfigBuilder setCount(final int count)
    {
    this.count = count;
    this.hasCount = true;
    return this;
    }

  public ConfigBuilder setLooped(final boolean looped)
    {
    this.looped = looped;
    this.hasLooped = true;
    return this;
    }

  public ConfigBuilder setMuted(final boolean muted)
    {
    this.muted = muted;
    this.hasMuted = true;
    return this;
    }

  public ConfigBuilder setListener(final TimeSeries listener)
    {
    this.listener = listener;
    this.hasListener = true;
    return this;
    }

  public ConfigBuilder setRatio(final double ratio)
    {
    this.ratio = ratio;
    this.hasRatio = true;
    return this;
    }

  public TransitionMessage build()
    {
    return new TransitionMessage(this);
    }

  }
