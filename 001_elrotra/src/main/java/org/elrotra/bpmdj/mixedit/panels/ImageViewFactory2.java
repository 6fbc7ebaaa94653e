/*
 * Supplies new, empty ImageView nodes through the createNode override of NodePool for the Overview
 * passed in. Overview.createView fills in the image and effect on each view it acquires.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.scene.Node;
import javafx.scene.image.ImageView;

import org.elrotra.bpmdj.mixedit.controls2.NodePool;

class ImageViewFactory2 extends NodePool {
    final Overview owner5;

    ImageViewFactory2(Overview owner) {
        super(owner);
        this.owner5 = owner;
    }

    protected ImageView createImageView() {
        return new ImageView();
    }

    @Override
    protected Node createNode() {
        return createImageView();
    }
}
