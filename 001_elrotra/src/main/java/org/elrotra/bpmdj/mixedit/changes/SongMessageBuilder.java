/*
 * Collects song fields through chained setters, each storing a value and raising its presence
 * flag; build hands the whole builder to SongMessage, which reads these package-private fields
 * directly. Repeated fields accumulate in vectors that start empty and grow in call order.
 */
package org.elrotra.bpmdj.mixedit.changes;

@SuppressWarnings("JavaAbbreviationUsage")
public class SongMessageBuilder {

  java.lang.String title;
  boolean hasTitle = false;
  java.lang.String dj;
  boolean hasDj = false;
  int lengthMinutes;
  /**
   * The three required flags are checked by SongMessage's constructor; the remaining flags decide
   * which optional fields get written.
   */
  boolean hasLengthMinutes = false;
  long createdAt;
  boolean hasCreatedAt = false;
  long updatedAt;
  boolean hasUpdatedAt = false;
  /**
   * Starts empty, so a message built here carries an empty list rather than null when nothing is
   * added.
   */
  java.util.Vector segments = new java.util.Vector();
  private boolean hasSegments = false;
  int automaticTempo;
  boolean hasAutomaticTempo = false;
  double maxSpeedChange;
  boolean hasMaxSpeedChange = false;
  float manualBpm;
  boolean hasManualBpm = false;
  double cueStrength;
  boolean hasCueStrength = false;
  double finalTempoChange;
  boolean hasFinalTempoChange = false;
  int timeStretcher;
  boolean hasTimeStretcher = false;
  java.lang.String description;
  boolean hasDescription = false;
  java.lang.String descriptionTags;
  boolean hasDescriptionTags = false;
  java.util.Vector candidates = new java.util.Vector();
  private boolean hasCandidates = false;
  java.util.Vector cellar = new java.util.Vector();
  private boolean hasCellar = false;

  SongMessageBuilder() {
  }

  public SongMessageBuilder setTitle(final java.lang.String value) {
    title = value;
    hasTitle = true;
    return this;
  }

  public SongMessageBuilder setDj(final java.lang.String value) {
    dj = value;
    hasDj = true;
    return this;
  }

  public SongMessageBuilder setLengthMinutes(final int value) {
    lengthMinutes = value;
    hasLengthMinutes = true;
    return this;
  }

  public SongMessageBuilder setCreatedAt(final long value) {
    createdAt = value;
    hasCreatedAt = true;
    return this;
  }

  public SongMessageBuilder setUpdatedAt(final long value) {
    updatedAt = value;
    hasUpdatedAt = true;
    return this;
  }

  /**
   * Appends in call order, which keeps segments in file order when parsing and in entry order in
   * Song.toMessage.
   */
  public SongMessageBuilder addSegment(final MixTransition value) {
    if (!hasSegments) {
      hasSegments = true;
    }
    segments.addElement(value);
    return this;
  }

  public SongMessageBuilder setAutomaticTempo(final int value) {
    automaticTempo = value;
    hasAutomaticTempo = true;
    return this;
  }

  public SongMessageBuilder setMaxSpeedChange(final double value) {
    maxSpeedChange = value;
    hasMaxSpeedChange = true;
    return this;
  }

  public SongMessageBuilder setManualBpm(final float value) {
    manualBpm = value;
    hasManualBpm = true;
    return this;
  }

  public SongMessageBuilder setCueStrength(final double value) {
    cueStrength = value;
    hasCueStrength = true;
    return this;
  }

  public SongMessageBuilder setFinalTempoChange(final double value) {
    finalTempoChange = value;
    hasFinalTempoChange = true;
    return this;
  }

  public SongMessageBuilder setTimeStretcher(final int value) {
    timeStretcher = value;
    hasTimeStretcher = true;
    return this;
  }

  public SongMessageBuilder setDescription(final java.lang.String value) {
    description = value;
    hasDescription = true;
    return this;
  }

  public SongMessageBuilder setDescriptionTags(final java.lang.String value) {
    descriptionTags = value;
    hasDescriptionTags = true;
    return this;
  }

  public SongMessageBuilder addCandidate(final SongGidMessage value) {
    if (!hasCandidates) {
      hasCandidates = true;
    }
    candidates.addElement(value);
    return this;
  }

  public SongMessageBuilder addCellarEntry(final org.elrotra.bpmdj.mixedit.changes.TransitionMessage value) {
    if (!hasCellar) {
      hasCellar = true;
    }
    cellar.addElement(value);
    return this;
  }

  /**
   * Each call creates a new message over the same vectors, so later additions show up in every
   * message already built.
   */
  public SongMessage build() {
    return new SongMessage(this);
  }
}
