/*
 * Shows live stereo spectra as bar images in four grid columns: main left and right, plus monitor
 * left and right, which have zero width unless monitoring is on. Static tables built when the
 * class loads map each of 768 image columns to a bin of a 2048-point FFT on a log frequency scale,
 * choose which columns are painted, and hold the analysis window. computeSpectrum turns one frame
 * of samples into per-column levels in place. The updater timer calls it every animation frame and
 * draws, while the refresher retitles and resizes the columns when the monitor settings change.
 * The FFT and its buffers are static and shared by every instance.
 */
package org.elrotra.bpmdj.mixedit.spectrum;

import javafx.animation.AnimationTimer;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import org.elrotra.dsp.fft.ComplexArray;
import org.elrotra.dsp.fft.FFT;
import org.elrotra.dsp.fft.WindowFunction;
import org.elrotra.events.ScheduledTask;
import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.application.MixerController;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;

public class StereoSpectrumPane extends SpectrumPane {

    ChannelColumn leftMain = new ChannelColumn();
    ChannelColumn rightMain = new ChannelColumn();
    ChannelColumn leftMonitor = new ChannelColumn();
    ChannelColumn rightMonitor = new ChannelColumn();

    private AnimationTimer timer;
    boolean monitoring;

    /**
     * Declaration order matters: colors and window read bins during class initialization, so bins
     * must be initialized first.
     */
    private static int[] bins = computeBinIndices();
    static int[] colors = buildColorTable();
    private static final FFT fft = new FFT(2048);
    private static final ComplexArray inputBuffer = new ComplexArray(2048);
    private static final ComplexArray spectrumBuffer = new ComplexArray(2048);

    private static double refLevel = 72.0;
    /**
     * Converts decibels to natural-log units of power: x dB equals x·ln10/10.
     */
    private static final double logScale = Math.log(10.0) / 10.0;
    private static double dbOffset = refLevel * logScale;
    /**
     * A level is (ln power + dbOffset)·100/dbOffset, so power 1 maps to 100 and power 10^-7.2 (72
     * dB lower) maps to 0.
     */
    private static double dbScale = (100.0 / dbOffset);
    private static double[] window = makeKaiserWindow();
    private final ScheduledTask listener = new StereoSpectrumRefresher(this);

    final void showMain() {
        leftMain.setWidthPercent(50);
        rightMain.setWidthPercent(50);
        leftMonitor.setWidthPercent(0);
        rightMonitor.setWidthPercent(0);
        LabelFactory.setActive(leftMonitor.node, false);
        LabelFactory.setActive(rightMonitor.node, false);
    }

    final void showMonitor() {
        leftMain.setWidthPercent(25);
        rightMain.setWidthPercent(25);
        leftMonitor.setWidthPercent(25);
        rightMonitor.setWidthPercent(25);
        LabelFactory.setActive(leftMonitor.node, true);
        LabelFactory.setActive(rightMonitor.node, true);
    }

    public StereoSpectrumPane(MainWindow source) {
        super(source);

        GridPane pane = new GridPane();
        pane.getColumnConstraints().addAll(
            leftMain.column,
            rightMain.column,
            leftMonitor.column,
            rightMonitor.column);
        RowConstraints rc = new RowConstraints();
        rc.setVgrow(Priority.ALWAYS);
        pane.getRowConstraints().add(rc);

        pane.add(leftMain.node, 0, 0);
        pane.add(rightMain.node, 1, 0);
        pane.add(leftMonitor.node, 2, 0);
        pane.add(rightMonitor.node, 3, 0);

        getChildren().addAll(pane);

        HBox.setHgrow(pane, Priority.ALWAYS);

        timer = new StereoSpectrumUpdater(this);
    }

    /**
     * Spreads 768 columns evenly over the log domain from 2 up to, but not including, 10. Each
     * value is turned back into a linear one through AudioMath.fromLogDomain and then treated as
     * an angular frequency in radians per sample, so multiplying by 2048/(2π) and truncating gives
     * the FFT bin index.
     */
    private static int[] computeBinIndices() {
        int smallScale = 768;
        int[] b = new int[smallScale];
        double xMin = 2.0;
        double xMax = 10.0;

        for (int i = 0; i < smallScale; i++) {
            double logDomainX = xMin + i * (xMax - xMin) / smallScale;
            double linearX = AudioMath.fromLogDomain(logDomainX);
            int index = (int) (linearX * 2048
                / (2 * Math.PI));
            b[i] = index;
        }

        return b;
    }

