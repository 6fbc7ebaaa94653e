/*
 * Mutable builder for SongGidMessage: setters store a value, mark it present and return this for
 * chaining. build fails in the message constructor unless all four setters were called; the
 * package-private constructor leaves creation to newBuilder and package code.
 */
package org.elrotra.bpmdj.mixedit.changes;

public class SongGidMessageBuilder {

  public SongGidMessageBuilder setSongGid1(long value) {
    this.songGid1 = value;
    this.hasSongGid1 = true;
    return this;
  }
  long songGid1;
  boolean hasSongGid1 = false;

  public SongGidMessageBuilder setSongGid2(long value) {
    this.songGid2 = value;
    this.hasSongGid2 = true;
    return this;
  }
  long songGid2;
  boolean hasSongGid2 = false;

  public SongGidMessageBuilder setSongGid3(long value) {
    this.songGid3 = value;
    this.hasSongGid3 = true;
    return this;
  }
  long songGid3;
  boolean hasSongGid3 = false;

  public SongGidMessageBuilder setSongGid4(long value) {
    this.songGid4 = value;
    this.hasSongGid4 = true;
    return this;
  }
  long songGid4;
  boolean hasSongGid4 = false;




  SongGidMessageBuilder() {}

  public SongGidMessage build() {
    return new SongGidMessage(this);
  }
}
