/*
 * Immutable message of four required long fields numbered 1 to 4. The constructor rejects a
 * builder lacking any of them, so every instance holds all four, and b(), a and toString handle
 * them unconditionally in number order; mergeField sets them on a builder while parsing.
 */
package org.elrotra.bpmdj.mixedit.changes;

import a.a.a.a.c_2;

import java.io.IOException;

public final class SongGidMessage extends a.a.a.a.a_2 {
  private static a.a.a.a.a.a.b extensionRegistry =
    a.a.a.a.a.a.a_2.a();
  private final long songGid1;
  private final long songGid2;
  private final long songGid3;
  private final long songGid4;


  public static SongGidMessageBuilder newBuilder() {
    return new SongGidMessageBuilder();
  }

  SongGidMessage(SongGidMessageBuilder builder) {
    // If only songGid3 is missing, the exception text ends "songGid1:true songGid2:true
    // songGid3:false songGid4:true" and no message is made.
    if(   !builder.hasSongGid1
       || !builder.hasSongGid2
       || !builder.hasSongGid3
       || !builder.hasSongGid4  )
      throw new a.a.a.a.e(
          "Not all required fields were included (false = not included in message),  " +
          "songGid1:" + builder.hasSongGid1 + " " +
          "songGid2:" + builder.hasSongGid2 + " " +
          "songGid3:" + builder.hasSongGid3 + " " +
          "songGid4:" + builder.hasSongGid4);
    songGid1 = builder.songGid1;
    songGid2 = builder.songGid2;
    songGid3 = builder.songGid3;
    songGid4 = builder.songGid4;
  }

  public long getSongGid1() {
    return songGid1;
  }

  public long getSongGid2() {
    return songGid2;
  }

  public long getSongGid3() {
    return songGid3;
  }

  public long getSongGid4() {
    return songGid4;
  }



  @Override
  public String toString() {
    String sep = "   ";
    String value= "";

    value += getClass().getName() + "(";
    value += ("songGid1 = " + songGid1) + sep; 
    value += ("songGid2 = " + songGid2) + sep; 
    value += ("songGid3 = " + songGid3) + sep; 
    value += ("songGid4 = " + songGid4) + sep; 


    value += ")";
    return value;
  }

  /** Get the number of bytes in a computed serialized form of this message. */
  @Override
  public int b() {
    int serializedSize = 0;
    serializedSize += c_2.a(1, songGid1);
    serializedSize += c_2.a(2, songGid2);
    serializedSize += c_2.a(3, songGid3);
    serializedSize += c_2.a(4, songGid4);
    // computeUnknownSize always returns 0, so the total is just the four field terms.
    serializedSize += computeUnknownSize();
    return serializedSize;
  }
  private int computeUnknownSize() {
    int serializedSize = 0;
    return serializedSize;
  }

  /**
   * Serializes the message.
   * Message must be fully initialized.
   */
  @Override
  public void a(a.a.a.a.c.a_2 output) {
    // Field order matches the terms in b(); a new field must be added to both.
    output.a(1, songGid1);
    output.a(2, songGid2);
    output.a(3, songGid3);
    output.a(4, songGid4);
  }

  /**
   * @return whether the tag belonged to a known field
   */
    
  static boolean mergeField(a.a.a.a.a.a_2 input,
	      SongGidMessageBuilder builder,
	      int tag)
	      throws IOException {
    // Each known tag passes input.f(tag) to its setter, so a repeated tag overwrites the earlier
    // value; other tags leave input untouched here.
    switch(tag){
      case 1:
        builder.setSongGid1(input.f(tag));
        return true;
      case 2:
        builder.setSongGid2(input.f(tag));
        return true;
      case 3:
        builder.setSongGid3(input.f(tag));
        return true;
      case 4:
        builder.setSongGid4(input.f(tag));
        return true;
      default:
        return false;
    }
  }
  
}
