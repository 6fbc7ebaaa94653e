/*
 * Coordinates write-ahead logging for a directory of zones. The journal file starts with an int
 * giving the length of valid entries, 4 when empty, and each entry is a zone name followed by that
 * zone's header body. finish runs in stages chosen by depth: page stores flush, participants
 * flush, dirty zones are appended to the journal and synced, and a checkpoint then commits the
 * zones and empties the journal. open replays an existing journal into the zone files before use.
 */
package org.elrotra.store.file;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.TreeMap;

import org.elrotra.cache2.Flusher;
import org.elrotra.cache2.PageStore;
import org.elrotra.engine.core.CacheException;

public class Journal {

	private final TreeMap<String,Zone> zones = new TreeMap();
	private final ArrayList<Zone> dirtyZones = new ArrayList();
	private final ArrayList<Flusher> participants = new ArrayList();
	
	protected String directory;
	private BufferedFile journalFile;
	private int journalLength;
	public boolean readOnly;
	
	private static String JOURNAL_NAME = "journal";
	
	public void open(String startDir) {
		assert(directory==null);
		this.directory = startDir;

		if(readOnly)
			return;
		try {
			File f1 = getJournalFile();
			
			if(f1.exists()){
				this.journalFile = new BufferedFile(f1, "rw", 4096);

				//replay the journal
				journalLength = journalFile.readInt();
				replay();
			}else{
				journalFile = new BufferedFile(f1, "rw", 4096);
				journalLength = 4;
				journalFile.writeInt(journalLength);
				journalFile.flushBuffer();
			}

		} catch(IOException ex){
			ex.printStackTrace();
			System.exit(9);
		}
	}

	public File getJournalFile() {
		return resolve(JOURNAL_NAME);
	}

	public void registerDirtyZone(Zone zone) {
		dirtyZones.add(zone);
	}

	public void replay() throws IOException {
		if(readOnly)
			throw new CacheException(CacheException.PREFIX_S13);
		//replay
		if(journalLength<=journalFile.length()){
			journalFile.seek(4);
			while(journalFile.getFilePointer()<journalLength){
				String fileName = journalFile.readUTF();
				File f2 = resolve(fileName);
				RandomAccessFile file = new RandomAccessFile(f2, "rw");
				FileZone.restore(journalFile, file);
				file.close();
			}
		}
		reset();
	}

	/**
	 * Rewrites the header to 4 and truncates the file; it is flushed but not synced.
	 */
	private void reset() throws IOException {
		journalFile.seek(0);
		journalFile.writeInt(4);
		journalFile.setLength(4);
		journalFile.flushBuffer();
		journalLength = 4;
	}




	public FileZone openZone(String zoneName) {
		return new FileZone(this, zoneName);
	}

	public void registerZone(Zone fileZone) {
		// Zone names must be unique.
		if(zones.containsKey(fileZone.name))
			throw new CacheException(CacheException.PREFIX_S1);
		zones.put(fileZone.name, fileZone);
	}

	public void unregisterZone(Zone zone) {
		if(!zones.containsKey(zone.name))
			throw new CacheException(CacheException.PREFIX_S10);
		// A zone cannot be unregistered while it is dirty or still a participant.
		if(dirtyZones.contains(zone))
			throw new CacheException(CacheException.PREFIX_S11);
		if(zone instanceof Flusher && participants.contains(zone))
			throw new CacheException(CacheException.PREFIX_S12);
		zones.remove(zone.name);
	}

	private void flushZones() throws IOException{
		if(dirtyZones.isEmpty())
			return;
		// Entries are appended after the last valid one, and the header is rewritten only after
		// they are synced, so a crash mid-append leaves the old length and replay ignores the
		// partial tail.
		journalFile.seek(journalLength);

		//write zone header(s)
		for(Zone zone : dirtyZones){
			zone.writeHeader(journalFile);
		}
		journalLength = (int)(journalFile.length());
		syncZones();
		journalFile.seek(0);
		//then the global header
		journalFile.writeInt(journalLength);
		journalFile.sync2();
	}

	private void syncZones() throws IOException{
		for(Zone zone : dirtyZones){
			zone.sync3();
		}
		journalFile.sync2();

	}
	

	/**
	 * Zones write their pages into their own files, and those files are synced before the journal
	 * that could replay them is emptied.
	 */
	private void checkpoint() throws IOException {
		if(dirtyZones.isEmpty())
			return;
		for(Zone zone : dirtyZones){
			zone.commit();
		}
		//sync the written zones before the journal that could replay them is reset
		syncZones();
		dirtyZones.clear();
		this.reset();
	}

	/**
	 * depth -3 does nothing, -2 stops after page stores flush, -1 after participants flush, 0
	 * after journaling; any other value, such as 1 or -5, also checkpoints.
	 */
	public void finish(int depth){
		if(depth==-3)
			return;
		for(Flusher flusher: participants){
			if(flusher instanceof PageStore)
				((PageStore)flusher).flushDirty();
		}
		if(depth==-2)
			return;

		int s1;
		// Participants are removed as they flush, last added first, so each must be added again
		// before the next finish.
		while((s1=participants.size())>0){
			Flusher flusher = participants.remove(s1-1);
			flusher.flush();
		}
		if(depth==-1)
			return;
		
		try {
			flushZones();
		} catch (IOException e) {
			throw new CacheException(CacheException.PREFIX_S2, e);
		}
		if(depth==0)
			return;
		
		try {
			checkpoint();
		} catch (IOException e) {
			throw new CacheException(CacheException.PREFIX_S3, e);
		}
	}

	public void addParticipant(Flusher flusher){
		participants.add(flusher);
	}

	public File resolve(String pageName) {
		// Joins the names without a separator, so directory must end with one.
		return new File(directory + pageName);
	}

}
