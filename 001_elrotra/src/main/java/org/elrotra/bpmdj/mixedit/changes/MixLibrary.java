package org.elrotra.bpmdj.mixedit.changes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.Console;
import org.elrotra.bpmdj.mixedit.beatgraph.KeyComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.MixSessionTracker;
import org.elrotra.bpmdj.mixedit.b.update.CacheFiles;
import org.elrotra.cache2.CacheStore;
import org.elrotra.events.ScheduledTask;
import org.elrotra.events.Toggle2;
import org.elrotra.lock.LockHelper;

/**
 * Keeps the set of songs known in memory and reconciles it with song files on disk, deciding per
 * song whether to load, save, forget or rescue it.
 */
public class MixLibrary extends MixSessionTracker {

	/**
	 * Ordered set of registered songs; loadPages copies it before clearing so each entry can be
	 * resolved again.
	 */
	private final TreeSet mixes = new TreeSet();
	public static final Toggle2 settings = new Toggle2(false);

	/**
	 * Creates a new library
	 * 
	 * @param cache
	 */
	public MixLibrary(CacheStore cache) {
		super(cache);
	}

	/**
	 * Reports whether the shared settings toggle is enabled; nothing else is consulted.
	 */
	public static boolean scheduleFlush() {
		return settings.enabled;
	}

	/**
	 * Registers a song; the changed record goes to the store, which tells its listeners (the mix
	 * list)
	 * @param mix
	 */
	public void register(Song mix) {
		mixes.add(mix);
		release(mix);
	}

	/**
	 * Unregisters a song from the session
	 * @param mix
	 */
	public void unregister(Song mix) {
		mixes.remove(mix);
	}

	/**
	 * The registered songs
	 */
	public Collection<Song> allSongs() {
		return mixes;
	}

	/**
	 * Saves a changed song once the scheduler gets to it
	 * @param mix
	 */
	void scheduleSave(final Song mix) {
		new ScheduledTask() {
			@Override
			public void execute() {
				mix.resave();
			}
		}.schedule();
	}

	/**
	 * Finds a song in the song tracker
	 * @param name the name of the song
	 * @return null if the song could not be found in the song library
	 */
	public Song find(String name) {
		// Lookup goes through the session comparator keyed by name, so the result depends on how
		// that comparator orders songs.
		KeyComparator kc = new KeyComparator(sessionComparator);
		kc.key = name;
		return (Song) kc.seekExact();
	}

	/**
	 * Loads the songs of the song directory at start-up
	 */
	public static void initialize() {
		loadCounts();
	}

	/**
	 * Brings every song in memory in line with its file, saving the pending changes
	 */
	public static void stop() {
		Song.manager.writeEntries();
	}

	/**
	 * Resets the song tracker
	 */
	public static void reloadAll() {

		Song.manager.loadPages();
	}

	/**
	 * Every song is re-synced from disk: the set is copied, emptied, and each former member is
	 * resolved again.
	 */
	private void loadPages() {
		// we should reload all pages !!
		LockHelper.releaseSharedLock();
		// in order to avoid concurrent modification, clone the set of mixes
		ArrayList result = new ArrayList(mixes);
		// clear 
		mixes.clear();
		for (Iterator it = result.iterator(); it.hasNext();) {
			Song cState = (Song) it.next();
			resolve(cState);
		}
		LockHelper.startTiming();
	}

	/**
	 * Recursively collects base names of readable files with a song extension; duplicates collapse
	 * because the result is a set.
	 */
	private static void scanDirectory(File dir, TreeSet result) {

		String[] songs = dir.list();
		// A directory that cannot be listed yields null and is skipped silently, so unreadable
		// subtrees simply contribute no songs.
		if (songs == null) {
			// we don't care that it could not be read
			return;
		}
		for (int i = 0; i < songs.length; i++) {
			String song = songs[i];
			File sub = new File(dir, song);
			if (sub.isDirectory()) {
				scanDirectory(sub, result);
			} else if (sub.canRead() && Song.hasSongExtension(song)) {
				String baseName = Song.getBaseName(sub);
				result.add(baseName);
			}
		}
	}

	/**
	 * Scans the song directory and syncs every song found there, printing only the outcomes that
	 * shouldReport accepts.
	 */
	public static void loadCounts() {
		LockHelper.releaseSharedLock();
		// step 1: get all files that should be monitored
		TreeSet files = new TreeSet();
		scanDirectory(new File(AppContext.sessionsPath), files);

		// step 2: monitor these files
		ArrayList edits = Song.manager.syncAll(files);
		for (Iterator it = edits.iterator(); it.hasNext();) {
			SyncAction cEdit = (SyncAction) it.next();
			if (cEdit.shouldReport()) {
				Console.out.println(cEdit.toString());
			}
		}
		LockHelper.startTiming();
	}

	/**
	 * An existing song with this name is reloaded in place; otherwise a fresh empty song is
	 * created and loaded.
	 */
	Song findOrCreate(String file) {
		CacheFiles.convertToBpmdj(file);
		LockHelper.releaseSharedLock();
		// fetch it from the library
		Song mix = find(file);
		if (mix == null) {
			mix = Song.getCurrent();
		}
		mix.load(file);
		LockHelper.startTiming();
		return mix;
	}

