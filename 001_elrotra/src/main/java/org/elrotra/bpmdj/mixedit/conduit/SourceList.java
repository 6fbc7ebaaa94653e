/*
 * Keeps the configured peer sources and mirrors them into the mix track's marker list. Loading
 * turns each marker into a Source. Every later add or remove rewrites all markers from the current
 * items and marks the mix dirty.
 */
package org.elrotra.bpmdj.mixedit.conduit;

import org.elrotra.lock.LockHelper;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.beatgraph.Marker;

/**
 * A synchronized list of sources
 */
public class SourceList extends ObservableList {
    synchronized void loadAll() {
        for (Marker markon : (Iterable<Marker>) AppContext.database.mixTrack.getMarkers()) {
            // super.addItem bypasses the override, so loading does not save each marker back as it
            // goes.
            super.addItem(new Source(markon));
        }
    }
    
    public synchronized void addSource(Source source) {
        super.addItem(source);
        saveSources();
    }
    
    public synchronized void removeSource(Source source) {
        super.removeItem(source);
        saveSources();
    }

    private void saveSources() {
        LockHelper.releaseSharedLock();
        org.elrotra.bpmdj.mixedit.beatgraph.MixTrack mix = AppContext.database.mixTrack;
        org.elrotra.buffer.ItemList target = mix.getMarkers();
        // The marker list is cleared and refilled from the items, so markers of removed sources
        // disappear.
        target.clear();
        for (Source src : (Iterable<Source>) items) {
            Marker m = new Marker();
            m.setValue(src.path);
            m.setName(src.name);
            target.add(m);
        }
        mix.markDirty();
        LockHelper.startTiming();
    }

    @Override
    public void removeItem(Object o) {
        removeSource((Source) o);
    }

    @Override
    public void addItem(Object o) {
        addSource((Source) o);
    }
}
