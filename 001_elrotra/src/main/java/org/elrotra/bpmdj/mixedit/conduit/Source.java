package org.elrotra.bpmdj.mixedit.conduit;

import org.elrotra.bpmdj.mixedit.beatgraph.Marker;

public class Source extends org.elrotra.events.Observable2 implements org.elrotra.engine.tasks.Endpoint {
    public String name;
    public String path;
    public ServerConnection owner;
    int dirtyCount = 0;
    int savedCount = 0;

    public boolean isDirty() {
        if (owner != null) {
            return false;
        } else {
            return dirtyCount != savedCount;
        }
    }

    public org.elrotra.bpmdj.mixedit.log.RecentLog history = new org.elrotra.bpmdj.mixedit.log.RecentLog();

    public Source(Marker marker) {
        this(marker.path, marker.name);
    }

    public Source(String path, String name) {
        this.name = name;
        this.path = path;
    }

    public boolean hasOwner() {
        return owner != null;
    }

    public void releaseOwner() {
        org.elrotra.engine.tasks.Connection connection = owner;
        if (connection == null) return;
        connection.announceDisconnect();
    }

    public void markChanged() {
        dirtyCount++;
        notifyChanged();
    }

    public void setOwner(ServerConnection connection) {
        if (owner == connection) return;
        owner = connection;
        notifyChanged();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getTypeId() {
        return 8067;
    }

    public void dispose() {
        releaseOwner();
        ConnectionManager.instance.sources.removeSource(this);
    }

    public void addNote(String s) {
        history.append(s);
    }
}
