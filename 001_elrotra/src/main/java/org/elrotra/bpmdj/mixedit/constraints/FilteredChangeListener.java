/*
 * Change listener that casts each notification to a ChangeSet. It calls the owner's writeTag only
 * when the set has a primary or a secondary object; a set with both null is dropped.
 */
package org.elrotra.bpmdj.mixedit.constraints;

import org.elrotra.cache2.ChangeListener2;
import org.elrotra.index.ChangeSet;

/**
 * Forwards change sets that add or remove something to the owner.
 */
class FilteredChangeListener implements ChangeListener2 {
    final TagImportSession owner;
    FilteredChangeListener(TagImportSession owner) {
        this.owner = owner;
    }
    public void handleChange(ChangeSet changes) {
        Object added = changes.getPrimary();
        Object removed = changes.getSecondary();
        if (added != null || removed != null) {
            owner.writeTag(changes);
        }
    }

    @Override
    public void changed(Object o) {
        this.handleChange((ChangeSet) o);
    }
}
