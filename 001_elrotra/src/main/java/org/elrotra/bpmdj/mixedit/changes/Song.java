/*
 * Keeps a mix session in step with a base path on disk. load reads a SongMessage from
 * "<base>.bpmdj" and the ".image" and ".thumb" sidecars into the inherited session state, and
 * saveAs turns that state back into a message and writes all three files. A nest counter lets bulk
 * updates such as load and unregisterSession run without moving the modification time or queueing
 * saves. Three stamps drive change tracking: lastModified moves on edits, startTime copies it at
 * load or save, and offset holds the summed file times, so hasChanges and needsReload are plain
 * comparisons. Undo and redo actions live on two deques owned here.
 */
package org.elrotra.bpmdj.mixedit.changes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Vector;

import org.elrotra.lock.LockHelper;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.util.FileUtils;
import org.elrotra.bpmdj.mixedit.audio.Gadget;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.b.update.CacheFiles;
import org.elrotra.bpmdj.mixedit.beatgraph.MixSession;
import org.elrotra.bpmdj.mixedit.beatgraph.AttributeSet;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.playlist.action.EditAction;

/**
 * This class represents a bpmdj file in which we can index into from one side
 * and segments from another.
 */
public class Song extends MixSession implements Iterable {
	/**
	 * The nest depth is non 0 when the object is currently updated. We need
	 * this to determine when we can safely update the last changed date.
	 */
	private int nestDepth;

	/**
	 * Only read and written through getDirty and setDirty; nothing else in this class consults it.
	 */
	boolean dirty;
	/**
	 * Used as a stack whose top is the last element; pushUndo, peekUndo and popUndo all work at
	 * the tail.
	 */
	public final Deque undoStack = new LinkedList();
	/**
	 * Same tail-as-top use as undoStack, through pushRedo and popRedo.
	 */
	public final Deque redoStack = new LinkedList();
	/**
	 * True from queueSave until clearPending runs after a successful save, a load or an
	 * unregister, so notifyChanged schedules at most one save at a time.
	 */
	boolean pendingSave;

    /**
     * Any other suffix gives null, so callers get null rather than the input back: "a/x.bpmdjs"
     * gives "a/x", "a/x.mp3" gives null.
     */
    public static String stripSongExtension(String filePath) {
        if (filePath.endsWith(".bpmdjs")) {
            return filePath.substring(0, filePath.length() - ".bpmdjs".length());
        } else if (filePath.endsWith(".bpmdj")) {
            return filePath.substring(0, filePath.length() - ".bpmdj".length());
        }
        return null;
    }

    public static boolean hasSongExtension(String filePath) {
        return filePath.endsWith(".bpmdj") || filePath.endsWith(".bpmdjs");
    }

    public static boolean isSongFile(File file) {
        return hasSongExtension(file.toString());
    }

