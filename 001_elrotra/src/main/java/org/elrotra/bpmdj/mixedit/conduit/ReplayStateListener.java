/*
 * Watches the replayer's state flag and calls updateOpenCount only when "equals 2" flips. It does
 * nothing once the connection has dropped its replayer.
 */
package org.elrotra.bpmdj.mixedit.conduit;

class ReplayStateListener extends org.elrotra.events.ScheduledTask {
    boolean running = false;
    final ClientConnection connection;

    ReplayStateListener(ClientConnection connection) {
        this.connection = connection;
    }

    @Override
    public void execute() {
        if (connection.replayer == null) return;
        boolean current = connection.replayer.stateFlag.value == 2;
        if (running == current) return;
        running = current;
        connection.updateOpenCount(current);
    }
}
