/*
 * A Region that lays out a scaled wave image with reference marks around it: thin bars at the top
 * and bottom of the image area, lines at a quarter, half and three quarters of the height, a
 * vertical line at the image's left edge, labels +1, 0 and +1 to its left, and a title in the
 * top-right corner. layoutChildren recomputes every position from the region's current size. It
 * leaves a left margin as wide as the wider +1 label plus 5, and a vertical inset of 5 plus half a
 * label's height.
 */
package org.elrotra.bpmdj.mixedit.spectrum;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;

public class WaveformView extends Region {

    ImageView waveImage = new FittedImageView();

    Rectangle barTop = new Rectangle();
    Rectangle barBottom = new Rectangle();
    Rectangle lineUpper = new Rectangle();
    Rectangle lineLower = new Rectangle();
    Rectangle lineMid = new Rectangle();
    Rectangle centerLine = new Rectangle();

    Text zeroLabel = new Text("0");

    Text plusOneTop = new Text("+1");
    Text plusOneBottom = new Text("+1");
    Text title;

    WaveformView(String t) {
        this.getStyleClass().add("wave");
        title = new Text(t);
        title.setFont(Font.font(20));
        title.setFill(Color.grayRgb(127, .5));

        centerLine.setWidth(0.75);
        lineUpper.setHeight(0.25);
        lineLower.setHeight(0.25);
        lineMid.setHeight(0.5);

        barTop.setHeight(0.25);
        barBottom.setHeight(0.25);

        zeroLabel.setBoundsType(TextBoundsType.VISUAL);
        plusOneTop.setBoundsType(TextBoundsType.VISUAL);
        plusOneBottom.setBoundsType(TextBoundsType.VISUAL);
        zeroLabel.setTextAlignment(TextAlignment.RIGHT);
        plusOneTop.setTextAlignment(TextAlignment.RIGHT);
        plusOneBottom.setTextAlignment(TextAlignment.RIGHT);

        // Unmanaged, so the region's own size computation ignores the image and layoutChildren
        // alone places and sizes it, through FittedImageView.resize.
        waveImage.setManaged(false);
        // Child order is paint order: the image covers the bars and quarter lines but lies under
        // the middle line, the centre line and the labels.
        getChildren().addAll(barTop, lineUpper, lineLower, barBottom, title, waveImage, lineMid, centerLine, zeroLabel,
            plusOneTop, plusOneBottom);
    }

    void setWaveImage(Image img) {
        waveImage.setImage(img);
    }

    void setTitle(String t) {
        title.setText(t);
    }

    @Override
    protected void layoutChildren() {

        double width = getWidth();
        double height = getHeight();
        double r;

        // prefWidth(-1) is the text's natural width under visual bounds, and 5 pixels of gap are
        // added.
        double topLabelWidth = 5 + plusOneTop.prefWidth(-1);
        double bottomLabelWidth = 5 + plusOneBottom.prefWidth(-1);
        double startX = Math.max(topLabelWidth, bottomLabelWidth);

        r = width - startX;

        double minY = 5 + plusOneTop.prefHeight(-1) / 2;
        double maxY = height - plusOneBottom.prefHeight(-1) / 2 - 5;

        // For example, a 300 by 120 region with a +1 label 15 wide and 10 tall gives startX 20,
        // minY 10 and maxY 110, so the image fills 280 by 100.
        waveImage.resizeRelocate(startX, minY, r, maxY - minY);

        barTop.setX(startX);
        barBottom.setX(startX);
        lineUpper.setX(startX);
        lineLower.setX(startX);
        lineMid.setX(startX);
        lineLower.setX(startX);

        lineUpper.setWidth(r);
        lineLower.setWidth(r);
        lineMid.setWidth(r);
        barTop.setWidth(r);
        barBottom.setWidth(r);

        barTop.setY(minY);
        // The middle and quarter lines are placed by the full region height, not by the image
        // area.
        lineMid.setY(height / 2);
        barBottom.setY(maxY);
        lineUpper.setY(height / 4);
        lineLower.setY(3 * height / 4);

        centerLine.setX(startX);
        centerLine.setHeight(height);

        plusOneTop.setX(startX - topLabelWidth);
        // Text y is the baseline, so a baseline at 5 plus the visual height puts the label's top
        // about 5 pixels down.
        plusOneTop.setY(5 + plusOneTop.prefHeight(-1));
        zeroLabel.setX(startX - zeroLabel.prefWidth(-1) - 5);
        // A baseline at half of height plus the text height centres the 0 label on the middle
        // line.
        zeroLabel.setY((height + zeroLabel.prefHeight(-1)) / 2);
        plusOneBottom.setX(startX - bottomLabelWidth);
        plusOneBottom.setY(height - 5);

        // The title is right-aligned 5 pixels from the right edge, with its top about 5 pixels
        // down.
        title.setX(width - title.prefWidth(-1) - 5);
        title.setY(title.getBaselineOffset() + 5);
    }
}
