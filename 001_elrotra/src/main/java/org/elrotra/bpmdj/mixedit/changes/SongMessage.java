/*
 * Holds one song's saved fields as an immutable value and converts it to and from a tagged form.
 * Length minutes, creation and update times are required; the rest are optional and carry a
 * presence flag, so toString, the size sum and the writer all skip unset ones. parse feeds each
 * tag into a SongMessageBuilder, decoding the three repeated fields into nested MixTransition,
 * SongGidMessage and TransitionMessage objects, and build enforces the required fields at the end.
 */
package org.elrotra.bpmdj.mixedit.changes;

import a.a.a.a.c_2;

@SuppressWarnings("JavaAbbreviationUsage")
public final class SongMessage extends a.a.a.a.a_2 {

  /**
   * Passed to every reader that parseFrom and parseField create, including the nested readers for
   * repeated fields.
   */
  private static a.a.a.a.a.a.b registry = a.a.a.a.a.a.a_2.a();
  private final java.lang.String title;
  /**
   * Each has flag records whether the builder set the value; only the cue strength flag is
   * exposed, and the other getters return 0 or null for unset fields.
   */
  private final boolean hasTitle;
  private final java.lang.String dj;
  private final boolean hasDj;
  private final int lengthMinutes;
  private final long createdAt;
  private final long updatedAt;
  /**
   * The three vectors are the builder's own instances, so anything added to the builder after
   * build also appears here.
   */
  private final java.util.Vector segments;
  private final int automaticTempo;
  private final boolean hasAutomaticTempo;
  private final double maxSpeedChange;
  private final boolean hasMaxSpeedChange;
  private final float manualBpm;
  private final boolean hasManualBpm;
  private final double cueStrength;
  private final boolean hasCueStrength;
  private final double finalTempoChange;
  private final boolean hasFinalTempoChange;
  private final int timeStretcher;
  private final boolean hasTimeStretcher;
  private final java.lang.String description;
  private final boolean hasDescription;
  private final java.lang.String descriptionTags;
  private final boolean hasDescriptionTags;
  private final java.util.Vector candidates;
  private final java.util.Vector cellar;

  /**
   * Rejects a builder missing any of the three required fields and names which were set, so parsed
   * input lacking one fails at build.
   */
  SongMessage(final SongMessageBuilder builder) {
    if ((!builder.hasLengthMinutes) || (!builder.hasCreatedAt) || (!builder.hasUpdatedAt)) {
      throw new a.a.a.a.e(""
              + "Not all required fields were included (false = not included in message), "
              + " length_minutes:" + builder.hasLengthMinutes + " created_at:" + builder.hasCreatedAt
              + " updated_at_time:" + builder.hasUpdatedAt + "");
    }
    this.title = builder.title;
    this.hasTitle = builder.hasTitle;
    this.dj = builder.dj;
    this.hasDj = builder.hasDj;
    this.lengthMinutes = builder.lengthMinutes;
    this.createdAt = builder.createdAt;
    this.updatedAt = builder.updatedAt;
    this.segments = builder.segments;
    this.automaticTempo = builder.automaticTempo;
    this.hasAutomaticTempo = builder.hasAutomaticTempo;
    this.maxSpeedChange = builder.maxSpeedChange;
    this.hasMaxSpeedChange = builder.hasMaxSpeedChange;
    this.manualBpm = builder.manualBpm;
    this.hasManualBpm = builder.hasManualBpm;
    this.cueStrength = builder.cueStrength;
    this.hasCueStrength = builder.hasCueStrength;
    this.finalTempoChange = builder.finalTempoChange;
    this.hasFinalTempoChange = builder.hasFinalTempoChange;
    this.timeStretcher = builder.timeStretcher;
    this.hasTimeStretcher = builder.hasTimeStretcher;
    this.description = builder.description;
    this.hasDescription = builder.hasDescription;
    this.descriptionTags = builder.descriptionTags;
    this.hasDescriptionTags = builder.hasDescriptionTags;
    this.candidates = builder.candidates;
    this.cellar = builder.cellar;
  }

  public java.lang.String getTitle() {
    return this.title;
  }

  public java.lang.String getDj() {
    return this.dj;
  }

  public int getLengthMinutes() {
    return this.lengthMinutes;
  }

  public long getCreatedAt() {
    return this.createdAt;
  }

  public long getUpdatedAt() {
    return this.updatedAt;
  }

  public java.util.Vector getSegments() {
    return this.segments;
  }

  public int getAutomaticTempo() {
    return this.automaticTempo;
  }

  public double getMaxSpeedChange() {
    return this.maxSpeedChange;
  }

  public float getManualBpm() {
    return this.manualBpm;
  }

  public double getCueStrength() {
    return this.cueStrength;
  }

  /**
   * Lets readers tell a stored 0.0 from an absent value; Song.applyMessage uses it to fall back to
   * 1.0.
   */
  public boolean hasCueStrengthSet() {
    return this.hasCueStrength;
  }

  public double getFinalTempoChange() {
    return this.finalTempoChange;
  }

