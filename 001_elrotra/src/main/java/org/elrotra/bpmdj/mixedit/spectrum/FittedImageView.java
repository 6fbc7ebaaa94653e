/*
 * An ImageView made resizable for layout: a parent may stretch it anywhere from 40 to 16384 pixels
 * each way, it prefers the image's own size, and resizing only sets the fit size, so the picture
 * is scaled without keeping its aspect ratio.
 */
package org.elrotra.bpmdj.mixedit.spectrum;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

class FittedImageView extends ImageView {

    FittedImageView() {
        this.setPreserveRatio(false);
    }

    @Override
    public double minWidth(double h) {
        return 40;
    }

    @Override
    public double prefWidth(double h) {
        Image img = getImage();
        if (img == null) {
            // With no image set yet, the preferred size falls back to the 40-pixel minimum.
            return minWidth(h);
        }
        return img.getWidth();
    }

    @Override
    public double maxWidth(double h) {
        return 16384;
    }

    @Override
    public double minHeight(double w) {
        return 40;
    }

    @Override
    public double prefHeight(double w) {
        Image img = getImage();
        if (img == null) {
            return minHeight(w);
        }
        return img.getHeight();
    }

    @Override
    public double maxHeight(double w) {
        return 16384;
    }

    @Override
    public boolean isResizable() {
        return true;
    }

    @Override
    public void resize(double width, double height) {
        this.setFitWidth(width);
        this.setFitHeight(height);
    }
}
