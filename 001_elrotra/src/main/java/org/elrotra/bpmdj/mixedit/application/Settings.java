package org.elrotra.bpmdj.mixedit.application;

import java.io.File;

/**
 * Where the tag files are: the folder TagImporter takes its .bpmdjt files from (./songtags), set
 * when the database opens, and the file of it in use.
 */
public class Settings {
	public static String directory;

	/**
	 * The file the tag journal (AppContext.journal) keeps open in that folder.
	 */
	public static String currentName() {
		File current = AppContext.journal.getJournalFile();
		return current.getName();
	}
}
