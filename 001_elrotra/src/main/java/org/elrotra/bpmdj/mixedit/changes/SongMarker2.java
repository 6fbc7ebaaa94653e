/*
 * Holds one song marker in final fields: four long song ids, samples per measure and start sample
 * are required, while startOct, stopOct and bend are optional, each paired with a presence flag. A
 * marker is built from a SongMarkerBuilder, whose values the constructor copies after checking the
 * required flags. b totals per-field amounts from c_2.a, a passes the same fields to an output,
 * and the static readField maps a field number back onto a builder setter.
 */
package org.elrotra.bpmdj.mixedit.changes;

import a.a.a.a.c_2;

import java.io.IOException;

/**
 * Marks the position in a song
 */
public final class SongMarker2 extends a.a.a.a.a_2
  {

    private static a.a.a.a.a.a.b factory = a.a.a.a.a.a.a_2.a();
    private final long songGid1;
    private final long songGid2;
    private final long songGid3;
    private final long songGid4;
    private final int samplesPerMeasure;
    private final int startSamples;
    private final double startOct;
    private final boolean hasStartOct;
    private final double stopOct;
    private final boolean hasStopOct;
    private final double bend;
    private final boolean hasBend;

    /**
     * Creates a new builder
     * @return a new builder
     */
    public static SongMarkerBuilder newBuilder() {
      return new SongMarkerBuilder();
    }

    SongMarker2(SongMarkerBuilder builder) {
      // All six required flags must be set or a.a.a.a.e is thrown, with a message listing each
      // flag as true or false; optional values may be missing and then stay at the builder's
      // default 0.0 with their flag false.
      if (!(builder.hasSongGid1 && builder.hasSongGid2 && builder.hasSongGid3 && builder.hasSongGid4 && builder.hasSamplesPerMeasure && builder.hasStartSamples)) {
        throw new a.a.a.a.e("Not all required fields were included (false = not included in message),  songGid1:" + builder.hasSongGid1 + " songGid2:" + builder.hasSongGid2 + " songGid3:" + builder.hasSongGid3 + " songGid4:" + builder.hasSongGid4 + " samplesPerMeasure:" + builder.hasSamplesPerMeasure + " startSamples:" + builder.hasStartSamples + "");
      }
      this.songGid1 = builder.songGid1;
      this.songGid2 = builder.songGid2;
      this.songGid3 = builder.songGid3;
      this.songGid4 = builder.songGid4;
      this.samplesPerMeasure = builder.samplesPerMeasure;
      this.startSamples = builder.startSamples;
      this.startOct = builder.startOct;
      this.hasStartOct = builder.hasStartOct;
      this.stopOct = builder.stopOct;
      this.hasStopOct = builder.hasStopOct;
      this.bend = builder.bend;
      this.hasBend = builder.hasBend;
    }

    /**
     * Required.
     * @return songGid1
     */
    public long getSongGid1() {
      return songGid1;
    }

    /**
     * Required.
     * @return songGid2
     */
    public long getSongGid2() {
      return songGid2;
    }

    /**
     * Required.
     * @return songGid3
     */
    public long getSongGid3() {
      return songGid3;
    }

    /**
     * Required.
     * @return songGid4
     */
    public long getSongGid4() {
      return songGid4;
    }

    /**
     * Required.
     * @return samplesPerMeasure
     */
    public int getSamplesPerMeasure() {
      return samplesPerMeasure;
    }

    /**
     * Required.
     * @return startSamples
     */
    public int getStartSamples() {
      return startSamples;
    }

    /**
     * Optional.
     * @return startOct
     */
    public double getStartOct() {
      // When no startOct was set this returns 0.0, the same as an explicit zero; only toString, b
      // and a consult hasStartOct.
      return startOct;
    }

    /**
     * Optional.
     * @return stopOct
     */
    public double getStopOct() {
      return stopOct;
    }

    /**
     * Optional.
     * @return bend
     */
    public double getBend() {
      return bend;
    }

    @Override
    public String toString() {
      // Three spaces follow every field, including the last, so a marker with only required values
      // prints as the class name followed by "(songGid1 = 1   ... startSamples = 6   )" with the
      // separator before the closing parenthesis.
      final String line_sep = "   ";
      String result = "" + getClass().getName() + "(";
      result += "songGid1 = " + songGid1 + line_sep;
      result += "songGid2 = " + songGid2 + line_sep;
      result += "songGid3 = " + songGid3 + line_sep;
      result += "songGid4 = " + songGid4 + line_sep;
      result += "samplesPerMeasure = " + samplesPerMeasure + line_sep;
      result += "startSamples = " + startSamples + line_sep;
      if (hasStartOct)
        result += "startOct = " + startOct + line_sep;
      if (hasStopOct)
        result += "stopOct = " + stopOct + line_sep;
      if (hasBend)
        result += "bend = " + bend + line_sep;
      result += ")";
      return result;
    }

    @Override
    public int b() {
      // Adds the value c_2.a returns for each field number paired with its value; numbers 1 to 6
      // always count, while 7 to 9 count only when their flag is set.
      int size = 0;
      size += c_2.a(1, songGid1);
      size += c_2.a(2, songGid2);
      size += c_2.a(3, songGid3);
      size += c_2.a(4, songGid4);
      size += c_2.a(5, samplesPerMeasure);
      size += c_2.a(6, startSamples);
      if (hasStartOct)
        size += c_2.a(7, startOct);
      if (hasStopOct)
        size += c_2.a(8, stopOct);
      if (hasBend)
        size += c_2.a(9, bend);
      size += unknownFieldsSize();
      return size;
    }

    private int unknownFieldsSize() {
      return 0;
    }

    @Override
    public void a(a.a.a.a.c.a_2 output) {
      // Uses the same field numbers, order and flag checks as b; changing the fields in one method
      // without the other makes the two disagree.
      output.a(1, songGid1);
      output.a(2, songGid2);
      output.a(3, songGid3);
      output.a(4, songGid4);
      output.a(5, samplesPerMeasure);
      output.a(6, startSamples);
      if (hasStartOct)
        output.a(7, startOct);
      if (hasStopOct)
        output.a(8, stopOct);
      if (hasBend)
        output.a(9, bend);
    }

    /**
     * Sets one field, chosen by its number, on the builder and returns true; numbers 1 to 4 go
     * through input.f into the long setters, 5 and 6 through input.a into the int setters, 7 to 9
     * through input.d into the double setters.
     */
    static boolean readField(a.a.a.a.a.a_2 input, SongMarkerBuilder builder, int field) throws IOException {
      boolean result = true;
      switch (field) {
        case 1:
        builder.setSongGid1(input.f(field));
        break;
        case 2:
        builder.setSongGid2(input.f(field));
        break;
        case 3:
        builder.setSongGid3(input.f(field));
        break;
        case 4:
        builder.setSongGid4(input.f(field));
        break;
        case 5:
        builder.setSamplesPerMeasure(input.a(field));
        break;
        case 6:
        builder.setStartSamples(input.a(field));
        break;
        case 7:
        builder.setStartOct(input.d(field));
        break;
        case 8:
        builder.setStopOct(input.d(field));
        break;
        case 9:
        builder.setBend(input.d(field));
        break;
        default:
        {
          // An unrecognized field number returns false and leaves the builder unchanged.
          result = false;
        }
      }
      return result;
    }
  }
