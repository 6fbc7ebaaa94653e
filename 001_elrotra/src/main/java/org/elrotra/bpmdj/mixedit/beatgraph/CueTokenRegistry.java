/*
 * Page store of Extent records that installs itself as CueToken's shared registry when
 * constructed; the cast to ExtentQuery fails unless the instance is one. onLoaded builds the page
 * and interval indexes as entries 101 and 102 in static fields, which CueToken's setters then use.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.PageStore;
import org.elrotra.bpmdj.mixedit.query.Extent;
import org.elrotra.bpmdj.mixedit.query.ExtentQuery;

public class CueTokenRegistry extends PageStore {

    public static CueComparator cueComparator;
    public static CueIntervalComparator intervalComparator;

    public CueTokenRegistry(CacheStore database) {
        super(database, Extent :: new);
        CueToken.registry = (ExtentQuery) this;
    }

    @Override
    public void onLoaded()
    {
        cueComparator = (CueComparator) this.createEntry(CueComparator::new, this, 101);
        intervalComparator = (CueIntervalComparator) this.createEntry(CueIntervalComparator::new, this, 102);
    }
}
