/*
 * Watches the sync handler's state flag and calls updateOpenCount only when "equals 2" flips. It
 * does nothing once the connection has dropped its handler.
 */
package org.elrotra.bpmdj.mixedit.conduit;

class SessionStateListener extends org.elrotra.events.ScheduledTask {
    boolean running = false;
    final ClientConnection connection;

    SessionStateListener(ClientConnection connection) {
        this.connection = connection;
    }

    @Override
    public void execute() {
        if (connection.sync == null) return;
        boolean current = connection.sync.stateFlag.value == 2;
        if (running == current) return;
        running = current;
        connection.updateOpenCount(current);
    }
}
