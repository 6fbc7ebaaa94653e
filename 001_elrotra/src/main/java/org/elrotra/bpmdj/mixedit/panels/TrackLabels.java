/*
 * Shows a title row and a subtitle row for one clip on the ruler. setLabels measures the strings
 * and gives RulerPane the width it needs to centre the labels. setSpan then cuts the visible part
 * to the clip's span, in the label's own coordinates.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.elrotra.bpmdj.mixedit.application.FontMetrics;

/**
 * A graphical component that shows two labels above each other on the
 * ruler, clipped to a horizontal span
 */
class TrackLabels extends Region {
    Text startLabel = new Text();
    Text endLabel = new Text();

    private Rectangle clipRect = new Rectangle();

    private FontMetrics metrics;

    /**
     * Cached string widths; each is measured again only when its text changes.
     */
    private float startWidth;
    private float endWidth;
    float requiredWidth;

    TrackLabels(Font font, FontMetrics metrics) {
        this.metrics = metrics;

        startLabel.setFont(font);
        endLabel.setFont(font);

        getChildren().addAll(startLabel, endLabel);

        // The clip height is fixed at 200 pixels; setSpan changes only its x and width.
        clipRect.setHeight(200);
        setClip(clipRect);

    }

    /**
     * Sets the labels and updates the required width
     */
    void setLabels(String title, String subtitle) {
        // Because pooled labels are reused, comparing with the current text skips the measurement
        // when the same clip is labelled again.
        if (!startLabel.getText().equals(title)) {
            startLabel.setText(title);
            startWidth = metrics.stringWidth(title);
        }

        if (!endLabel.getText().equals(subtitle)) {
            endLabel.setText(subtitle);
            endWidth = metrics.stringWidth(subtitle);
        }

        // The wider of the two rows decides the width RulerPane needs to centre the label.
        requiredWidth = Math.max(startWidth, endWidth);
    }

    void setSpan(double beginX, double endX) {
        this.clipRect.setX(beginX);
        // A span that begins left of the label's origin gets a negative x, and the clip still
        // covers it.
        this.clipRect.setWidth(endX - beginX);
    }

}