    /**
     * Canonicalises before stripping, so a relative path becomes an absolute base name; an
     * IOException or a name without a song suffix yields null.
     */
    public static String getBaseName(File file) {
        try {
            return stripSongExtension(file.getCanonicalPath());
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Draws random numbers until "<n>.bpmdj" does not yet exist in the sessions directory and
     * returns that file's base name; no file is created here, and createNew saves under the name
     * right away.
     */
    public static String resetFlagAndNotify() {
        File newFile;
        int currentHash;
        do {
            currentHash = Math.abs(AppContext.random.nextInt());
            newFile = new File(AppContext.sessionsPath, currentHash + ".bpmdj");
        } while (newFile.exists());
        return getBaseName(newFile);
    }

    public static File songFile(String titlePath) {
        return new File(titlePath + ".bpmdj");
    }

    public java.io.File getFile() {
        return songFile(getTitle());
    }

    /**
     * A file that is unreadable, missing or shorter than 4 bytes counts as invalid; clearFile's
     * truncation to 0 bytes leaves exactly such a file.
     */
    public static boolean isValidSong(String baseName) {
        File file = songFile(baseName);
        return file.canRead() && file.length() >= 4;
    }

    /**
     * True only when MixFileIo.readVersion reports a version strictly greater than 49008.
     */
    public static boolean hasValidChecksum(String baseName) {
        int version = MixFileIo.readVersion(songFile(baseName));
        return version > 49008;
    }

    /**
     * Each enterNest must be paired with an exitNest; while the depth is above zero, markChanged
     * leaves lastModified alone and notifyChanged queues no save.
     */
    public void enterNest() {
        nestDepth++;
    }

    public void exitNest() {
        nestDepth--;
    }

    public boolean getDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Queues a save only outside a nest and only if none is pending, then always passes the
     * notification on to the superclass.
     */
    @Override
    public void notifyChanged() {
        if (nestDepth == 0 && !pendingSave) {
            queueSave();
        }
        super.notifyChanged();
    }

    /**
     * Inside a nest nothing is stamped, so values applied during load keep the update time
     * restored from the file.
     */
    public void markChanged() {
        if (nestDepth == 0) {
            setLastModified(System.currentTimeMillis());
        }
    }

    private void queueSave() {
        pendingSave = true;
        manager.scheduleSave(this);
    }

    private void clearPending() {
        pendingSave = false;
    }

    /**
     * A session without a title never needs a reload and an invalid file always does; otherwise
     * the summed file times are compared with the offset recorded by load or saveAs.
     */
    public boolean needsReload() {
        String baseName = getTitle();
        if (baseName == null) {
            return false;
        }
        if (!isValidSong(baseName)) {
            return true;
        }
        return fileTimestamp(baseName) != getOffset();
    }

    /**
     * File.lastModified gives 0 for a missing file, so adding or deleting a sidecar also changes
     * the sum. Example: times 100, 0 and 50 give 150.
     */
    public static long fileTimestamp(String baseName) {
        File file = songFile(baseName);
        long mainFile = file.lastModified();
        long imageFile = new File(file + ".image").lastModified();
        long thumbFile = new File(file + ".thumb").lastModified();
        return mainFile + imageFile + thumbFile;
    }

    /**
     * After load or a successful saveAs, startTime equals lastModified and no save is pending, so
     * this stays false until markChanged outside a nest moves lastModified.
     */
    public boolean hasChanges() {
        return pendingSave || getStartTime() != getLastModified();
    }

    /**
     * Resets the session returned by getCurrent, stamps it as changed and writes it at once under
     * a fresh random base name with images forced.
     */
    public static Song createNew() {
        LockHelper.releaseSharedLock();
        Song session = getCurrent();
        session.resetDefaults();
        session.markChanged();
        session.saveAs(resetFlagAndNotify(), true);
        LockHelper.startTiming();
        return session;
    }

    /**
     * If the mix controller is playing this session it is detached first and reattached at the
     * end, so it never holds the session while it is rebuilt. Everything between clearPending and
     * exitNest runs inside a nest; when MixFileIo.load returns null the defaults from
     * resetDefaults remain, yet the title and file time sum are still recorded.
     */
    public void load(String baseName) {
        MixController controller = AppContext.mixController;
        boolean wasActive = controller != null && controller.session == this;
        if (wasActive) {
            controller.setSession((Song) null);
        }
        LockHelper.releaseSharedLock();
        clearPending();
        enterNest();
        resetDefaults();
        SongMessage message = MixFileIo.load(songFile(baseName));
        setTitle(baseName);
        if (message != null) {
            applyMessage(message);
        }
        setOffset(fileTimestamp(baseName));
        exitNest();
        LockHelper.startTiming();
        if (wasActive) {
            controller.setSession(this);
        }
    }

    /**
     * Field pairs here mirror those in toMessage, so a renamed or added field needs changing in
     * both places.
     */
    private void applyMessage(SongMessage message) {
        setName(message.getTitle());
        setFilePath(message.getDj());
        setBeatCount(message.getLengthMinutes());
        setDuration(message.getCreatedAt());
        setGain(message.getManualBpm());
        setSequence(message.getAutomaticTempo());
        setPitch(message.getMaxSpeedChange());
        setVolume(message.getFinalTempoChange());
        // An absent cue strength falls back to 1.0, the same value resetDefaults uses.
        setTempo(message.hasCueStrengthSet() ? message.getCueStrength() : 1.0);
        setPriority(message.getTimeStretcher());
        setArtist(message.getDescription());
        setAlbum(message.getDescriptionTags());
        Vector segments = message.getSegments();
        int segmentCount = segments.size();
        setChannel(segmentCount);
        // All entries exist before any transition is built, because each transition needs both of
        // its endpoints.
        MixEntry[] entries = new MixEntry[segmentCount];
        for (int index = 0; index < segmentCount; index++) {
            MixTransition segment = (MixTransition) segments.get(index);
            MixEntry entry = MixEntry.createFor(this);
            entry.loadFrom(segment, index);
            entries[index] = entry;
        }
        // Each transition is read from the segment it starts at and stored as the fade of that
        // segment's entry; the loop stops one short, so 3 segments give 2 transitions and the last
        // entry has no fade.
        for (int index = 0; index < segmentCount - 1; index++) {
            MixTransition segment = (MixTransition) segments.get(index);
            MixEntry from = entries[index];
            MixEntry to = entries[index + 1];
            Transition link = Transition.createFor(this);
            link.loadFromSettings(segment, from, to);
            from.setFade(link);
        }
        Vector candidates = message.getCandidates();
        if (candidates != null) {
            int candidateCount = candidates.size();
            // Each candidate's four ids become an index through the primary cue locator, and the
            // indexes in message order form the new attribute set.
            int[] gids = new int[candidateCount];
            for (int index = 0; index < candidateCount; index++) {
                SongGidMessage candidate = (SongGidMessage) candidates.get(index);
                Gadget gid = new Gadget(candidate.getSongGid1(), candidate.getSongGid2(),
                        candidate.getSongGid3(), candidate.getSongGid4());
                gids[index] = EditorContext.primary.cueLocator.indexOf(gid);
            }
            setAttributes(new AttributeSet(gids));
        }
        Vector cellar = message.getCellar();
        if (cellar != null) {
            // Cellar transitions are created for this song and filled from the message without
            // being set as any entry's fade.
            for (Object rawEntry : cellar) {
                TransitionMessage cellarEntry = (TransitionMessage) rawEntry;
                Transition.createFor(this).loadFromMessage(cellarEntry);
            }
        }
        // Both stamps take the file's update time, so a freshly loaded song reports no changes.
        long updatedAt = message.getUpdatedAt();
        setLastModified(updatedAt);
        setStartTime(updatedAt);
        loadImages();
    }

    /**
     * Setting rating to the begin index records the image state on disk, which writeFile compares
     * later to decide whether images need rewriting.
     */
    void loadImages() {
        String baseName = getTitle();
        if (baseName == null) {
            return;
        }
        String filePath = songFile(baseName).toString();
        setEndPoint(readImageData(filePath, ".thumb"));
        setBeginPoint(readImageData(filePath, ".image"));
        setRating(getBeginIndex());
    }

    /**
     * A missing or unreadable sidecar prints its stack trace and yields null instead of failing
     * the load.
     */
    private Snapshot readImageData(String filePath, String suffix) {
        try {
            return Snapshot.parseFrom(FileUtils.readAll(filePath + suffix));
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Creation time is set to now, and after the fields every entry is detached and every
     * transition grouped under this song is released.
     */
    private void resetDefaults() {
        setSequence( 1);
        setAttributes(new AttributeSet());
        setDuration(System.currentTimeMillis());
        setTempo(1.0);
        setArtist( (String) null);
        setAlbum( (String) null);
        setFilePath( (String) null);
        setBeginPoint((Snapshot) null);
        setEndPoint((Snapshot) null);
        setOffset( 0L);
        setStartTime( 0L);
        setBeatCount( 0);
        setGain( 120.0f);
        setPitch( 1.0);
        setRating( 0);
        setPriority( 0);
        setName( (String) null);
        setLastModified( 0L);
        for (Object entry : this) {
            MixEntry mixEntry = (MixEntry) entry;
            mixEntry.detach();
        }
        for (Object item : Transition.manager.findByGroup(this)) {
            Transition transition = (Transition) item;
            transition.release();
        }
    }

    /**
     * The manager removal, controller swap to a session from createNew, selection clearing and
     * reset all run inside a nest so the resets queue no save.
     */
    @Override
    public void unregisterSession() {
        LockHelper.releaseSharedLock();
        enterNest();
        manager.unregister(this);
        if (AppContext.mixController.session == this) {
            AppContext.mixController.setSession(Song.createNew());
        }
        if (AppContext.songSelection.getValue() == this) {
            AppContext.songSelection.setValue((Song) null);
        }
        resetDefaults();
        clearPending();
        super.unregisterSession();
        exitNest();
        LockHelper.startTiming();
    }

    /**
     * When a cached ".bpmdjs" companion exists the song file is truncated to zero bytes instead of
     * deleted; either way isValidSong then fails for this name. An IOException while truncating is
     * swallowed and the sidecars are still deleted.
     */
    public void clearFile() {
        LockHelper.releaseSharedLock();
        String baseName = getTitle();
        if (baseName != null) {
            File cacheFile = CacheFiles.getBpmdjsFile(baseName);
            File bpmdjFile = songFile(baseName);
            if (cacheFile.exists()) {
                try {
                    RandomAccessFile raf = new RandomAccessFile(bpmdjFile, "rw");
                    raf.setLength(0);
                    raf.close();
                } catch (IOException ex) {
                }
            } else {
                bpmdjFile.delete();
            }
            new File(bpmdjFile.toString() + ".image").delete();
            new File(bpmdjFile.toString() + ".thumb").delete();
        }
        unregisterSession();
        LockHelper.startTiming();
    }

    /**
     * Returns early when the value is unchanged, so setting the same value does not move
     * lastModified.
     */
    @Override
    public void setChannel(int channelId) {
        if (channelId == getChannel()) {
            return;
        }
        super.setChannel(channelId);
        markChanged();
    }

    /**
     * Unlike setChannel, this and the next two setters stamp the time even when the value does not
     * change.
     */
    @Override
    public void setSequence(int sequence) {
        super.setSequence(sequence);
        markChanged();
    }

    @Override
    public void setGain(float bpm) {
        super.setGain(bpm);
        markChanged();
    }

    @Override
    public void setPitch(double pitch) {
        super.setPitch(pitch);
        markChanged();
    }

    /**
     * Objects.equals lets the no-change check hold when old and new values are both null.
     */
    @Override
    public void setNameAndFilePath(String name, String filePath) {
        if (Objects.equals(super.name, name) && Objects.equals(super.filePath, filePath)) {
            return;
        }
        LockHelper.releaseSharedLock();
        super.setNameAndFilePath(name, filePath);
        markChanged();
        LockHelper.startTiming();
    }

    public void setInfo(String artist, String album) {
        setArtist(artist);
        setAlbum(album);
        markChanged();
    }

    public void setImages(Snapshot beginImage, Snapshot endImage) {
        setBeginPoint(beginImage);
        setEndPoint(endImage);
        markChanged();
    }

    /**
     * Runs inside a nest, so any change notifications it causes neither stamp the time nor queue a
     * save.
     */
    public void setCueTempo(int beatCount) {
        LockHelper.releaseSharedLock();
        enterNest();
        setBeatCount(beatCount);
        exitNest();
        LockHelper.startTiming();
    }

    /**
     * Name "A" with path "B" gives "A - B", an empty or null path gives "A", a null name gives
     * "B", and both null give "---".
     */
    @Override
    public String toString() {
        String artist = getFilePath();
        String title = getName();
        if (title != null) {
            if (artist == null || artist.length() == 0) {
                return title;
            }
            return title + " - " + artist;
        }
        if (artist != null) {
            return artist;
        }
        return "---";
    }

    /**
     * Cue strength is always set, so files written here never rely on the 1.0 fallback in
     * applyMessage.
     */
    public SongMessage toMessage() {
        SongMessageBuilder builder = SongMessage.builder()
                .setTitle(getName())
                .setDj(getFilePath())
                .setLengthMinutes(getBeatCount())
                .setCreatedAt(getDuration())
                .setUpdatedAt(getLastModified())
                .setManualBpm(getGain())
                .setAutomaticTempo(getSequence())
                .setMaxSpeedChange(getPitch())
                .setFinalTempoChange(getVolume())
                .setCueStrength(getTempo())
                .setTimeStretcher(getPriority())
                .setDescription(getArtist())
                .setDescriptionTags(getAlbum());
        // A null ids array counts as zero candidates.
        int candidateCount = getAttributes().ids != null ? getAttributes().ids.length : 0;
        // Attribute i becomes candidate i, built from its beat, offset, length and rank.
        for (int index = 0; index < candidateCount; index++) {
            BeatgraphTrack span = (BeatgraphTrack) getAttributes().at(index);
            builder.addCandidate(SongGidMessage.newBuilder()
                    .setSongGid1(span.getBeat())
                    .setSongGid2(span.getOffset())
                    .setSongGid3(span.getLength())
                    .setSongGid4(span.getRank())
                    .build());
        }
        int segmentIndex = 0;
        // Entries must come back from iterator in order 0, 1, 2 and so on; any gap or misordered
        // entry aborts the whole conversion.
        for (Object item : this) {
            MixEntry entry = (MixEntry) item;
            if (entry.getOrder() != segmentIndex) {
                throw new RuntimeException("Segment entries out of order " + entry.getOrder() + "!=" + segmentIndex);
            }
            segmentIndex++;
            builder.addSegment(entry.toMessage());
        }
        for (Object item : Transition.manager.findAll(this)) {
            Transition transition = (Transition) item;
            builder.addCellarEntry(transition.toMessage());
        }
        return builder.build();
    }

    /**
     * Only the stored values are lowercased, so searchText must already be lowercase: "Mix" never
     * matches while "mix" can. && binds before ||, so a match in either field is enough.
     */
    public boolean matches(String searchText) {
        return getName() != null && getName().toLowerCase().contains(searchText) ||
                getFilePath() != null && getFilePath().toLowerCase().contains(searchText);
    }

    /**
     * The title changes before writing and stays changed on failure. On success rating, startTime
     * and offset are brought in line so hasChanges, needsReload and the image check report nothing
     * to do; on failure startTime and rating drop to 0.
     */
    public boolean saveAs(String baseName, boolean saveImages) {
        setTitle(baseName);
        if (writeFile(baseName, saveImages)) {
            setRating(getBeginIndex());
            setStartTime(getLastModified());
            setOffset(fileTimestamp(baseName));
            clearPending();
            return true;
        }
        setStartTime( 0L);
        setRating( 0);
        return false;
    }

    /**
     * A failed message save short-circuits, so no image is written.
     */
    private boolean writeFile(String baseName, boolean saveImages) {
        File file = new File(baseName + ".bpmdj");
        // the images are only written when forced or when they changed since the last save
        return MixFileIo.save(toMessage(), file, 49008) &&
                (!saveImages && getRating() == getBeginIndex() ||
                writeImages(file.toString()));
    }

    /**
     * The ".thumb" file is written only when the ".image" write succeeded.
     */
    private boolean writeImages(String filePath) {
        return writeBlob(getBeginPoint(), filePath + ".image") &&
                writeBlob(getEndPoint(), filePath + ".thumb");
    }

    /**
     * Bytes go to a "_tmp" file first and are then moved onto the target, so the target changes
     * only after all data is written; a null snapshot or null data deletes the target and still
     * counts as success.
     */
    private static boolean writeBlob(Snapshot snapshot, String targetPath) {
        File targetFile = new File(targetPath);
        if (snapshot != null && snapshot.getData() != null) {
            byte[] data = snapshot.getData();
            try {
                File tempFile = new File(targetPath + "_tmp");
                FileOutputStream fos = new FileOutputStream(tempFile);
                fos.write(data);
                fos.close();
                FileUtils.moveFile(tempFile, targetFile);
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        } else {
            targetFile.delete();
        }
        return true;
    }

    /**
     * Rewrites the current file without forcing images; a song without a title is left alone.
     */
    public void resave() {
        LockHelper.releaseSharedLock();
        String baseName = getTitle();
        if (baseName != null) {
            saveAs(baseName, false);
        }
        LockHelper.startTiming();
    }

    /**
     * Writes this song's state under another base name with images forced, leaving this song's own
     * title unchanged, and returns the manager's song for that name, or null when the write fails.
     */
    public Song loadCopy(String baseName) {
        Song loadedCopy = null;
        LockHelper.releaseSharedLock();
        if (writeFile(baseName, true)) {
            loadedCopy = manager.findOrCreate(baseName);
        }
        LockHelper.startTiming();
        return loadedCopy;
    }

    /**
     * toMessage expects these entries in ascending order.
     */
    @Override
    public Iterator iterator() {
        return MixEntry.registry.findEntries(this).iterator();
    }

    public void pushUndo(EditAction action) {
        undoStack.addLast(action);
    }

    /**
     * Returns the latest action without removing it, or null when the stack is empty.
     */
    public EditAction peekUndo() {
        if (undoStack.isEmpty()) {
            return null;
        }
        return (EditAction) undoStack.getLast();
    }

    public EditAction popUndo() {
        if (undoStack.isEmpty()) {
            return null;
        }
        return (EditAction) undoStack.removeLast();
    }

    public void clearUndo() {
        undoStack.clear();
    }

    public void pushRedo(EditAction action) {
        redoStack.addLast(action);
    }

    public EditAction popRedo() {
        if (redoStack.isEmpty()) {
            return null;
        }
        return (EditAction) redoStack.removeLast();
    }

    public void clearRedo() {
        redoStack.clear();
    }

}
