/*
 * Pairs a queued path string with a recursive flag.
 */
package org.elrotra.bpmdj.mixedit.queue;

public class FileEntry {
	public String path;
	public boolean recursive;
	public FileEntry(String p, boolean r){
		path = p;
		recursive = r;
	}
}
