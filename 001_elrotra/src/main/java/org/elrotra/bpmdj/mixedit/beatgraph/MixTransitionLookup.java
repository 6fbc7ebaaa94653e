/*
 * Resolves a Transition from the stored index through the shared manager's get. The constructor
 * starts at index 0, and load delegates to lookup.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.changes.Transition;
import org.elrotra.cache2.CachedRef;
import org.elrotra.cache2.Record;

public class MixTransitionLookup extends CachedRef{
    public MixTransitionLookup(){
        super(0);
    }

    protected Transition lookup(){
        return (Transition)Transition.manager.get(index);
    }

    @Override
    protected Record load(){
        return lookup();
    }
}
