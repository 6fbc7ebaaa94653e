package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;

import org.elrotra.bpmdj.mixedit.conduit.Conduit;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * Record for a start..end range with a kind and a label. Setters skip unchanged values and report
 * changes through the static registry, which must be set before any setter or fireChanged runs.
 */
public class Segment extends Record {
  public long start, end;
  public int kind;
  public String label;
  public static TokenRegistry registry;

  /**
   * Clears flag 8, refreshes this record's entry in TokenRegistry.index, then notifies. The cast
   * throws ClassCastException unless this object is a Conduit.
   */
  private void flushChange() {
    this.flags &= ~8;
    Conduit c = (Conduit) this;
    TokenRegistry.index.update(c);
    this.fireChanged();
  }

  public final long getStart() {
    return this.start;
  }

  public final int getKind() {
    return this.kind;
  }

  public final String getLabel() {
    return this.label;
  }

  public final long getEnd() {
    return this.end;
  }

  /**
   * Without flag 8, only a different kind is stored and announced. Setting the same value again
   * does nothing.
   */
  public void setKind(int aKind) {
    // with flag 8 set the value is always stored and the pending change flushed
    if ((this.flags & 8) != 0) {
      this.kind = aKind;
      flushChange();
      return;
    }
    int c = 0;
    c |= this.kind != aKind ? 1 : 0;
    if (c == 0) return;
    this.kind = aKind;
    this.fireChanged();
    return;
  }

  public void setLabel(String aLabel) {
    if ((this.flags & 8) != 0) {
      this.label = aLabel;
      flushChange();
      return;
    }
    int c = 0;
    // Objects.equals treats two null labels as equal, so replacing null with null fires nothing.
    c |= !Objects.equals(this.label, aLabel) ? 1 : 0;
    if (c == 0) return;
    this.label = aLabel;
    this.fireChanged();
    return;
  }

  public void setRange(long aStart, long anEnd) {
    if ((this.flags & 8) != 0) {
      this.start = aStart;
      this.end = anEnd;
      flushChange();
      return;
    }
    int c = 0;
    c |= (this.start != aStart ? 1 : 0);
    c |= (this.end != anEnd ? 1 : 0);
    if (c == 0) return;
    // The entry leaves TokenRegistry.index before start and end change and goes back in after, so
    // the index never keeps it under the old range.
    if (c != 0) {
      Conduit c_ = (Conduit) this;
      TokenRegistry.index.remove(c_);
    }
    this.start = aStart;
    this.end = anEnd;
    if (c != 0) {
      Conduit c_ = (Conduit) this;
      TokenRegistry.index.insert(c_);
    }
    this.fireChanged();
    return;
  }

  /**
   * Field numbers 1 to 4 must match read and wireSize.
   */
  @Override
  public void write(WireWriter w) {
    w.put(1, this.start);
    w.put(2, this.end);
    w.put(3, this.kind);
    w.put(4, this.label);
  }

  @Override
  public void read(BufferReader r) {
    this.start = r.readLong(1);
    this.end = r.readLong(2);
    this.kind = r.readInt(3);
    this.label = r.readString(4);
  }

  @Override
  public int wireSize() {
    int m = 0;
    m += WireSizes.sizeOf(1, this.start);
    m += WireSizes.sizeOf(2, this.end);
    m += WireSizes.sizeOf(3, this.kind);
    m += WireSizes.sizeOf(4, this.label);
    return m;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Segment)) return false;
    Segment comparison = (Segment) o;
    if (this.start != comparison.start) return false;
    if (this.end != comparison.end) return false;
    if (this.kind != comparison.kind) return false;
    if (!Objects.equals(this.label, comparison.label)) return false;
    return true;
  }

  /**
   * Throws NullPointerException while Segment.registry is null.
   */
  public void fireChanged() {
    TokenRegistry tr = Segment.registry;
    Conduit ref = (Conduit) this;
    tr.changed(ref);
  }

  public static Conduit currentSegment() {
    TokenRegistry tr = Segment.registry;
    Conduit result = (Conduit) tr.current();
    return result;
  }

  public void detach() {
    TokenRegistry tr = Segment.registry;
    Conduit ref = (Conduit) this;
    tr.release(ref);
  }

  @Override
  public TypeDescriptor getHeader() {
    return BeatgraphTypes.trackType;
  }
}
