package org.elrotra.bpmdj.mixedit.conduit;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.process.beatgraph.Clip;
import org.elrotra.bpmdj.mixedit.process.beatgraph.ClipList;
import org.elrotra.bpmdj.mixedit.process.beatgraph.Span;
import org.elrotra.bpmdj.mixedit.analysis3.GraphId;
import org.elrotra.bpmdj.mixedit.process.EditorContext;

public class Replayer extends org.elrotra.index.TreeSyncer {
    public Replayer(org.elrotra.engine.tasks.Connection connection) {
        super(connection, org.elrotra.index.ChangeSet.type.clips, 1);
        org.elrotra.index.Context.instance.setWriter(this);
    }

    int replayCount = 0;

    public void close() {
        org.elrotra.index.Context.instance.clearWriter(this);
    }

    public static Clip receive(org.elrotra.index.ChangeSet changeSet) {
        Clip item = new Clip();
        Span span = (Span) Span.table.lookup(changeSet.spanKey());
        GraphId id = new GraphId();
        id.first = span.first();
        id.second = span.second();
        id.third = span.third();
        id.fourth = span.fourth();
        item.setId(id);
        item.before = valuesOf(changeSet.before());
        item.after = valuesOf(changeSet.after());
        item.stamp = changeSet.stamp();
        return item;
    }

    public static long[] valuesOf(org.elrotra.index.TreeNode node) {
        if (node == null) return null;
        return node.values();
    }

    @Override
    protected org.elrotra.wire.Message createNode(org.elrotra.index.PackedIntArray packed) {
        org.elrotra.lock.LockTiming.acquireTimed();
        ClipList list = new ClipList();
        ArrayList<org.elrotra.index.ChangeSet> entries = (ArrayList<org.elrotra.index.ChangeSet>) hasher.decode(packed);
        for (org.elrotra.index.ChangeSet entry : entries) {
            Clip r = receive(entry);
            list.items.add(r);
        }
        org.elrotra.lock.LockTiming.releaseTimed();

        return list;
    }

    protected int compareEntry(org.elrotra.index.ChangeSet changeSet, Clip item) {
        Span span = (Span) Span.table.lookup(changeSet.spanKey());
        int result = compareLongs(span.first(), item.id.first);
        if (result != 0) return result;
        result = compareLongs(span.second(), item.id.second);
        if (result != 0) return result;
        result = compareLongs(span.third(), item.id.third);
        if (result != 0) return result;
        result = compareLongs(span.fourth(), item.id.fourth);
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
        if (item == null) {
            return;
        }

        if (changeSet == null) {
            Span span = secondary.spans.find(item.id);
            changeSet = secondary.manager.update(span, null, null, false);
        }
        changeSet.setRange(item.before, item.after, item.stamp);
    }

    public static void replay(Clip item) {
        org.elrotra.lock.LockHelper.releaseSharedLock();
        EditorContext ec = EditorContext.secondary;
        Span span = ec.spans.find(item.id);
        org.elrotra.index.ChangeSet set = ec.manager.find(span.handle);
        applyTo(set, item);
        org.elrotra.lock.LockHelper.startTiming();
    }

    protected void submit(org.elrotra.index.ChangeSet changeSet) {
        Clip r = receive(changeSet);
        emit(r);
    }

    public void replayBatch(ClipList replay) {
        org.elrotra.lock.LockHelper.releaseSharedLock();
        applyReceived(replay.items);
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
