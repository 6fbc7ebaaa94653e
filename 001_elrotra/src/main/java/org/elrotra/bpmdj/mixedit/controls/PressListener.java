/*
 * Callback an image button invokes on mouse press, after starting its animation.
 */
package org.elrotra.bpmdj.mixedit.controls;

public interface PressListener {
    void buttonDown();
}
