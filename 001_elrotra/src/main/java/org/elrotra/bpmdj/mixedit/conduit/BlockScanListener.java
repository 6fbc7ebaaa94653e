/*
 * Observer task that makes an open session send its next batch of mix blocks; closed sessions are
 * skipped.
 */
package org.elrotra.bpmdj.mixedit.conduit;

import org.elrotra.engine.tasks.BaseTask;

class BlockScanListener extends BaseTask {

    final MixSession session;

    BlockScanListener(MixSession aThis) {
        this.session = aThis;
    }

    @Override
    public void execute() {
        if (session.closed) return;
        session.scanBlocks();
    }
}
