package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.base.store.Database;
import org.elrotra.base.store.Table;
import org.elrotra.bpmdj.mixedit.data.records.CueRecord;
import org.elrotra.bpmdj.mixedit.data.records.CueRegistry;

public class CueTokenRegistry extends Table {

    public static CueComparator cueComparator;
    public static CueIntervalComparator intervalComparator;

    public CueTokenRegistry(Database database) {
        super(database, CueRecord :: new);
        // The registry is static, so every CueToken uses the most recently built registry.
        CueToken.registry = (CueRegistry) this;
    }

    @Override
    public void onLoaded()
    {
        // The index numbers 101 and 102 come after the token index's 100 and should stay distinct.
        cueComparator = (CueComparator) this.addIndex(CueComparator::new, this, 101);
        intervalComparator = (CueIntervalComparator) this.addIndex(CueIntervalComparator::new, this, 102);
    }
}
