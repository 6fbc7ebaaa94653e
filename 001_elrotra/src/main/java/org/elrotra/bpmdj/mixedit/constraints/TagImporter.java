package org.elrotra.bpmdj.mixedit.constraints;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import org.elrotra.bpmdj.mixedit.application.MixerChannel;
import org.elrotra.bpmdj.mixedit.application.Services;
import org.elrotra.bpmdj.mixedit.application.Settings;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.lock.LockHelper;
import org.elrotra.lock.LockTiming;

/**
 * Imports tags from a file retrieved from a tag import session.
 * The channel will find files in the settings directory, and import them, until there are no tag import files remaining
 */
public class TagImporter extends MixerChannel {

	/**
	 * File names still to import, taken from the front one at a time.
	 */
	Deque pendingImports;

	private TagImportSession currentImport;

	/** Stores the currently processed import */
	File importFile;

	/** the iterator over the segment items */
	private Iterator importIterator;

	/** Opens the importer with a set of file names that must be imported */
	protected TagImporter(Deque pendingImports) {
		super("TagImporter");
		this.pendingImports = pendingImports;
		// Starts stepping right away from the constructor; the first step opens the first pending
		// file.
		schedule();
	}

	public static void scanPendingImports() {
		String files[] = new File(Settings.directory).list();
		String currentName = Settings.currentName();
		Deque todo = null;

		// Look for the appropriate files
		for(String f: files) {
			// The file that is currently in use is never imported, and only the two import
			// suffixes are taken.
			if (!f.equals(currentName) &&
							(f.endsWith(".bpmdjt") || f.endsWith(".bpmdjt1"))) {
				// Create if needed
				if (todo == null)
					todo = new ArrayDeque();
				// Add the item
				todo.add(f);
			}
		}
		// Start the import
		if (todo != null)
		  new TagImporter(todo);
	}



	@Override
	public void execute() {
		// Each step does one thing: either imports the next chunk of the open file or opens the
		// next pending file.
		if (currentImport != null) {
			LockHelper.releaseSharedLock();
			processChunk();
			LockHelper.startTiming();
		} else {
			// Returns without calling schedule when nothing is left.
			if (pendingImports.isEmpty())
				return;
			startImport((String) pendingImports.removeFirst());
		}
		schedule();
	}

	private void startImport(String name) {
		LockHelper.releaseSharedLock();
		// The resolved file is kept so finishImport can delete it afterwards.
		importFile = AppContext.journal.resolve(name);
		Services.logger.logTagStart();
		currentImport = new TagImportSession(AppContext.journal, name);
		LockHelper.startTiming();
		// Open the iterator including a timed region
		LockTiming.acquireTimed();
		openIterator();
		LockTiming.releaseTimed();
	}

	private void openIterator() {
		importIterator = currentImport.readSongSet().iterator();
	}

	private void processChunk() {
		// At most 256 records per step; a chunk of 0 means the iterator is exhausted.
		if (currentImport.readChunk(importIterator, 256) == 0)
			finishImport();
	}

	private void finishImport() {
		currentImport.close();
		currentImport = null;
		importIterator = null;
		// Deleting the imported file keeps scanPendingImports from picking it up again.
		importFile.delete();
		Services.logger.logTagStop();
	}
}
