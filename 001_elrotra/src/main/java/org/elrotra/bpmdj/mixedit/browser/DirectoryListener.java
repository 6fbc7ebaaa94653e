package org.elrotra.bpmdj.mixedit.browser;

/**
 * Listens on changes in the directory
 */
public interface DirectoryListener {

	/**
	 * The directory has changed
	 */
	void directoryChanged();
}
