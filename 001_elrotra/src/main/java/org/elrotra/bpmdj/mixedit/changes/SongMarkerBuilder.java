/*
 * Gathers the values of a SongMarker2 one setter at a time, recording for each a has-flag that
 * starts false and becomes true when its setter runs. Setters return this builder for chaining and
 * may be called again to overwrite a value; build passes the builder to the SongMarker2
 * constructor, which throws when any of the four song ids, samples per measure or start samples
 * was never set.
 */
package org.elrotra.bpmdj.mixedit.changes;

public class SongMarkerBuilder
  {
  long songGid1;
  boolean hasSongGid1 = false;
  long songGid2;
  boolean hasSongGid2 = false;
  long songGid3;
  boolean hasSongGid3 = false;
  long songGid4;
  boolean hasSongGid4 = false;
  int samplesPerMeasure;
  boolean hasSamplesPerMeasure = false;
  int startSamples;
  boolean hasStartSamples = false;
  double startOct;
  boolean hasStartOct = false;
  double stopOct;
  boolean hasStopOct = false;
  double bend;
  boolean hasBend = false;

  /**
   * Package-private, so code outside this package gets a builder through SongMarker2.newBuilder.
   */
  SongMarkerBuilder()
    {
    super();
    }

  public SongMarkerBuilder setSongGid1(final long f)
    {
    songGid1 = f;
    hasSongGid1 = true;
    return this;
    }

  public SongMarkerBuilder setSongGid2(final long f)
    {
    songGid2 = f;
    hasSongGid2 = true;
    return this;
    }

  public SongMarkerBuilder setSongGid3(final long f)
    {
    songGid3 = f;
    hasSongGid3 = true;
    return this;
    }

  public SongMarkerBuilder setSongGid4(final long f)
    {
    songGid4 = f;
    hasSongGid4 = true;
    return this;
    }

  public SongMarkerBuilder setSamplesPerMeasure(final int f)
    {
    samplesPerMeasure = f;
    hasSamplesPerMeasure = true;
    return this;
    }

  public SongMarkerBuilder setStartSamples(final int f)
    {
    startSamples = f;
    hasStartSamples = true;
    return this;
    }

  public SongMarkerBuilder setStartOct(final double f)
    {
    startOct = f;
    hasStartOct = true;
    return this;
    }

  public SongMarkerBuilder setStopOct(final double f)
    {
    stopOct = f;
    hasStopOct = true;
    return this;
    }

  public SongMarkerBuilder setBend(final double f)
    {
    bend = f;
    hasBend = true;
    return this;
    }

  /**
   * Each call makes a new marker from the current values, so one builder can yield several.
   */
  public SongMarker2 build()
    {
    return new SongMarker2(this);
    }

  }