    /**
     * Walks bins in runs of equal index and lets fillColorRange decide which columns of each run
     * are painted; the call after the loop closes the last run, which the loop ends without
     * closing.
     */
    private static int[] buildColorTable() {
        int[] c = new int[bins.length];

        int start = 0;
        int currentBin = bins[0];
        int i;
        for (i = 1; i < c.length; i++) {
            if (bins[i] != currentBin) {
                fillColorRange(c, start, i);
                start = i;
                currentBin = bins[i];
            }
        }
        fillColorRange(c, start, i);

        return c;
    }

    // Columns sharing one FFT bin are drawn only once; wide runs leave their edges blank.
    private static void fillColorRange(int[] c, int start, int end) {
        int count = end - start;
        if (count == 0) {
            return;
        }
        // A one-column run is painted, a two-column run paints only its first column, and a longer
        // run paints all but its ends; for example, start 10 and end 15 paints columns 11 to 13.
        // Unpainted entries stay 0, and drawBars skips those columns.
        if (count == 1) {
            c[start] = 0xFF707070;
        } else if (count == 2) {
            c[start] = 0xFF707070;
        } else {
            for (int i = start + 1; i < end - 1; i++) {
                c[i] = 0xFF707070;
            }
        }
    }

    /**
     * The window has 768 points, the same as bins, so frames given to computeSpectrum must be no
     * longer than that.
     */
    private static double[] makeKaiserWindow() {
        int n = bins.length;
        double[] w = WindowFunction.kaiser(n, 1.8);

        double avg = 0.0;
        for (int i = 0; i < n; i++) {
            avg += w[i];
        }
        avg /= n;

        // Dividing by the mean makes the window average exactly 4/(2048·32768), which folds the
        // overall scaling into the window so that the level mapping needs no separate factor.
        double normalize = 4.0 / (avg * 2048 * 32768);
        for (int i = 0; i < n; i++) {
            w[i] *= normalize;
        }

        return w;
    }

    // Left and right are packed as real and imaginary input of one FFT and
    // separated again through each bin and its mirror bin.
    static void computeSpectrum(SpectrumFrame frame) {
        // The results overwrite the frame's samples, so each frame must be transformed only once;
        // the updaters enforce this by remembering the last frame they handled.
        int n = frame.leftChannel.length;
        double[] re = inputBuffer.real;
        double[] im = inputBuffer.imag;
        for (int i = 0; i < n; i++) {
            double w = window[i];
            re[i] = w * frame.leftChannel[i];
            im[i] = w * frame.rightChannel[i];
        }

        fft.transform(inputBuffer, spectrumBuffer);

        double left = 0.0;
        double right = 0.0;
        int lastBin = -1;

        double[] fftRe = spectrumBuffer.real;
        double[] fftIm = spectrumBuffer.imag;
        for (int i = 0; i < n; i++) {
            int bin = bins[i];

            // Neighbouring columns that map to the same bin reuse the levels just computed.
            if (bin != lastBin) {
                double l_real = fftRe[bin];
                double l_imag = fftIm[bin];
                int mirror = 2048 - bin;
                double r_real = fftRe[mirror];
                double r_imag = fftIm[mirror];

                // With X[k] = L[k] + iR[k] for real L and R, 2L[k] = X[k] + conj X[N−k] = (a1,
                // b1), and 2R[k] has real part a2 and imaginary part −b2, so l2 and r2 are 4|L|²
                // and 4|R|².
                double a1 = l_real + r_real;
                double b1 = l_imag - r_imag;
                double a2 = l_imag + r_imag;
                double b2 = l_real - r_real;
                double l2 = a1 * a1 + b1 * b1;
                double r2 = a2 * a2 + b2 * b2;

                // Zero power makes Math.log return negative infinity, and the clamp below turns
                // that into 0.
                left = dbOffset + Math.log(l2);
                left *= dbScale;
                if (left < 0.0) {
                    left = 0.0;
                }

                right = dbOffset + Math.log(r2);
                right *= dbScale;
                if (right < 0.0) {
                    right = 0.0;
                }

                lastBin = bin;
            }

            frame.leftChannel[i] = left;
            frame.rightChannel[i] = right;
        }
    }

    @Override
    public void start() {
        timer.start();
        // The same listener is attached to both monitors so that a change in either one retitles
        // and resizes the columns; stop detaches it from both.
        PaletteProvider.monitor.addObserver(listener);
        MixerController.monitor.addObserver(listener);
    }

    @Override
    public void stop() {
        timer.stop();
        PaletteProvider.monitor.removeObserver(listener);
        MixerController.monitor.removeObserver(listener);
    }
}
