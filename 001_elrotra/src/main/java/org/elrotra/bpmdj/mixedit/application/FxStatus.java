package org.elrotra.bpmdj.mixedit.application;

/**
 * Set by FxBootstrap once the JavaFX toolkit runs; Main waits for it before showing alerts.
 */
public class FxStatus {
	public static volatile boolean started = false;
}
