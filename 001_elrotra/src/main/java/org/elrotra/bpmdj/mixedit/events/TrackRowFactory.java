package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.bpmdj.mixedit.beatgraph.Mp3Token;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.queue.Track;

/**
 * Emits a {@link KeyedNode} for a track, preferring its tag label when one is
 * available and falling back to the track's directory otherwise.
 */
public final class TrackRowFactory extends Handler {


    /**
     * The parent index is passed straight to the Handler base class.
     */
    public TrackRowFactory(org.elrotra.bpmdj.mixedit.index.MixIndex parent) {
        super(parent);
    }

    /**
     * Resolves the track to its beat link and looks up that link's tag token, then hands off to
     * handleWith. The token may be null.
     */
    @Override
    public void handle(org.elrotra.bpmdj.mixedit.process.EditorContext ctx, FlaggedItem decorator) {
        Track item = decorator.getElement();
        Track beatItem = ctx.nodeResolver.findMp3Of(item);
        Mp3Token aux = ctx.analysisRunner.analyze(beatItem);
        handleWith(ctx, decorator, aux);
    }

    @Override
    public void handleWith(org.elrotra.bpmdj.mixedit.process.EditorContext ctx, FlaggedItem decorator, Mp3Token aux) {

        Track item = decorator.getElement();
        // A row keyed by tag label needs both a token and a non-null label. Otherwise the row is
        // keyed by directory and has no path.
        if (aux != null && aux.getLabel() != null) {
            emit(new KeyedNode(aux.getLabel(), aux.getPath(), decorator.getPosition(),
                    item.index));
        } else {
            emit(new KeyedNode(item.getDirectory(),
                    null, decorator.getPosition(), item.index));
        }
    }

    /**
     * This must match the class of what emit receives in both branches.
     */
    @Override
    public Class type() {
        return KeyedNode.class;
    }
}
