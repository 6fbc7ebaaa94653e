package org.elrotra.bpmdj.mixedit.b.update;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.elrotra.bpmdj.mixedit.util.FileUtils;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.queue.Track;

/**
 * This class verifies if all .bpmdjs files are converted to .bpmdj
 *
 */
public class CacheFiles {
	
	
	/**
	 * Visits every song in the table; each entry is handled inside its own nest.
	 */
	public static void refreshAll(){
		for(Song s: Song.manager.allSongs()){
			refreshEntry(s);
		}
	}
	
	/**
	 * Songs that still carry an index get their files converted; once converted, their source base
	 * and data are set and the index cleared, so running this again skips them.
	 */
	private static void refreshEntry(Song song){
		song.enterNest();
		Track index = song.getMusicKey();
		
		if (index != null){
			String sourceBase= Song.stripSongExtension(index.toString());
			convertToBpmdj(sourceBase);
			if (new File(sourceBase + ".bpmdj").exists() || !getBpmdjsFile(sourceBase).exists()){
				song.setTitle(sourceBase);
				song.load(sourceBase);
				song.setMusicKey((Track)null);
			}
		}
		song.exitNest();
	}
		
	/**
	 * Does nothing when the .bpmdj already exists or there is no .bpmdjs, so repeated calls are
	 * harmless.
	 */
	public static void convertToBpmdj(String sourceBase){
		File targetBpmdj = new File(sourceBase + ".bpmdj");
		if (targetBpmdj.exists())
			return;
		
		File sourceBpmdjs = new File(sourceBase + ".bpmdjs");
		
		// nothing to do?
		if (!sourceBpmdjs.exists())
			return;
		
		try {
			// The sidecars are moved before the main file is written, so a failure here leaves no
			// .bpmdj behind and the next run tries again.
			moveSidecar(sourceBase, ".thumb");
			moveSidecar(sourceBase, ".image");
			
			// write a leading zero followed by the old contents
			FileOutputStream fos = new FileOutputStream(targetBpmdj);
			BufferedOutputStream buf= new BufferedOutputStream(fos);
			DataOutputStream out = new DataOutputStream(buf);
			
			// The new format is the old contents behind a leading four-byte int of 0.
			try {
				out.writeInt(0);
				FileUtils.copy(sourceBpmdjs, out);
			} finally {
				out.close();
			}
			
			// Keeps the old timestamp, so the converted file does not look newer than its source.
			targetBpmdj.setLastModified(sourceBpmdjs.lastModified());
		} catch (IOException e) {
			targetBpmdj.delete();
			e.printStackTrace();
		}
	}

	public static File getBpmdjsFile(String index){
		return new File(index + ".bpmdjs");
	}
	
	/**
	 * Copies the .bpmdjs sidecar to the .bpmdj name, or deletes any stale target when the source
	 * can't be read.
	 */
	private static void moveSidecar(String sourceBase, String suffix) throws IOException {
		File source = new File(sourceBase + ".bpmdjs" + suffix);
		File target = new File(sourceBase + ".bpmdj" + suffix);
		if (source.canRead()){
			FileUtils.copy(source, target);
			target.setLastModified(source.lastModified());
		} else {
			target.delete();
		}
	}
}
