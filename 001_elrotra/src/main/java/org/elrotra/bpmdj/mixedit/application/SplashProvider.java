package org.elrotra.bpmdj.mixedit.application;

/**
 * Builds the splash window and hands it to the host to show.
 */
public interface SplashProvider {
	void showSplash(StageHost handler);
}
