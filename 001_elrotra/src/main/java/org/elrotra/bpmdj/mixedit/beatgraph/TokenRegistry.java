/*
 * Page store whose records come from Conduit::new. Constructing it points Segment.registry at this
 * store, and each onLoaded call builds the start/end index as entry 100 in the static
 * tokenComparator.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.PageStore;
import org.elrotra.bpmdj.mixedit.conduit.Conduit;

public class TokenRegistry extends PageStore
{
    
    public static TokenComparator tokenComparator;

    public TokenRegistry(CacheStore database){
        super(database, Conduit::new);
        Segment.registry = this;
    }

    @Override
    public void onLoaded()
    {
        tokenComparator  = (TokenComparator) this.createEntry(TokenComparator::new, this, 100);
    }    
}
