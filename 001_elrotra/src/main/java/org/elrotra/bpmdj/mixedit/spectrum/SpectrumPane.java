/*
 * Base for the horizontal display panes, with 10-pixel spacing between children; subclasses begin
 * and end their timed redraw through start and stop.
 */
package org.elrotra.bpmdj.mixedit.spectrum;

import javafx.scene.layout.HBox;

import org.elrotra.bpmdj.mixedit.panels.MainWindow;

public abstract class SpectrumPane extends HBox {

    MainWindow source;

    SpectrumPane(MainWindow source) {
        super(10);
        this.source = source;
    }

    public abstract void start();

    public abstract void stop();
}
