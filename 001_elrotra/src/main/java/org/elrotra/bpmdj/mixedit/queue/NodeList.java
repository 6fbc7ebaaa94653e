package org.elrotra.bpmdj.mixedit.queue;

import org.elrotra.bpmdj.mixedit.beatgraph.FileTokenFactory;
import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.Record;
import org.elrotra.lock.LockTiming;

public class NodeList extends FileTokenFactory {

  public NodeList(CacheStore theStore) {
    super(theStore);
  }

  /**
   * The lookup is wrapped in acquireTimed and releaseTimed. get routes here, so every access
   * is timed.
   */
  public Track getNodeAt(int index) {
    LockTiming.acquireTimed();
    Track res = (Track) super.get(index);
    LockTiming.releaseTimed();
    return res;
  }

  /**
   * Cuts off the last seven characters, the length of ".bpmdj1", without checking that the suffix
   * is there: "x.mp3.bpmdj1" gives "x.mp3". A path shorter than seven characters throws.
   */
  public static String stripBpmdjSuffix(String path) {
    return path.substring(0, path.length() - ".bpmdj1".length());
  }

  @Override
  public Record get(int anOffset) {
    return getNodeAt(anOffset);
  }
}
