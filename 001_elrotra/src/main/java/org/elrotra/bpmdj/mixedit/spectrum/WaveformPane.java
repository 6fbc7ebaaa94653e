/*
 * An oscilloscope-style display with two views, each image as wide as the monitor player's chunk
 * size and 100 rows tall. The four int arrays record, for each image column, the row last drawn
 * for one trace. WaveformUpdater reads and rewrites them every animation frame to erase the
 * previous dot before plotting the next. The refresher only changes titles.
 */
package org.elrotra.bpmdj.mixedit.spectrum;

import javafx.animation.AnimationTimer;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.elrotra.events.ScheduledTask;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.audio.JavaSoundPlayer;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;

public class WaveformPane extends SpectrumPane {

    WaveformView leftView = new WaveformView("Left");

    WaveformView rightView = new WaveformView("Right");

    private AnimationTimer timer;

    /**
     * Each array starts at 0, so the first erase of every trace clears row 0.
     */
    final int[] leftHeights;
    final int[] rightHeights;
    final int[] leftTrail;
    final int[] rightTrail;
    private final ScheduledTask listener = new WaveformRefresher(this);

    public WaveformPane(MainWindow source) {
        super(source);

        GridPane leftPane = LabelFactory.wrap(leftView, true, 5);
        GridPane rightPane = LabelFactory.wrap(rightView, true, 5);

        getChildren().addAll(leftPane, rightPane);

        HBox.setHgrow(leftPane, Priority.ALWAYS);
        HBox.setHgrow(rightPane, Priority.ALWAYS);

        // The cast requires a JavaSoundPlayer. This length fixes the image width and the trail
        // arrays, so frames drawn later must be no longer than it.
        int histSize = ((JavaSoundPlayer)AppContext.monitorPlayer).getChunkSize();

        leftHeights = new int[histSize];
        rightHeights = new int[histSize];
        leftTrail = new int[histSize];
        rightTrail = new int[histSize];

        WritableImage leftImage = new WritableImage(histSize, 100);
        WritableImage rightImage = new WritableImage(histSize, 100);

        leftView.setWaveImage(leftImage);
        rightView.setWaveImage(rightImage);

        final PixelWriter leftWriter = leftImage.getPixelWriter();
        final PixelWriter rightWriter = rightImage.getPixelWriter();

        // The writers are captured here because the updater draws straight into these two images.
        this.timer = new WaveformUpdater(this, leftWriter, rightWriter);
    }

    @Override
    public void start() {
        // The timer and the palette listener are started and stopped together.
        timer.start();
        PaletteProvider.monitor.addObserver(listener);
    }

    @Override
    public void stop() {
        timer.stop();
        PaletteProvider.monitor.removeObserver(listener);
    }
}
