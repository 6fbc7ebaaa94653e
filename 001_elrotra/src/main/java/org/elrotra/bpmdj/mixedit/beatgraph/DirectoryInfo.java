/*
 * Resolves a cached reference to a Conduit record by looking up its index in the shared
 * Segment.registry on load.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.conduit.Conduit;
import org.elrotra.cache2.CachedRef;
import org.elrotra.cache2.Record;

public class DirectoryInfo extends CachedRef {

  public DirectoryInfo() {
    super(0);
  }

  protected Conduit resolve() {
    return (Conduit) Segment.registry.get(this.index);
  }

  @Override
  protected Record load() {
    return this.resolve();
  }
}
