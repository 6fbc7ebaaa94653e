/*
 * Fires by queuing itself with Platform.runLater, so it runs on the JavaFX application thread.
 */
package org.elrotra.bpmdj.mixedit.application;

import javafx.application.Platform;

import org.elrotra.events.OneShotDriver;

class PlatformTask extends OneShotDriver {
    @Override
    protected void fire() {
        Platform.runLater(this);
    }

}
