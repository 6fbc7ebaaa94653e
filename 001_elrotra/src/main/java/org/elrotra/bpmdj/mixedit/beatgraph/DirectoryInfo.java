package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.conduit.Conduit;
import org.elrotra.cache2.CachedRef;
import org.elrotra.cache2.Record;

public class DirectoryInfo extends CachedRef {

  public DirectoryInfo() {
    // Starts at index 0. resolve looks the index up in Conduit.registry on every call.
    super(0);
  }

  protected Conduit resolve() {
    return (Conduit) Conduit.registry.lookup(this.index);
  }

  @Override
  protected Record getRecord() {
    return this.resolve();
  }
}
