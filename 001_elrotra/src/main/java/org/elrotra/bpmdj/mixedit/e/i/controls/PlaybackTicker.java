package org.elrotra.bpmdj.mixedit.e.i.controls;

import javafx.application.Platform;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.audio.buffer.MixStats;

class PlaybackTicker implements Runnable {
    final XyPadView owner;

    PlaybackTicker(XyPadView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The loop ends once the pad is detached; attachTo or onDragEnd schedules it again.
        if(owner.song == null)
            return;

        long time = AppContext.monitorPlayer.getPosition();
        // The node advances only when the playback time has reached the next node; it then seeks
        // forward to the current position.
        if(owner.audioTrack.isReady(time)) {
            owner.audioTrack = owner.audioTrack.next;
            owner.audioTrack = owner.audioTrack.seek(time);
            MixStats mixStats = owner.audioTrack.statsFor(owner.song);
            if (mixStats != null) {
                int gain = mixStats.startIndex;

                //apply the gain
                if(owner.filterActive) {
                    //we control the volume ourselves (so only apply the gain)
                    owner.song.headPart.setChannel(gain);
                } else if(owner.dragging){
                    //we're controlling the filter (so update head and body gain)
                    owner.song.headPart.setChannel(gain);
                    if(owner.volumeMode) {
                        owner.song.tailPart.setChannel(gain);
                    } else {
                        owner.song.bodyPart.setChannel(gain);
                    }
                } else {
                    //we're looking at playback (so update our selected filter and its params)
                    owner.fxMode = mixStats.endIndex;
                    owner.padX = mixStats.length;
                    owner.padY = mixStats.count;
                    owner.fxX = mixStats.state;
                    owner.fxY = mixStats.mode;
                    owner.refreshControls();
                }
            } else {
                owner.fxMode = 0;
            }
        }
        // Rescheduling through runLater polls on every FX event pass without a separate thread.
        Platform.runLater(this);//keep polling on the next pulse
    }
}
