/*
 * Redraws the waveform images on every animation frame. It polls the players' current frames,
 * skips any frame already drawn (compared by identity), and for each trace erases the pixel
 * recorded in a trail array before setting the new one, so each trace shows one dot per column.
 * Which player goes to which image depends on MixerController's monitor flag, read every frame.
 * Leaving monitoring clears the two traces that only the monitor layout draws.
 */
package org.elrotra.bpmdj.mixedit.spectrum;

import javafx.scene.image.PixelWriter;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.FrameTimer;
import org.elrotra.bpmdj.mixedit.application.MixerController;
import org.elrotra.bpmdj.mixedit.audio.JavaSoundPlayer;

class WaveformUpdater extends FrameTimer {
    final PixelWriter leftWriter;
    final PixelWriter rightWriter;
    final WaveformPane owner;
    /**
     * Whether the previous animation frame ran in monitoring mode, so that leaving it is noticed
     * exactly once.
     */
    boolean monitoring;
    SpectrumFrame lastMain;
    SpectrumFrame lastMonitor;

    WaveformUpdater(WaveformPane aThis, PixelWriter left, PixelWriter right) {
        owner = aThis;
        leftWriter = left;
        rightWriter = right;
    }

    @Override
        public void onFrame(long now) {
            if (MixerController.monitor.enabled) {
                monitoring = true;
                updateMonitor();
                updateMonitorSource();
            } else {
                if (monitoring) {
                    resetTrails();
                    monitoring = false;
                }
                updateMain();
            }
        }

    /**
     * Clears the traces kept in rightTrail and rightHeights; updateMain never draws these, so they
     * would otherwise stay on screen.
     */
    private void resetTrails() {
        clearTrail(owner.rightTrail, leftWriter);
        clearTrail(owner.rightHeights, rightWriter);
    }

    private void drawTrail(int[] trail, double[] amplitudes, PixelWriter writer) {
        int n = amplitudes.length;
        int zeroLine = 50;
        for (int i = 0; i < n; i++) {
            // The previous dot of this trace is erased before the new one is set.
            writer.setArgb(i, trail[i], 0);
            // Samples are centred on row 50 at 100 rows per 65536 units: amplitude 16384 lands on
            // row 75, −16384 on row 25, and −32768..32767 covers rows 0 to 99.
            int y = (int) (zeroLine + (amplitudes[i] * 100) / 65536);
            writer.setArgb(i, y, 0xFF707070);
            trail[i] = y;
        }
    }

    private void clearTrail(int[] trail, PixelWriter writer) {
        int n = trail.length;
        for (int i = 0; i < n; i++) {
            writer.setArgb(i, trail[i], 0);
        }
    }

    /**
     * Outside monitoring, the monitor player's left and right channels go to the left and right
     * images.
     */
    private void updateMain() {
        JavaSoundPlayer player = (JavaSoundPlayer) AppContext.monitorPlayer;
        SpectrumFrame frame = player.currentFrame();
        if (frame == lastMain) {
            return;
        }
        lastMain = frame;
        drawTrail(owner.leftTrail, frame.leftChannel, leftWriter);
        drawTrail(owner.leftHeights, frame.rightChannel, rightWriter);
    }

    /**
     * In monitoring, both channels of the main player are drawn into the left image.
     */
    private void updateMonitorSource() {
        JavaSoundPlayer player = (JavaSoundPlayer) AppContext.mainPlayer;
        SpectrumFrame frame = player.currentFrame();
        if (frame == lastMonitor) {
            return;
        }
        lastMonitor = frame;

        drawTrail(owner.leftTrail, frame.leftChannel, leftWriter);
        drawTrail(owner.rightTrail, frame.rightChannel, leftWriter);
    }

    /**
     * In monitoring, both channels of the monitor player go to the right image. It shares lastMain
     * with updateMain because both read the monitor player.
     */
    private void updateMonitor() {
        JavaSoundPlayer player = (JavaSoundPlayer) AppContext.monitorPlayer;
        SpectrumFrame frame = player.currentFrame();
        if (frame == lastMain) {
            return;
        }

        lastMain = frame;
        drawTrail(owner.leftHeights, frame.leftChannel, rightWriter);
        drawTrail(owner.rightHeights, frame.rightChannel, rightWriter);
    }
}
