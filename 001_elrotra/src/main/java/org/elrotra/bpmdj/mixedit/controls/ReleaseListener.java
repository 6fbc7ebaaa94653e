/*
 * Callback invoked on mouse release by buttons built with the two-image constructor.
 */
package org.elrotra.bpmdj.mixedit.controls;

public interface ReleaseListener {
    void buttonUp();
}
