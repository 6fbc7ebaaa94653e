/*
 * Immutable message with an optional int version and three optional TimeSeries, each beside a flag
 * saying whether it was set. The constructor copies a PlaylistMessageBuilder; b() totals the
 * encoded size of the set fields, a writes them, and mergeField fills a builder while parsing.
 * Unset fields are skipped by toString, b and a alike.
 */
package org.elrotra.bpmdj.mixedit.changes;

import a.a.a.a.c_2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class PlaylistMessage extends a.a.a.a.a_2 {
  private static a.a.a.a.a.a.b extensionRegistry =
    a.a.a.a.a.a.a_2.a();
  private final int version;
  /**
   * When false, getVersion returns 0, the builder's default for an unset int.
   */
  private final boolean hasVersion;


  public static PlaylistMessageBuilder newBuilder() {
    return new PlaylistMessageBuilder();
  }

  /**
   * No field is required, so a message built with nothing set is valid and its getters return null
   * or 0.
   */
  PlaylistMessage(PlaylistMessageBuilder builder) {
    version = builder.version;
    hasVersion = builder.hasVersion;
    filterType = builder.filterType;
    hasFilterType = builder.hasFilterType;
    pad = builder.pad;
    hasPad = builder.hasPad;
    volumes = builder.volumes;
    hasVolumes = builder.hasVolumes;
  }


  public int getVersion() {
    return version;
  }

  public boolean hasVersionField() { return hasVersion; }

  public TimeSeries getFilterType() {
    return filterType;
  }
  private final TimeSeries filterType;
  private final boolean hasFilterType;

  public TimeSeries getPad() {
    return pad;
  }
  private final TimeSeries pad;
  private final boolean hasPad;

  public TimeSeries getVolumes() {
    return volumes;
  }
  private final TimeSeries volumes;
  private final boolean hasVolumes;



  @Override
  public String toString() {
    // Only set fields appear, each followed by three spaces, e.g.
    // "org.elrotra.bpmdj.mixedit.changes.PlaylistMessage(version = 2   )" when only version is
    // set.
    String sep = "   ";
    String value= "";

    value += getClass().getName() + "(";
    if (hasVersion)
            value += ("version = " + version) + sep; 
    if (hasFilterType)
      value += ("filter_type = " + filterType) + sep;
    if (hasPad)
      value += ("pad = " + pad) + sep;
    if (hasVolumes)
      value += ("volumes = " + volumes) + sep;


    value += ")";
    return value;
  }

  /** Get the number of bytes in a computed serialized form of this message. */
  @Override
  public int b() {
    int serializedSize = 0;
    // Version counts under field number 4, as a writes it; the three TimeSeries are added by
    // computeOptionalSize.
    if (hasVersion)
      serializedSize += c_2.a(4, version);

    serializedSize += computeOptionalSize();
    return serializedSize;
  }
  private int computeOptionalSize() {
    int serializedSize = 0;
    if (hasFilterType)
      serializedSize += c_2.b(1, filterType.b());
    if (hasPad)
      serializedSize += c_2.b(2, pad.b());
    if (hasVolumes)
      serializedSize += c_2.b(3, volumes.b());
    return serializedSize;
  }

  /**
   * Serializes the message.
   */
  @Override
  public void a(a.a.a.a.c.a_2 output)
                      throws UnsupportedEncodingException {
    // Writes version first as field 4, then fields 1 to 3; the fields written here must match
    // those summed in b, or the size will be wrong.
    if (hasVersion)
      output.a(4, version);
    if (hasFilterType) {
      // Each nested message first passes its field number and its b() size to output.b, then
      // writes its body to the same output.
      output.b(1, filterType.b());
      filterType.a(output);
    }
    if (hasPad) {
      output.b(2, pad.b());
      pad.a(output);
    }
    if (hasVolumes) {
      output.b(3, volumes.b());
      volumes.a(output);
    }
  }

  static int readTag(a.a.a.a.a.a_2 input)
      throws IOException {
    return input.a();
  }
  
  static boolean mergeField(a.a.a.a.a.a_2 input,
	      PlaylistMessageBuilder builder,
	      int tag)
	      throws IOException {
    // Tags 1 to 3 are nested TimeSeries and 4 is the version; any other tag returns false so the
    // caller can handle it as unknown.
    switch(tag){
      case 1:
        // Each Vector element is a byte array parsed into its own TimeSeries; with several
        // elements each setFilterType overwrites the last, so the final one wins, and an empty
        // Vector leaves the field unset yet still returns true.
        Vector repeatedField1 = input.g(1);
        for (int i=0; i<repeatedField1.size(); i++) {
          byte b[] = (byte[])repeatedField1.elementAt(i);
          TimeSeriesBuilder subBuilder = TimeSeries.newBuilder();
          a.a.a.a.a.a_2 subMessageInput = new a.a.a.a.a.a_2(b, extensionRegistry);
          boolean done = false;
          int tag1 = -1;
          // Reads tags until TimeSeries.parseUnknownField declines one, which ends this
          // sub-message.
          while (!done) {
            tag1 = readTag(subMessageInput);
            if (!TimeSeries.parseUnknownField(subMessageInput, subBuilder, tag1)) {
              // end of input or unknown field
              done = true;
            }
          }
          subMessageInput = null;
          b = null;
          builder.setFilterType(subBuilder.build());
        }
        return true;
      case 2:
        // Same parsing as field 1, stored as pad.
        Vector repeatedField2 = input.g(2);
        for (int i=0; i<repeatedField2.size(); i++) {
          byte b[] = (byte[])repeatedField2.elementAt(i);
          TimeSeriesBuilder subBuilder = TimeSeries.newBuilder();
          a.a.a.a.a.a_2 subMessageInput = new a.a.a.a.a.a_2(b, extensionRegistry);
          boolean done = false;
          int tag1 = -1;
          while (!done) {
            tag1 = readTag(subMessageInput);
            if (!TimeSeries.parseUnknownField(subMessageInput, subBuilder, tag1)) {
              // end of input or unknown field
              done = true;
            }
          }
          subMessageInput = null;
          b = null;
          builder.setPad(subBuilder.build());
        }
        return true;
      case 3:
        // Same again for field 3, stored as volumes.
        Vector repeatedField3 = input.g(3);
        for (int i=0; i<repeatedField3.size(); i++) {
          byte b[] = (byte[])repeatedField3.elementAt(i);
          TimeSeriesBuilder subBuilder = TimeSeries.newBuilder();
          a.a.a.a.a.a_2 subMessageInput = new a.a.a.a.a.a_2(b, extensionRegistry);
          boolean done = false;
          int tag1 = -1;
          while (!done) {
            tag1 = readTag(subMessageInput);
            if (!TimeSeries.parseUnknownField(subMessageInput, subBuilder, tag1)) {
              // end of input or unknown field
              done = true;
            }
          }
          subMessageInput = null;
          b = null;
          builder.setVolumes(subBuilder.build());
        }
        return true;
      case 4:
              builder.setVersion(input.a(tag));
        return true;
      default:
        return false;
    }
  }
  
}
