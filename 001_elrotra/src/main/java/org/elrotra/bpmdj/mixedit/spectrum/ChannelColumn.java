/*
 * Bundles what one spectrum column needs: a titled view wrapped for the grid, an image as wide as
 * the monitor player's chunk size and 100 rows tall, the row where each image column's bar
 * currently tops out, and the grid constraint whose percent width shows or hides the column.
 */
package org.elrotra.bpmdj.mixedit.spectrum;

import javafx.scene.Node;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.ColumnConstraints;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.audio.JavaSoundPlayer;

class ChannelColumn {
    WaveformView view = new WaveformView("---");
    Node node = LabelFactory.wrap(view, true, 5);
    final int[] heights;
    ColumnConstraints column;
    final PixelWriter writer;

    ChannelColumn() {
        // The cast requires the monitor player to be a JavaSoundPlayer, and the image gets one
        // pixel column per sample of a chunk.
        heights = new int[((JavaSoundPlayer) AppContext.monitorPlayer).getChunkSize()];
        column = new ColumnConstraints();
        WritableImage image = new WritableImage(heights.length, 100);
        view.setWaveImage(image);
        // Row 99 is the bottom row, so every bar starts empty and the first draw grows upward from
        // there.
        for (int i = 0; i < heights.length; i++) {
            heights[i] = 99;
        }
        writer = image.getPixelWriter();
    }

    void setWidthPercent(int w) {
        column.setPercentWidth(w);
    }
}