  public int getTimeStretcher() {
    return this.timeStretcher;
  }

  public java.lang.String getDescription() {
    return this.description;
  }

  public java.lang.String getDescriptionTags() {
    return this.descriptionTags;
  }

  public java.util.Vector getCandidates() {
    return this.candidates;
  }

  public java.util.Vector getCellar() {
    return this.cellar;
  }

  /**
   * Required fields and all three lists are always printed, optional fields only when set, each
   * followed by three spaces.
   */
  @Override
  public java.lang.String toString() {
    java.lang.String string = "";
    string = string + this.getClass().getName() + "(";
    final java.lang.String separator = "   ";
    if (hasTitle) {
      string = string + "title = " + title + separator;
    }
    if (hasDj) {
      string = string + "dj = " + dj + separator;
    }
    string = string + "length_minutes = " + lengthMinutes + separator;
    string = string + "created_at = " + createdAt + separator;
    string = string + "updated_at_time = " + updatedAt + separator;
    string = string + "segments = " + segments + separator;
    if (hasAutomaticTempo) {
      string = string + "automaticTempo = " + automaticTempo + separator;
    }
    if (hasMaxSpeedChange) {
      string = string + "maxSpeedChange = " + maxSpeedChange + separator;
    }
    if (hasManualBpm) {
      string = string + "manualBpm = " + manualBpm + separator;
    }
    if (hasCueStrength) {
      string = string + "cueStrength = " + cueStrength + separator;
    }
    if (hasFinalTempoChange) {
      string = string + "finalTempoChange = " + finalTempoChange + separator;
    }
    if (hasTimeStretcher) {
      string = string + "timeStretcher = " + timeStretcher + separator;
    }
    if (hasDescription) {
      string = string + "description = " + description + separator;
    }
    if (hasDescriptionTags) {
      string = string + "descriptionTags = " + descriptionTags + separator;
    }
    string = string + "candidates = " + candidates + separator;
    string = string + "cellar = " + cellar + separator;
    string = string + ")";
    return string;
  }

  /**
   * Computes the serialized size of this message.
   */
  @Override
  public int b() {
    // Field numbers match the tags in parseField and the writer, and each optional term is added
    // under the same flag that decides whether it is written, so the sum and the written output
    // cover the same fields.
    int totalSize = 0;
    if (hasTitle) {
      totalSize += c_2.a(1, title);
    }
    if (hasDj) {
      totalSize += c_2.a(2, dj);
    }
    totalSize += c_2.a(3, lengthMinutes);
    totalSize += c_2.a(4, createdAt);
    totalSize += c_2.a(5, updatedAt);
    if (hasAutomaticTempo) {
      totalSize += c_2.a(12, automaticTempo);
    }
    if (hasMaxSpeedChange) {
      totalSize += c_2.a(13, maxSpeedChange);
    }
    if (hasManualBpm) {
      totalSize += c_2.a(14, manualBpm);
    }
    if (hasCueStrength) {
      totalSize += c_2.a(15, cueStrength);
    }
    if (hasFinalTempoChange) {
      totalSize += c_2.a(16, finalTempoChange);
    }
    if (hasTimeStretcher) {
      totalSize += c_2.a(17, timeStretcher);
    }
    if (hasDescription) {
      totalSize += c_2.a(20, description);
    }
    if (hasDescriptionTags) {
      totalSize += c_2.a(21, descriptionTags);
    }
    totalSize += computeRepeatedSize();
    return totalSize;
  }

  /**
   * The three repeated fields take the same extra 8 argument the writer passes for them, and are
   * summed even when empty.
   */
  private int computeRepeatedSize() {
    int totalSize = 0;
    totalSize += c_2.a(6, 8, segments);
    totalSize += c_2.a(22, 8, candidates);
    totalSize += c_2.a(23, 8, cellar);
    return totalSize;
  }

  /**
   * Writes in ascending field number; fields 3 to 6 and the two trailing lists are written
   * unconditionally.
   */
  @Override
  public void a(final a.a.a.a.c.a_2 out) throws java.io.UnsupportedEncodingException {
    if (hasTitle) {
      out.a(1, title);
    }
    if (hasDj) {
      out.a(2, dj);
    }
    out.a(3, lengthMinutes);
    out.a(4, createdAt);
    out.a(5, updatedAt);
    //noinspection unchecked
    out.a(6, 8, segments);
    if (hasAutomaticTempo) {
      out.a(12, automaticTempo);
    }
    if (hasMaxSpeedChange) {
      out.a(13, maxSpeedChange);
    }
    if (hasManualBpm) {
      out.a(14, manualBpm);
    }
    if (hasCueStrength) {
      out.a(15, cueStrength);
    }
    if (hasFinalTempoChange) {
      out.a(16, finalTempoChange);
    }
    if (hasTimeStretcher) {
      out.a(17, timeStretcher);
    }
    if (hasDescription) {
      out.a(20, description);
    }
    if (hasDescriptionTags) {
      out.a(21, descriptionTags);
    }
    //noinspection unchecked
    out.a(22, 8, candidates);
    //noinspection unchecked
    out.a(23, 8, cellar);
  }

