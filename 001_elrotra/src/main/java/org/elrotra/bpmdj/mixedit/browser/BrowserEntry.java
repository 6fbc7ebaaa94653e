package org.elrotra.bpmdj.mixedit.browser;

import org.elrotra.bpmdj.mixedit.process.analysis.MixEditNode;
import org.elrotra.bpmdj.mixedit.queue.FileNode;
import org.elrotra.bpmdj.mixedit.queue.Track;

/**
 * A single entry in the filebrowser.
 */
class BrowserEntry implements Comparable {
	/**
	 * Name of this entry
	 */
	String name;

	/**
	 * The directory or the track behind this entry.
	 */
	FileNode directory;
	/**
	 * Only one of directory or file is set, as chosen by the constructor; isDir tells which.
	 */
	Track file;

	/**
	 * The mix status
	 */
	int status;
	/**
	 * Error text from the mix node; when status is -1 the cell shows it as the tooltip.
	 */
	String error;

	/**
	 * Is this a directory?
	 */
	boolean isDir;
	/**
	 * When the entry is a directory, this indicates the number of queued items
	 * in the directory.
	 */
	public int queuedCount;
	/**
	 * When the entry is a directory, this indicates the number of failed files
	 * in the directory.
	 */
	public int failedCount;

	public BrowserEntry(FileNode fullPath, String name) {
		this.name = name;
		this.directory = fullPath;
		isDir = true;
	}

	public BrowserEntry(Track track, String name) {
		this.name = name;
		this.file = track;
		isDir = false;
	}

	/**
	 * Compares this entry with the other one. Directories come before files;
	 * otherwise the names are compared, ignoring case.
	 * 
	 * @param other
	 *            the other node
	 * @return the result
	 */
	public int compareEntries(BrowserEntry other) {
		// Directories sort before files, whatever their names.
		if (isDir && !other.isDir) return -1;
		if (!isDir && other.isDir) return 1;
		return name.compareToIgnoreCase(other.name);
	}

	/**
	 * Copies the values from the givenNode into this entry. Returns true if
	 * something changed.
	 * 
	 * @param mixEditNode
	 *            the node
	 * @return true if something changed
	 */
	public boolean updateFrom(MixEditNode mixEditNode) {
		if (mixEditNode == null) {
			if (status == 0 && error == null) return false;
			status = 0;
			error = null;
			return true;
		}
		// Errors are compared by reference, so an equal but distinct string still counts as a
		// change.
		if (status == mixEditNode.getPosition() && error == mixEditNode.getName()) return false;
		status = mixEditNode.getPosition();
		error = mixEditNode.getName();
		return true;
	}
	@Override
	public int compareTo(Object o) {
		return compareEntries((BrowserEntry) o);
	}

}
