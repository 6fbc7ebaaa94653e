/*
 * Moves up to 1000 queued track tokens from the session's track range into its block range,
 * converting each track to its first cued mix block and skipping tracks with no such block; all
 * fetched tokens are removed from the track range either way.
 */
package org.elrotra.bpmdj.mixedit.conduit;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.beatgraph.Mp3Token;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.lock.LockHelper;
import org.elrotra.engine.tasks.BaseTask;

class ReadListener extends BaseTask {

    final MixSession session;

    ReadListener(MixSession aThis) {
        this.session = aThis;
    }

    @Override
    public void execute() {
        if (session.closed) {
            return;
        }
        LockHelper.releaseSharedLock();
        //save the state
        int p = session.rangeA.acquire();
        // Shares the depth counter with scanBlocks, so the block range is released only when the
        // outermost holder pops.
        session.pushPosition();


        ArrayList tokens = new ArrayList();
        ArrayList items = new ArrayList();

        session.rangeA.fillUpTo(1000, tokens);

        //convert the tracks to blocks
        for (Mp3Token tk : (ArrayList<Mp3Token>)tokens) {
            Track t = tk.getTrack();
            t = session.table.nodeResolver.findBpmdjOf(t);
            if (t == null) {
                continue;
            }
            FlaggedItem bs = session.table.cueIndex.findFirst(t);
            if (bs == null) {
                continue;
            }
            items.add(bs);

        }

        session.rangeB.addAll(items);
        //remove the fetched entries
        session.rangeA.removeAll(tokens);

        //restore the initial state
        session.rangeA.release(p);
        session.popPosition();

        // Reports the changed counts so the connection's open-work flag stays current.
        session.notifyChanged();
        LockHelper.startTiming();
    }
}