  /**
   * Reads tags until one is zero or negative; build at the end throws if the input lacked a
   * required field.
   */
  static SongMessage parse(final a.a.a.a.a.a_2 in) throws java.io.IOException {
    int tag = readTag(in);
    final SongMessageBuilder builder = SongMessage.builder();
    while (tag > 0) {
      if (!parseField(in, builder, tag)) {
        // parse unknown tag as unknown fields.
        in.b();
      }
      tag = readTag(in);
    }
    return builder.build();
  }

  static int readTag(final a.a.a.a.a.a_2 in) throws java.io.IOException {
    return in.a();
  }

  /**
   * Returns true after storing the value of a known tag and false for any other, leaving unknown
   * tags to the caller.
   */
  static boolean parseField(
          final a.a.a.a.a.a_2 in, final SongMessageBuilder builder, final int tag)
          throws java.io.IOException {
    switch(tag) {
      default:
        return false;
      case 1: {
        builder.setTitle(in.b(tag));
        return true;
      }
      case 2: {
        builder.setDj(in.b(tag));
        return true;
      }
      case 3: {
        builder.setLengthMinutes(in.a(tag));
        return true;
      }
      case 4: {
        builder.setCreatedAt(in.f(tag));
        return true;
      }
      case 5: {
        builder.setUpdatedAt(in.f(tag));
        return true;
      }
      case 6: {
        // Each element is a byte array for one nested MixTransition, parsed with its own reader
        // over the shared registry until MixTransition.parseField reports a tag it does not
        // handle, then appended as a segment.
        java.util.Vector concatenated = in.g(tag);
        for (int i = 0; i < concatenated.size(); i++) {
          byte[] data = (byte[]) concatenated.elementAt(i);
          final MixTransitionBuilder subBuilder = MixTransition.newBuilder();
          a.a.a.a.a.a_2 subIn = new a.a.a.a.a.a_2(data, registry);
          {
            boolean done = false;
            while (!done) {
              final int subTag;
              subTag = readTag(subIn);
              done = !MixTransition.parseField(subIn, subBuilder, subTag);
            }
          }
          // Dropping the references lets each element's bytes be released before the next one is
          // read.
          data = null;
          subIn = null;
          builder.addSegment(subBuilder.build());
        }
        return true;
      }
      case 12: {
        builder.setAutomaticTempo(in.a(tag));
        return true;
      }
      case 13: {
        builder.setMaxSpeedChange(in.d(tag));
        return true;
      }
      case 14: {
        builder.setManualBpm(in.e(tag));
        return true;
      }
      case 15: {
        builder.setCueStrength(in.d(tag));
        return true;
      }
      case 16: {
        builder.setFinalTempoChange(in.d(tag));
        return true;
      }
      case 17: {
        builder.setTimeStretcher(in.a(tag));
        return true;
      }
      case 20: {
        builder.setDescription(in.b(tag));
        return true;
      }
      case 21: {
        builder.setDescriptionTags(in.b(tag));
        return true;
      }
      case 22: {
        // Same nested loop as for segments, with SongGidMessage.mergeField filling each candidate.
        java.util.Vector concatenated = in.g(tag);
        for (int i = 0; i < concatenated.size(); i++) {
          byte[] data = (byte[]) concatenated.elementAt(i);
          final SongGidMessageBuilder subBuilder = SongGidMessage.newBuilder();
          a.a.a.a.a.a_2 subIn = new a.a.a.a.a.a_2(data, registry);
          {
            boolean done = false;
            while (!done) {
              final int subTag;
              subTag = readTag(subIn);
              done = !SongGidMessage.mergeField(subIn, subBuilder, subTag);
            }
          }
          data = null;
          subIn = null;
          builder.addCandidate(subBuilder.build());
        }
        return true;
      }
      case 23: {
        // Same nested loop again, with TransitionMessage.readField filling a ConfigBuilder
        // appended to the cellar.
        java.util.Vector concatenated = in.g(tag);
        for (int i = 0; i < concatenated.size(); i++) {
          byte[] data = (byte[]) concatenated.elementAt(i);
          final ConfigBuilder subBuilder = TransitionMessage.newBuilder();
          a.a.a.a.a.a_2 subIn = new a.a.a.a.a.a_2(data, registry);
          {
            boolean done = false;
            while (!done) {
              final int subTag;
              subTag = readTag(subIn);
              done = !TransitionMessage.readField(subIn, subBuilder, subTag);
            }
          }
          data = null;
          subIn = null;
          builder.addCellarEntry(subBuilder.build());
        }
        return true;
      }
    }
  }

  /**
   * Parses the provided bytes and constructs a new message.
   */
  public static SongMessage parseFrom(final byte[] data) throws java.io.IOException {
    return SongMessage.parse(new a.a.a.a.a.a_2(data, registry));
  }

  /**
   * Starts with every flag false and empty lists, so build fails until the three required fields
   * are set.
   */
  public static SongMessageBuilder builder() {
    return new SongMessageBuilder();
  }
}
