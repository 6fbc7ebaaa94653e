package org.elrotra.bpmdj.mixedit.conduit;

/**
 * Tracks the established server connections
 *
 */
public class ConduitHolder extends ObservableList {
	
}
