/*
 * Observer task that asks the session to scan and send links, without checking whether the session
 * is closed.
 */
package org.elrotra.bpmdj.mixedit.conduit;

import org.elrotra.engine.tasks.BaseTask;

class LinkScanListener extends BaseTask {

    final MixSession session;

    LinkScanListener(MixSession aThis) {
        this.session = aThis;
    }

    @Override
    public void execute() {
        session.scanLinks();
    }
}
