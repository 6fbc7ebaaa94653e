package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.queue.Track;

/**
 * Emits a {@link KeyedNode} for a track from its directory and name.
 */
public final class ListRowFactory extends Handler {

    /**
     * The parent index is passed straight to the Handler base class.
     */
    public ListRowFactory(org.elrotra.bpmdj.mixedit.index.MixIndex parent) {
        super(parent);
    }

    /**
     * Every row is keyed by directory and name, with no tag lookup.
     */
    @Override
    public void handle(org.elrotra.bpmdj.mixedit.process.EditorContext ctx, FlaggedItem decorator) {
        Track item = decorator.getElement();
        emit(new KeyedNode(item.getDirectory(),
                item.getTags().toString(), decorator.getPosition(), item.index));
    }

    /**
     * This must match the class of what emit receives.
     */
    @Override
    public Class type() {
        return KeyedNode.class;
    }
}
