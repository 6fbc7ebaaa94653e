/*
 * Cue token that stores one speed sample: its index, end time and start time hold the sample
 * position and the speeds in front and behind.
 */
package org.elrotra.bpmdj.mixedit.query;

import org.elrotra.bpmdj.mixedit.beatgraph.CueToken;
import org.elrotra.bpmdj.mixedit.changes.MixEntry;
import org.elrotra.bpmdj.mixedit.changes.SpeedSample;
import org.elrotra.bpmdj.mixedit.changes.SpeedSampleBuilder;

public class Extent extends CueToken {
  /**
   * Registers a new Extent, places it at the mix entry's index and copies the sample in;
   * fireChange maps the same fields back.
   */
  public static void createFrom(MixEntry mix, SpeedSample sample) {
    Extent e = Extent.register();
    e.setPosition(mix.index, e.page);
    e.setIndex(sample.getAtSample());
    e.setEndTime(sample.getSpeedInFront());
    e.setStartTime(sample.getSpeedBehind());
  }

  public SpeedSample fireChange() {
    SpeedSampleBuilder _retval = SpeedSample.newBuilder();
    _retval.setAtSample(this.getIndex());
    _retval.setSpeedInFront(this.getEndTime());
    _retval.setSpeedBehind(this.getStartTime());
    return _retval.build();
  }

  /**
   * True when either speed is positive; an end time of 0 and a start time of -3 give false.
   */
  public boolean isNonEmpty() {
    return this.getEndTime() > 0 || this.getStartTime() > 0;
  }
}
