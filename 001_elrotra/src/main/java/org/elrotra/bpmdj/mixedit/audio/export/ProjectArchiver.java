package org.elrotra.bpmdj.mixedit.audio.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.attribute.FileTime;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.elrotra.bpmdj.mixedit.application.Services;
import org.elrotra.bpmdj.mixedit.changes.MixEntry;
import org.elrotra.bpmdj.mixedit.changes.MixLibrary;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryInfo;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryRegistry;
import org.elrotra.bpmdj.mixedit.queue.NodeList;
import org.elrotra.bpmdj.mixedit.util.FileUtils;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.lock.LockTiming;

/**
 * Writes a playlist and the songs it refers to into a zip archive
 */
public class ProjectArchiver extends Thread {

	Song playlist;
	File file;
	/**
	 * Shared by every addEntries call on this instance, so names stay unique across the playlist
	 * files and all song files in one archive.
	 */
	private final TreeSet usedNames = new TreeSet();

	public ProjectArchiver(Song playlist, File file) {
		this.playlist = playlist;
		// Runs on the thread that builds the archiver, before run() starts.
		MixLibrary.reloadAll();
		this.file = file;
	}

	@Override
	public void run() {
		// Only IOException is caught and logged, so the work flag is still cleared after a failed write.
		MixLibrary.settings.enable();
		try {
			writeArchive();
		} catch (IOException ex) {
			Services.logger.append(ex.getLocalizedMessage());
		}
		MixLibrary.settings.disable();
	}

	public void writeArchive() throws IOException {
		try {
			// The lock is released in the finally block even when writing fails.
			LockTiming.acquireTimed();
			FileOutputStream fos = new FileOutputStream(file);
			ZipOutputStream zos = new ZipOutputStream(fos);
			// Start by adding the standard stuff
			addEntries(zos, Song.getBaseName(playlist.getFile()), ".bpmdjs", ".bpmdjs.image", ".bpmdjs.thumb", ".bpmdj", ".bpmdj.image", ".bpmdj.thumb");
			// Continue by adding all the song files, if possible
			TreeSet<String> names = new TreeSet<String>();
			// A TreeSet adds each song file once, even when several entries refer to it, and in
			// sorted order.
			for (MixEntry element : (Iterable<MixEntry>) playlist) {
				EntryInfo ei = EntryRegistry.getOrCreateGroup(element.getBeat()).selectBest(element.notifyDirty());
				if (ei != null && ei.file != null) {
					String sname = NodeList.stripBpmdjSuffix(ei.file.toString());
					names.add(sname);
				}
			}
			// We now add them with no file extension
			for (String name : names) {
				// The empty extension adds the song file itself.
				addEntries(zos, name, "", ".bpmdj1");
			}
			zos.close();
			Services.logger.append(S.zip_done);

		} finally {
			LockTiming.releaseTimed();
		}
	}

	private void addEntries(ZipOutputStream output, String basename, String... extensions) throws IOException {
		String plainName = new File(basename).getName();
		String name = plainName;
		int i = 0;
		// Prefix a counter until the entry name is unique within the archive
		while (usedNames.contains(name)) {
			// Example: if "mix" is taken, the name becomes "1._mix", then "2._mix". Only the base
			// name is checked, and every extension shares the chosen name.
			name = String.format("%d._%s", ++i, plainName);
		}
		usedNames.add(name);
		for (String extension : extensions) {
			File f = new File(basename + extension);
			// Missing files are skipped, but their name stays reserved.
			if (f.exists()) {
				String extended = name + extension;
				Services.logger.append(basename + extension + " -> " + extended);
				ZipEntry ze = new ZipEntry(extended);
				// Keeps the source file's modification time in the archive.
				ze.setLastModifiedTime(FileTime.fromMillis(f.lastModified()));
				output.putNextEntry(ze);
				FileUtils.copy(f, output);

			}
		}

	}
}
