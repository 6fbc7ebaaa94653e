/*
 * Redraws the stereo spectrum images on every animation frame. Each step fetches a player's
 * current frame and skips it if it is the same object as last time. Otherwise the frame is
 * transformed in place with computeSpectrum and each channel's levels are drawn into a column
 * image. When the pane's monitoring flag is set, the monitor player goes to the monitor columns
 * and the main player to the main columns; otherwise the monitor player alone goes to the main
 * columns.
 */
package org.elrotra.bpmdj.mixedit.spectrum;

import javafx.scene.image.PixelWriter;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.FrameTimer;
import org.elrotra.bpmdj.mixedit.audio.JavaSoundPlayer;

class StereoSpectrumUpdater extends FrameTimer {

    /**
     * The last frame transformed, per player: lastLeft for the monitor player, lastRight for the
     * main player. Transforming the same frame twice would feed levels back in as samples.
     */
    SpectrumFrame lastLeft;
    SpectrumFrame lastRight;
    final StereoSpectrumPane owner;

    StereoSpectrumUpdater(StereoSpectrumPane aThis) {
        owner = aThis;
    }

    @Override
    public void onFrame(long now) {
        if (owner.monitoring) {
            updateMonitor();
            updateMonitorMain();
        } else {
            updateMain();
        }
    }

    /**
     * Draws incrementally: heights keeps each column's current bar top, so only the rows between
     * the old and new tops change. Level 100 maps to row 0 and levels of 0 or less to row 99. For
     * example, with a top of 80 and a level of 30 the new top is row 70, and odd rows 71 to 79 are
     * painted; only odd rows are ever touched, which gives the bars their stripes.
     */
    private void drawBars(ChannelColumn column, double[] spectrum) {
        int[] l = column.heights;
        PixelWriter w = column.writer;
        int n = spectrum.length;
        for (int i = 0; i < n; i++) {
            int c = StereoSpectrumPane.colors[i];
            if (c == 0) {
                continue;
            }
            int top = l[i];
            int version = (int) (100 - spectrum[i]);
            if (version < 0) {
                version = 0;
            }
            if (version >= 100) {
                version = 99;
            }
            if (version < top) {
                for (int j = version; j < top; j++) {
                    if ((j & 1) == 1) {
                        w.setArgb(i, j, c);
                    }
                }
            } else {
                for (int j = top; j < version; j++) {
                    if ((j & 1) == 1) {
                        w.setArgb(i, j, 0);
                    }
                }
            }
            l[i] = version;
        }
    }

    private void updateMain() {
        SpectrumFrame frame = ((JavaSoundPlayer) AppContext.monitorPlayer).currentFrame();
        if (frame == lastLeft) {
            return;
        }

        StereoSpectrumPane.computeSpectrum(frame);
        lastLeft = frame;

        drawBars(owner.leftMain, frame.leftChannel);
        drawBars(owner.rightMain, frame.rightChannel);
    }

    private void updateMonitorMain() {
        SpectrumFrame frame = ((JavaSoundPlayer) AppContext.mainPlayer).currentFrame();
        // Tracked separately from lastLeft because in monitoring mode both players are polled in
        // the same frame.
        if (frame == lastRight) {
            return;
        }

        StereoSpectrumPane.computeSpectrum(frame);
        lastRight = frame;

        drawBars(owner.leftMain, frame.leftChannel);
        drawBars(owner.rightMain, frame.rightChannel);
    }

    private void updateMonitor() {
        SpectrumFrame frame = ((JavaSoundPlayer) AppContext.monitorPlayer).currentFrame();
        if (frame == lastLeft) return;

        StereoSpectrumPane.computeSpectrum(frame);
        lastLeft = frame;

        drawBars(owner.leftMonitor, frame.leftChannel);
        drawBars(owner.rightMonitor, frame.rightChannel);
    }
}
