/*
 * Supplies pooled TrackLabels nodes for a RulerPane. Each new node takes its font, metrics, row
 * baselines and fill colour from the owner's fields as they are at creation, so a node does not
 * pick up later changes to those fields.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.scene.Node;

import org.elrotra.bpmdj.mixedit.controls2.NodePool;

class LabelFactory extends NodePool {
    final RulerPane owner4;

    LabelFactory(RulerPane owner) {
        super(owner);
        this.owner4 = owner;
    }

    protected TrackLabels createLabels() {
        TrackLabels labels = new TrackLabels(owner4.font, owner4.fontMetrics);
        // The title row sits at labelTop and the subtitle row at secondRowTop, both computed in
        // the RulerPane constructor.
        labels.startLabel.setY(owner4.labelTop);
        labels.endLabel.setY(owner4.secondRowTop);
        labels.startLabel.setFill(owner4.labelColor);
        labels.endLabel.setFill(owner4.labelColor);
        return labels;
    }

    @Override
    protected Node createNode() {
        return createLabels();
    }
}
