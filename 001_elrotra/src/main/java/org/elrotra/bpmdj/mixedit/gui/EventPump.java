/*
 * Drains queued network events from the owning log's event subscriber and prints one console line
 * per event. The first argument of each event is taken as the Connection whose remote address
 * prefixes the line, and the kind code picks the message format. Paths are shortened through
 * NetworkLog.shortName. Each run empties the whole queue.
 */
package org.elrotra.bpmdj.mixedit.gui;

import org.elrotra.engine.tasks.Connection;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;
import org.elrotra.bpmdj.mixedit.log.LogArguments;
import org.elrotra.events.ScheduledTask;

class EventPump extends ScheduledTask {

    final NetworkLog log;

    EventPump(NetworkLog owner) {
        super();
        this.log = owner;
    }

    @Override
    public void execute() {
        LogArguments event;
        // The loop stops when poll returns null, so one run prints everything queued so far.
        while (null != (event = (LogArguments) this.log.eventSubscriber.poll())) {
            // The cast runs before the switch, so every kind, unknown ones included, needs a
            // Connection in args[0].
            String name = ((Connection) event.args[0]).remoteAddress;
            switch (event.kind) {
                case 101:
                    NetworkLog.log(String.format("[%s] connected", name));
                    break;
                case 102:
                    NetworkLog.log(String.format("[%s] died - %s", name, event.args[1]));
                    break;
                case 104:
                    String openedPath = (String) event.args[1];
                    // Opening a path ending in ".bpmdj1" prints nothing; its close is printed as
                    // "bg" instead of "close".
                    if (!openedPath.endsWith(".bpmdj1")) {
                        NetworkLog.log(String.format("[%s] open %s", name, NetworkLog.shortName((String) event.args[1])));
                    }
                    break;
                case 105:
                    String closedPath = (String) event.args[1];
                    String pattern = (closedPath.endsWith(".bpmdj1")) ? "[%s] bg %s (%s)" : "[%s] close %s (%s)";
                    // args[2] must be a boxed Long; it is widened to double for NumberFormatter.
                    NetworkLog.log(String.format(pattern, name, NetworkLog.shortName(closedPath), NumberFormatter.format((double) ((Long) event.args[2]).longValue())));
                    break;
                case 106:
                    NetworkLog.log(String.format("[%s] toc %s", name, NetworkLog.shortName((String) event.args[1])));
                    break;
                case 107:
                    NetworkLog.log(String.format("[%s] playable %s ?", name, NetworkLog.shortName((String) event.args[1])));
                    break;
                case 108:
                    NetworkLog.log(String.format("[%s] started syncing", name));
                    break;
                case 109:
                    NetworkLog.log(String.format("[%s] finished syncing", name));
                    break;
                case 110:
                    NetworkLog.log(String.format("[%s] change tempo %s", name, event.args[1]));
                    break;
                // Unknown kinds are still printed, using the event's toString.
                default:
                    NetworkLog.log("Unknown net message " + event);
            }
        }
    }
}
