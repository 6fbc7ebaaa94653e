/*
 * Directory factory over a cache store; FileNode.manager is one and backs NodeResolver's
 * FileNodeCache.
 */
package org.elrotra.bpmdj.mixedit.queue;

import org.elrotra.bpmdj.mixedit.beatgraph.DirectoryFactory;
import org.elrotra.cache2.CacheStore;

public class NodeTable extends DirectoryFactory {
  public NodeTable(CacheStore theStore) {
    super(theStore);
  }
}
