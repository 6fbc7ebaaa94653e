/*
 * Record for a time range with a kind and a label, serialized as tagged fields 1 to 4 and
 * described by BeatgraphTypes.trackType. The setters store a changed value and call fireChanged,
 * which hands this object, cast to Conduit, to the static Segment.registry. When flag 8 is set the
 * setters store unconditionally, and flushChange also refreshes this record's entry in
 * TokenRegistry.tokenComparator. setRange is the one setter that also touches that index on a
 * plain change.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;

import org.elrotra.bpmdj.mixedit.conduit.Conduit;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class Segment extends Record {
  public long start, end;
  public int kind;
  public String label;
  /**
   * Shared by all segments and read by fireChanged, detach, currentSegment and
   * DirectoryInfo.resolve; it must be assigned before any of them run, or they throw
   * NullPointerException.
   */
  public static TokenRegistry registry;

  /**
   * Clears flag 8, refreshes this record's entry in TokenRegistry.tokenComparator, then notifies.
   * The cast throws ClassCastException unless this object is a Conduit.
   */
  private void flushChange() {
    this.flags &= ~8;
    Conduit c = (Conduit) this;
    TokenRegistry.tokenComparator.insertHandle(c);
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
   * Without flag 8 an equal value is a no-op and no change event fires; only a different kind is
   * stored and announced.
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
    // Objects.equals lets a null label compared with null count as unchanged instead of throwing.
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
    // Each differing bound sets bit 0 of c, so c is nonzero when start, end or both change;
    // setRange(5, 9) on a segment already at 5..9 returns here without touching the index.
    int c = 0;
    c |= (this.start != aStart ? 1 : 0);
    c |= (this.end != anEnd ? 1 : 0);
    if (c == 0) return;
    // The entry leaves TokenRegistry.tokenComparator before start and end change and goes back
    // in after, so the index never keeps it under the old range.
    if (c != 0) {
      Conduit c_ = (Conduit) this;
      TokenRegistry.tokenComparator.notifyAdded(c_);
    }
    this.start = aStart;
    this.end = anEnd;
    if (c != 0) {
      Conduit c_ = (Conduit) this;
      TokenRegistry.tokenComparator.notifyRemoved(c_);
    }
    this.fireChanged();
    return;
  }

  @Override
  public void writeTo(WireWriter w) {
    w.writeTaggedLong(1, this.start);
    w.writeTaggedLong(2, this.end);
    w.writeTaggedInt(3, this.kind);
    w.writeTaggedString(4, this.label);
  }

  @Override
  public void readFrom(BufferReader r) {
    this.start = r.readLongValue(1);
    this.end = r.readLongValue(2);
    this.kind = r.readIntValue(3);
    this.label = r.readString(4);
  }

  @Override
  public int serializedSize() {
    int m = 0;
    m += WireSizes.taggedLongSize(1, this.start);
    m += WireSizes.taggedLongSize(2, this.end);
    m += WireSizes.taggedIntSize(3, this.kind);
    m += WireSizes.taggedStringSize(4, this.label);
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

  public void fireChanged() {
    TokenRegistry tr = Segment.registry;
    Conduit ref = (Conduit) this;
    tr.release(ref);
  }

  /**
   * Takes a record from registry.create and casts it to Conduit, so whatever the registry creates
   * must be a Conduit.
   */
  public static Conduit currentSegment() {
    TokenRegistry tr = Segment.registry;
    Conduit result = (Conduit) tr.create();
    return result;
  }

  /**
   * Makes the same registry.release call as fireChanged.
   */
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
