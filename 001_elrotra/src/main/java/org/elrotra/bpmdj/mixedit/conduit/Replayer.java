/*
 * Tree syncer for span change sets, registered as id 1. Outgoing, each ChangeSet becomes a Clip
 * that names its span by beat, offset, length and rank and carries its start, end and mark stamps.
 * Incoming clips are matched to local change sets by that key and applied to
 * EditorContext.secondary. Batches go through the inherited applyReceived and single clips through
 * replay. It listens on ObjectTagsModule.byPair from construction until close.
 */
package org.elrotra.bpmdj.mixedit.conduit;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.beatgraph.Clip;
import org.elrotra.bpmdj.mixedit.beatgraph.ClipList;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.analysis3.GraphId;
import org.elrotra.bpmdj.mixedit.audio.Gadget;
import org.elrotra.bpmdj.mixedit.process.EditorContext;

public class Replayer extends org.elrotra.index.TreeSyncer {
    public Replayer(org.elrotra.engine.tasks.Connection connection) {
        super(connection, org.elrotra.index.ChangeSet.manager.bits, 1);
        org.elrotra.cache.ObjectTagsModule.byPair.addListener(this);
    }

    /**
     * Counts clips applied through merge/applyEntry; replay does not change it.
     */
    int replayCount = 0;

    public void close() {
        org.elrotra.cache.ObjectTagsModule.byPair.removeListener(this);
    }

    public static Clip receive(org.elrotra.index.ChangeSet changeSet) {
        Clip item = new Clip();
        // The span is looked up in BeatgraphTrack.table by the change set's position.
        BeatgraphTrack span = (BeatgraphTrack) BeatgraphTrack.table.get(changeSet.getPosition());
        GraphId id = new GraphId(span.getBeat(), span.getOffset(), span.getLength(), span.getRank());
        item.setItem(id);
        // valuesOf gives null for an absent tree, so starts or ends may be null in the clip.
        item.starts = valuesOf(changeSet.getPrimary());
        item.ends = valuesOf(changeSet.getSecondary());
        item.marks = changeSet.getValues();
        return item;
    }

    /** The corners of a span as the span table looks them up. */
    static Gadget spanKey(GraphId id) {
        // compareEntry pairs beat with fileSize, offset with modified, length with created and
        // rank with accessed, the same order in which receive passes them to GraphId. This key
        // therefore matches the span's beat, offset, length and rank.
        return new Gadget(id.fileSize, id.modified, id.created, id.accessed);
    }

    public static long[] valuesOf(org.elrotra.index.TreeNode node) {
        if (node == null) return null;
        return node.keys();
    }

    @Override
    protected org.elrotra.wire.Message createNode(org.elrotra.index.PackedIntArray packed) {
        org.elrotra.lock.LockTiming.acquireTimed();
        ClipList list = new ClipList();
        ArrayList<org.elrotra.index.ChangeSet> entries = (ArrayList<org.elrotra.index.ChangeSet>) hasher.childrenOf(packed);
        for (org.elrotra.index.ChangeSet entry : entries) {
            Clip r = receive(entry);
            list.clips.add(r);
        }
        org.elrotra.lock.LockTiming.releaseTimed();

        return list;
    }

    /**
     * Orders by beat, then offset, then length, then rank, using the first field that differs. For
     * example, equal beats with offsets 10 and 12 give a negative result.
     */
    protected int compareEntry(org.elrotra.index.ChangeSet changeSet, Clip item) {
        BeatgraphTrack span = (BeatgraphTrack) BeatgraphTrack.table.get(changeSet.getPosition());
        int result = compareLongs(span.getBeat(), item.item.fileSize);
        if (result != 0) return result;
        result = compareLongs(span.getOffset(), item.item.modified);
        if (result != 0) return result;
        result = compareLongs(span.getLength(), item.item.created);
        if (result != 0) return result;
        result = compareLongs(span.getRank(), item.item.accessed);
        return result;
    }

    private int compareLongs(long a, long b) {
        return Long.compare(a, b);
    }

    public void applyEntry(org.elrotra.index.ChangeSet changeSet, Clip item) {
        replayCount++;
        applyTo(changeSet, item);
    }

    public static void applyTo(org.elrotra.index.ChangeSet changeSet, Clip item) {
        EditorContext secondary = EditorContext.secondary;
        // A null clip changes nothing. A null change set means the span has none yet, so one is
        // created through the manager before the stamps are applied.
        if (item == null) {
            return;
        }

        if (changeSet == null) {
            BeatgraphTrack span = secondary.cueLocator.locate(spanKey(item.item));
            changeSet = secondary.manager.update(span, null, null, false);
        }
        changeSet.applyStamps(item.starts, item.ends, item.marks);
    }

    public static void replay(Clip item) {
        org.elrotra.lock.LockHelper.releaseSharedLock();
        EditorContext ec = EditorContext.secondary;
        BeatgraphTrack span = ec.cueLocator.locate(spanKey(item.item));
        // find may return null, and applyTo then creates the change set.
        org.elrotra.index.ChangeSet set = ec.manager.find(span);
        applyTo(set, item);
        org.elrotra.lock.LockHelper.startTiming();
    }

    protected void submit(org.elrotra.index.ChangeSet changeSet) {
        Clip r = receive(changeSet);
        emit(r);
    }

    public void replayBatch(ClipList replay) {
        org.elrotra.lock.LockHelper.releaseSharedLock();
        applyReceived(replay.clips);
        org.elrotra.lock.LockHelper.startTiming();
    }

    @Override
    protected void process(Object o) {
        submit((org.elrotra.index.ChangeSet) o);
    }

    @Override
    public void merge(Object o1, Object o2) {
        applyEntry((org.elrotra.index.ChangeSet) o1, (Clip) o2);
    }

    @Override
    protected int compare(Object a, Object b) {
        return compareEntry((org.elrotra.index.ChangeSet) a, (Clip) b);
    }
}
