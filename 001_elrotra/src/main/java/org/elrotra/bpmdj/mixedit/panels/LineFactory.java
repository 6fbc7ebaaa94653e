/*
 * Supplies new, blank Line nodes through the createNode override of NodePool for a RulerPane.
 * RulerPane.drawLine sets the stroke and endpoints on every line it acquires.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.scene.Node;
import javafx.scene.shape.Line;

import org.elrotra.bpmdj.mixedit.controls2.NodePool;

class LineFactory extends NodePool {
    final RulerPane owner2;

    LineFactory(RulerPane owner) {
        super(owner);
        this.owner2 = owner;
    }

    protected Line createLine() {
        return new Line();
    }

    @Override
    protected Node createNode() {
        return createLine();
    }
}
