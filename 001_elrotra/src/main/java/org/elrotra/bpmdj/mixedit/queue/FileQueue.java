/*
 * First-in, first-out queue of FileEntry items that notifies observers when one is added or
 * removed.
 */
package org.elrotra.bpmdj.mixedit.queue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.elrotra.events.Observable2;

public class FileQueue extends Observable2{
	private final ArrayList entries = new ArrayList();
	public void enqueue(String f, boolean recursive) {
		try {
			// Paths are canonicalised, so "./b" and "b" queue the same string; on failure nothing
			// is queued and no notification is sent.
			String nf = new File(f).getCanonicalPath();
			synchronized(entries){
				entries.add(new FileEntry(nf, recursive));
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		notifyChanged();
	}
	public synchronized boolean isEmpty(){
		return entries.isEmpty();
	}

	public FileEntry dequeue() {
		synchronized(entries){
			if (entries.isEmpty())
				return null;
			FileEntry entry = (FileEntry) entries.remove(0);
			notifyChanged();
			return entry;
		}
	}

	public FileEntry peek() {
		synchronized(entries){
			if (entries.isEmpty())
				return null;
			// Leaves the entry in place and sends no notification.
			FileEntry entry = (FileEntry) entries.get(0);
			return entry;
		}
	}
}
