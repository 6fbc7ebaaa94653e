/*
 * Copyable wire record holding one track index, written and read as tagged int field 1.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class IdRecord extends Copyable {
  public int trackIndex;

  public IdRecord() {
  }

  /**
   * Tag 1 here must match readFrom and serializedSize, or the computed size would disagree with
   * the bytes written.
   */
  @Override
  public void writeTo(WireWriter w) {
    w.writeTaggedInt(1, this.trackIndex);
  }

  @Override
  public void readFrom(BufferReader r) {
    this.trackIndex = r.readIntValue(1);
  }

  @Override
  public int serializedSize() {
    int m = 0;
    m += WireSizes.taggedIntSize(1, this.trackIndex);
    return m;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof IdRecord)) return false;
    IdRecord comparison = (IdRecord) o;
    if (this.trackIndex != comparison.trackIndex) return false;
    return true;
  }

  /**
   * Returns a new IdRecord with the same index, so the copy and this one change independently.
   */
  @Override
  public Object copy() {
    IdRecord c = new IdRecord();
    c.trackIndex = this.trackIndex;
    return c;
  }
}
