/*
 * Registry of cue tokens that answers which Extents belong to a mix entry.
 */
package org.elrotra.bpmdj.mixedit.query;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.beatgraph.CueIntervalKey;
import org.elrotra.bpmdj.mixedit.beatgraph.CueTokenRegistry;
import org.elrotra.bpmdj.mixedit.changes.MixEntry;
import org.elrotra.cache2.CacheStore;

public class ExtentQuery extends CueTokenRegistry {
  public ExtentQuery(CacheStore theStore) {
    super(theStore);
  }

  /**
   * Seeks the interval index to the mix entry's index and collects every token advance yields,
   * cast to Extent; no match gives an empty array, not null.
   */
  public Extent[] findExtents(MixEntry aMark) {
    CueIntervalKey qry = new CueIntervalKey(this.intervalComparator);
    qry.key.set(aMark.index);
    qry.seekFirstBounded();
    ArrayList<Extent> res = new ArrayList<>();
    Extent it;
    while ((it = (Extent) qry.advance()) != null) res.add(it);
    Extent[] _retval = new Extent[res.size()];
    res.toArray(_retval);
    return _retval;
  }
}
