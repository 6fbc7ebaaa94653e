/*
 * Change listener that casts each notification to an Item and passes it to the owner's
 * writeSongRecord, with no filtering.
 */
package org.elrotra.bpmdj.mixedit.constraints;

import org.elrotra.cache2.ChangeListener2;
import org.elrotra.index.Item;

/**
 * Forwards segment changes to the owner.
 */
class SegmentChangeListener implements ChangeListener2 {
    final TagImportSession owner;
    SegmentChangeListener(TagImportSession owner) { this.owner = owner; }
    public void handleSegment(Item segment) {
        owner.writeSongRecord(segment);
    }

    @Override
    public void changed(Object o) {
        this.handleSegment((Item)o);
    }
}
