/*
 * Follows the crossfade the owner AudioSink is rendering and writes the owner's syncMode and
 * scaleIndex. updateMode places the current slot within the fade in units of 65536 per tick.
 * computePosition adds segment progress, derives scaleIndex either from the fade ratio or from the
 * fade's tempo curve, and returns frames until the next curve change. writeLevel exports the value
 * to the timeline node.
 */
package org.elrotra.bpmdj.mixedit.audio.effects;

import org.elrotra.bpmdj.mixedit.audio.buffer.TimelineNode;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playback2.Level;
import org.elrotra.bpmdj.mixedit.playback2.WaveRenderer;

/**
 * The syncer is responsible for synchronizing a pair of clips.
 *
 */
final class DeckSyncer {

    Crossfade track;
    WaveRenderer tempoCurve;
    Level tempoFilter;
    int offset;
    int position;
    final AudioSink owner;

    DeckSyncer(AudioSink owner) {
        this.owner = owner;
    }

    void clearCurve() {
        tempoCurve = null;
        if (tempoFilter != null) {
            tempoFilter.release();
            tempoFilter = null;
        }
    }

    /**
     * computePosition runs first, so the scaleIndex passed to channel dispatch and the smoothers
     * matches the new fade; a null fade only detaches.
     */
    void attachTrack(Crossfade fade) {
        clearCurve();
        track = fade;
        if (track == null) {
            return;
        }
        computePosition();
        owner.updateChannel(fade.startFade, owner.primary);
        owner.updateChannel(fade.endFade, owner.secondary);
        owner.crossfader.reset();
        owner.leftSmoother.apply(fade.startFade, owner.scaleIndex);
        owner.rightSmoother.apply(fade.endFade, owner.scaleIndex);
        owner.resetFilters();
    }

    private void updateCurve() {
        WaveRenderer pl = track.renderer;
        // A new Level is created only when the renderer changes; clearCurve in attachTrack forces
        // a fresh one.
        if (pl == tempoCurve) {
            return;
        }
        tempoCurve = pl;
        if (tempoCurve == null) {
            tempoFilter = null;
        } else {
            tempoFilter = tempoCurve.createLevel();
        }
    }

    int computePosition() {
        int co = 1048576000;
        // Segment progress in units of 1/65536: segmentPos 250 of 1000 gives 16384.
        int progress = owner.segmentLength == 0 ? 0 : (owner.segmentPos << 16) / owner.segmentLength;
        position = offset + progress;
        if (track == null) {
            return owner.segmentPos;
        }

        int trackLength = (int) (track.getRatio()
                * 16.0F
                * 2.0F);

        updateCurve();
        if (tempoFilter == null) {
            // Without a curve, position divided by ratio*32 gives scaleIndex, clamped to 0..32768.
            owner.scaleIndex = trackLength == 0 ? 0 : position / trackLength;
            if (owner.scaleIndex < 0) {
                owner.scaleIndex = 0;
            }
            if (owner.scaleIndex > 32768) {
                owner.scaleIndex = 32768;
            }
        } else {
            if (tempoFilter.advance(position)) {
                owner.scaleIndex = tempoFilter.value;
            }
            int t = tempoFilter.nextChange;
            if (t < co) {
                co = t;
            }
            co -= offset;
        }

        // Without a curve co keeps its large starting value, so the whole segment is returned;
        // otherwise 32768 with segmentLength 1000 gives 500 frames.
        if (co >= 65536) {
            return owner.segmentLength;
        }
        return co * owner.segmentLength >> 16;
    }

    void writeLevel(TimelineNode node) {
        if (tempoFilter == null) {
            node.count = owner.scaleIndex;
        } else {
            node.count = tempoFilter.value;
        }
    }

    /**
     * Computes the offset of the current slot within the crossfade and the
     * resulting sync mode.
     */
    void updateMode(Crossfade fade) {
        // begin 10, startTick 8 and fraction 0 give 131072; with ratio 4 the fade spans 4194304,
        // so syncMode is 0. Offsets up to -65536 give -2, up to 0 give -1, from the span upward
        // give 2, and within 65536 below it give 1.
        offset = ((owner.currentEvent.begin - fade.startTick) << 16) - fade.fraction;
        int co = (int) (fade.getRatio()
                * 16.0F
                * 65536.0F);
        if (offset <= -65536) {
            owner.syncMode = -2;
        } else if (offset <= 0) {
            owner.syncMode = -1;
        } else if (offset >= co) {
            owner.syncMode = 2;
        } else if (offset >= co - 65536) {
            owner.syncMode = 1;
        } else {
            owner.syncMode = 0;
        }
    }
}
