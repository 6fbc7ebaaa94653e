/*
 * Mutable builder for PlaylistMessage: each setter stores its value, marks the field present and
 * returns this for chaining, and build hands the builder to the message constructor, which copies
 * the current values. Its constructor is package-private, so outside code starts from
 * PlaylistMessage.newBuilder.
 */
package org.elrotra.bpmdj.mixedit.changes;

public class PlaylistMessageBuilder {

  public PlaylistMessageBuilder setVersion(int value) {
    this.version = value;
    this.hasVersion = true;
    return this;
  }
  int version;
  boolean hasVersion = false;


  public PlaylistMessageBuilder setFilterType(TimeSeries value) {
    this.filterType = value;
    this.hasFilterType = true;
    return this;
  }
  TimeSeries filterType;
  boolean hasFilterType = false;

  public PlaylistMessageBuilder setPad(TimeSeries value) {
    this.pad = value;
    this.hasPad = true;
    return this;
  }
  TimeSeries pad;
  boolean hasPad = false;

  public PlaylistMessageBuilder setVolumes(TimeSeries value) {
    this.volumes = value;
    this.hasVolumes = true;
    return this;
  }
  TimeSeries volumes;
  boolean hasVolumes = false;



  PlaylistMessageBuilder() {}

  public PlaylistMessage build() {
    return new PlaylistMessage(this);
  }
}