	/**
	 * Synchronizes the added song files
	 * @param files a list of files
	 */
	public void addFiles(List files) {
		// Files without a song extension are reported and left out; the rest are synced and every
		// outcome is printed, including ones shouldReport would hide.
		TreeSet songs = new TreeSet();
		for (Iterator it = files.iterator(); it.hasNext();) {
			File file = (File) it.next();
			if (Song.isSongFile(file)) {
				String name = Song.getBaseName(file);
				songs.add(name);
			} else {
				Console.out.println(file + " does not have proper extension");
			}
		}

		ArrayList result = syncAll(songs);
		for (Iterator it = result.iterator(); it.hasNext();) {
			SyncAction cEdit = (SyncAction) it.next();
			Console.out.println(cEdit.toString());
		}
	}

	/**
	 * Determines which synchronization action applies to the given song
	 */
	private int determineSyncCase(Song mix, String name) {
		CacheFiles.convertToBpmdj(name);
		boolean validSong = Song.isValidSong(name);
		// Here "corrupted" only means the in-memory song has unsaved changes.
		boolean corrupted = (mix != null && mix.hasChanges());
		if (validSong) {
			boolean validChecksum = Song.hasValidChecksum(name);
			if (validChecksum) {
				if( mix != null ){
					return SyncAction.HARD_COLLISION;
				} else {
					// nothing known in memory, so the file is ignored
					return SyncAction.IGNORE;
				}
			} else {
				if (mix == null) {
					// it's a new song, so we should load it
					return SyncAction.LOAD_NEW;
				} else if (mix.needsReload()) {
					if (corrupted) {
						// conflict between two updates
						return SyncAction.SOFT_COLLISION;
					} else {
						return SyncAction.LOAD;
					}
				} else {
					if (corrupted) {
						return SyncAction.SAVE;
					} else {
						// no action required because everything is up to date
						return SyncAction.NOTHING;
					}
				}
			}
		} else {
			// we can ignore if there are no local changes
			if (mix == null) {
				return SyncAction.IGNORE;
			} else {
				if (corrupted) {
					return SyncAction.HARD_COLLISION;
				} else {
					return SyncAction.FORGET;
				}
			}
		}
	}

	/**
	 * Checks run in order: missing, unreadable, shorter than 4 bytes (treated as deleted), then
	 * version; only a version up to 49008 counts as OK.
	 */
	public void checkFileStatus(String name, SyncAction result) {
		File file = Song.songFile(name);
		if (!file.exists()) {
			// file does not exist
			result.status = SyncAction.DOESNT_EXIST;
		} else if (!file.canRead()) {
			// file cannot be read
			result.status = SyncAction.CANNOT_READ;
		} else if (file.length() < 4) {
			// file was deleted
			result.status = SyncAction.DELETED;
		} else {
			result.version = MixFileIo.readVersion(file);
			if (result.version > 49008) {
				// file was written using a newer mixedit, so it can't be trusted
				result.status = SyncAction.WRITTEN_BY_MORE_RECENT;
			} else {
				// file seems to be ok
				result.status = SyncAction.OK;
			}
		}
	}

	/**
	 * Synchronizes the state of the mix with what's on disk
	 * @param mix
	 */
	public SyncAction sync(Song mix, String name) {
		SyncAction result = new SyncAction();
		result.mix = mix;
		result.name = name;
		result.action = determineSyncCase(mix, name);
		// The status is only filled in for messages; the action chosen above is not affected by
		// it.
		checkFileStatus(name, result);
		switch (result.action) {
		case SyncAction.NOTHING:
			// up to date: only (re)registered, as loadPages and a fresh start leave the set empty
			register(result.mix);
			break;
		case SyncAction.SAVE:
			result.mix.resave();
			break;
		case SyncAction.LOAD:
			result.mix.load(name);
			break;
		case SyncAction.IGNORE:
			// no action required yet !
			break;
		case SyncAction.FORGET:
			result.mix.unregisterSession();
			result.mix = null;
			break;
		case SyncAction.LOAD_NEW:
			result.mix = Song.getCurrent();
			result.mix.load(name);
			break;
		case SyncAction.HARD_COLLISION:
			// The song in memory is saved under a fresh temporary name so its changes survive
			// while the file on disk wins.
			String newName = Song.resetFlagAndNotify();
			result.mix.saveAs(newName, true);
			break;
		case SyncAction.SOFT_COLLISION:
			// The in-memory state is copied to a temporary name before the disk version is loaded
			// over it, so both versions are kept.
			newName = Song.resetFlagAndNotify();
			result.otherMix = result.mix.loadCopy(newName);
			result.mix.load(name);
			break;
		}
		return result;
	}

	public Song resolve(Song mix) {
		if (mix == null) {
			return mix;
		}
		return sync(mix, mix.getTitle()).mix;
	}

	public SyncAction syncName(String name) {
		Song mix = find(name);
		return sync(mix, name);
	}

	/**
	 * Names are synced in iteration order; the result holds one SyncAction per name in that same
	 * order.
	 */
	private ArrayList syncAll(Collection names) {
		ArrayList result = new ArrayList();
		LockHelper.releaseSharedLock();
		for (Iterator it = names.iterator(); it.hasNext();) {
			String name = (String) it.next();
			result.add(syncName(name));
		}
		LockHelper.startTiming();
		return result;
	}

	/**
	 * Takes a snapshot of all songs first, because a sync can register or forget songs while the
	 * loop runs.
	 */
	public void writeEntries() {
		LockHelper.releaseSharedLock();
		/* clone is important because of syncs that really occur during the loop */
		ArrayList songs = new ArrayList();
		for (Song song : allSongs()){
			songs.add(song);
		}
		for (Iterator it = songs.iterator(); it.hasNext();) {
			Song mix = (Song) it.next();
			SyncAction action = sync(mix, mix.getTitle());
			if (action.shouldReport()) {
				Console.out.println(action.toString());
			}
		}
		LockHelper.startTiming();
	}
}
