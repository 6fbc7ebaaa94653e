package org.elrotra.bpmdj.mixedit.conduit;

import java.util.Iterator;

/**
 * Abstract class that can keep up to date with a changing list. On execute(), it will perform it's work and call addItem and removeItem
 * with the difference
 */
public abstract class SyncedList extends org.elrotra.events.ScheduledTask implements Iterable {
    public SyncedList(org.elrotra.events.Scheduler scheduler, ObservableList source) {
        super(scheduler);
        this.source = source;
        this.view = new ConduitSet(source);
        // Registered last, once view holds its starting set.
        this.source.addObserver(this);
    }

    public void detach() {
        this.source.removeObserver(this);
    }

    @Override
    public Iterator iterator() {
        return view.iterator();
    }

    @Override
    public void execute() {
        ConduitSet old = view;
        ConduitSet newer = source.snapshot();
        // The new view is in place before the callbacks, so iterating inside them sees it.
        this.view = newer;

        // Removals are reported before additions.
        for (Object o : old) {
            if (!newer.contains(o)) removeItem(o);
        }

        for (Object o : newer) {
            if (!old.contains(o)) addItem(o);
        }
    }

    public abstract void removeItem(Object removed);

    public abstract void addItem(Object appeared);


    private final ObservableList source;
    ConduitSet view;
}
