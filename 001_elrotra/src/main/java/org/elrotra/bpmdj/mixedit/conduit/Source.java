package org.elrotra.bpmdj.mixedit.conduit;

import org.elrotra.bpmdj.mixedit.beatgraph.Marker;

/**
 * A remote peer as configured: path is its host, name its label, owner its live connection.
 */
public class Source extends org.elrotra.events.Observable2 implements org.elrotra.engine.tasks.Endpoint {
    public String name;
    public String path;
    public ServerConnection owner;
    int dirtyCount = 0;
    int savedCount = 0;

    /**
     * A connected source never counts as dirty; otherwise it is dirty while dirtyCount differs
     * from savedCount.
     */
    public boolean isDirty() {
        if (owner != null) {
            return false;
        } else {
            return dirtyCount != savedCount;
        }
    }

    public org.elrotra.bpmdj.mixedit.log.RecentLog history = new org.elrotra.bpmdj.mixedit.log.RecentLog();

    public Source(Marker marker) {
        this(marker.value, marker.name);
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

    public String getName() {
        return name;
    }

    /** The peer's address, as the user typed it. */
    @Override
    public String host() {
        return path;
    }

    /** The peer listens on the port setting, 8067 unless the bpmdj.remote.port system property names another. */
    public int port = Integer.getInteger("bpmdj.remote.port", 8067);

    @Override
    public int port() {
        return port;
    }

    /** The mode the peer's conduit is taken in when its connection opens (Conduit.acquire). */
    public int mode;

    /** Whether the peer is to be reconnected when it has no connection. */
    boolean wanted = true;
    /** Milliseconds before a reconnect attempt. */
    public long baseDelay = 5000;
    /**
     * Initialized from baseDelay when the source is built; a later change to baseDelay does not
     * reach it.
     */
    public long delay = baseDelay;

    public boolean needsReconnect() {
        return wanted && owner == null;
    }

    void schedule(org.elrotra.events.ScheduledTask task) {
        // The delay is read when the task is scheduled.
        task.interval = delay;
        task.repeating = true;
        task.scheduleLocked();
    }

    /** A queued task stays queued, but finds nothing to do. */
    void cancel(org.elrotra.events.ScheduledTask task) {
        wanted = false;
    }

    public void connect() {
        // Set before connecting, so needsReconnect keeps asking for retries if this attempt fails.
        wanted = true;
        if (owner == null) ConnectionManager.INSTANCE.connectTo(this);
    }

    public void disconnect() {
        // Cleared first, so the disconnect that follows does not ask for a reconnect.
        wanted = false;
        releaseOwner();
    }

    public void dispose() {
        disconnect();
        ConnectionManager.INSTANCE.scheduler2.removeSource(this);
    }

    public void addNote(String s) {
        history.append(s);
    }
}
