/*
 * Supplies new, empty Text nodes through the createNode override of NodePool for a RulerPane.
 * RulerPane.drawText sets the string, fill and position on each text it acquires.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.scene.Node;
import javafx.scene.text.Text;

import org.elrotra.bpmdj.mixedit.controls2.NodePool;

class TextFactory extends NodePool {
    final RulerPane owner3;

    TextFactory(RulerPane owner) {
        super(owner);
        this.owner3 = owner;
    }

    protected Text createText() {
        return new Text();
    }

    @Override
    protected Node createNode() {
        return createText();
    }
}
