/*
 * Prints every pending line from the owning log's text subscriber to the console, emptying the
 * queue each run. The shutdown hook also runs it.
 */
package org.elrotra.bpmdj.mixedit.gui;

import org.elrotra.events.ScheduledTask;

class TextPump extends ScheduledTask {

    final NetworkLog log;

    TextPump(NetworkLog owner) {
        super();
        this.log = owner;
    }

    @Override
    public void execute() {
        String line;
        while (null != (line = (String) this.log.textSubscriber.poll())) {
            NetworkLog.log(line);
        }
    }
}
