/*
 * Copyable wire record holding a bar and a beat, stored as tagged int fields 3 and 2.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class PositionRecord extends Copyable {
  public int bar, beat;

  public PositionRecord() {
  }

  /**
   * Beat goes out as tag 2 and bar as tag 3; readFrom and serializedSize use the same tags, so
   * changing one means changing the other two as well.
   */
  @Override
  public void writeTo(WireWriter w) {
    w.writeTaggedInt(2, this.beat);
    w.writeTaggedInt(3, this.bar);
  }

  @Override
  public void readFrom(BufferReader r) {
    this.beat = r.readIntValue(2);
    this.bar = r.readIntValue(3);
  }

  @Override
  public int serializedSize() {
    int m = 0;
    m += WireSizes.taggedIntSize(2, this.beat);
    m += WireSizes.taggedIntSize(3, this.bar);
    return m;
  }

  /**
   * Two positions are equal only when both beat and bar match; anything that is not a
   * PositionRecord compares unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PositionRecord)) return false;
    PositionRecord comparison = (PositionRecord) o;
    if (this.beat != comparison.beat) return false;
    if (this.bar != comparison.bar) return false;
    return true;
  }

  @Override
  public Object copy() {
    PositionRecord c = new PositionRecord();
    c.beat = this.beat;
    c.bar = this.bar;
    return c;
  }
}
