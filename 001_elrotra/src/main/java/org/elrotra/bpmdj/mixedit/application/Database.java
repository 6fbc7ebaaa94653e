package org.elrotra.bpmdj.mixedit.application;

import java.io.File;
import java.util.UUID;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.elrotra.bpmdj.mixedit.analysis.SongAnalyzer;
import org.elrotra.bpmdj.mixedit.b.update.Defaults;
import org.elrotra.bpmdj.mixedit.b.update.MixSegmentRegistry;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphToken;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTypes;
import org.elrotra.bpmdj.mixedit.beatgraph.CueToken;
import org.elrotra.bpmdj.mixedit.beatgraph.Directory;
import org.elrotra.bpmdj.mixedit.beatgraph.FileToken;
import org.elrotra.bpmdj.mixedit.beatgraph.MixSession;
import org.elrotra.bpmdj.mixedit.beatgraph.MixSongBase;
import org.elrotra.bpmdj.mixedit.beatgraph.MixTrack;
import org.elrotra.bpmdj.mixedit.beatgraph.MixTransition;
import org.elrotra.bpmdj.mixedit.beatgraph.Mp3Token;
import org.elrotra.bpmdj.mixedit.beatgraph.TokenRegistry;
import org.elrotra.bpmdj.mixedit.b.update.MixSegment;
import org.elrotra.bpmdj.mixedit.changes.EntryQuery;
import org.elrotra.bpmdj.mixedit.changes.MixLibrary;
import org.elrotra.bpmdj.mixedit.changes.SimilarSongFinder;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.constraints.ConstraintView;
import org.elrotra.bpmdj.mixedit.constraints.RecordMatcher;
import org.elrotra.bpmdj.mixedit.events.GroupVectorManager;
import org.elrotra.bpmdj.mixedit.playback.CueFactory;
import org.elrotra.bpmdj.mixedit.playback.CueFinder;
import org.elrotra.bpmdj.mixedit.process.analysis.MixEditNode;
import org.elrotra.bpmdj.mixedit.process.analysis.MixEditor;
import org.elrotra.bpmdj.mixedit.query.ExtentQuery;
import org.elrotra.bpmdj.mixedit.queue.NodeList;
import org.elrotra.bpmdj.mixedit.queue.NodeTable;
import org.elrotra.cache.ObjectTags;
import org.elrotra.cache.PageRecord;
import org.elrotra.cache2.ManagedRecord;
import org.elrotra.cache2.TypeRegistry;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.index.Updater;
import org.elrotra.store.file.Journal;

/**
 * The program's database in ./flow. Its root record (id 1) is the MixTrack ("BpmDjRoot"): its
 * reference fields hold the header positions of the stores, which keeps them alive through a
 * garbage collect (see BeatgraphTypes.cueType); its cue link holds the session being edited, its
 * bars the uuid of this database, rating and genre the chosen outputs, mixIn and mixOut the
 * record and pure-BPM-sync modes, loopCount the version of the NN vectors, order and rank the
 * sort order and direction of the mix list, position the stage MixPipeline has reached.
 */
public class Database extends CacheEngine {
	/** Identifies the database in error reports; made when the database is created. */
	public static String uuid;
	/** The install id peers greet with and key their conduits by: the high bits of the uuid. */
	public static long timestamp;

	public MixTrack mixTrack;

	/** The song selector's tag filter, the root's meta item, held here as the root holds it only weakly. */
	public ConstraintView tagFilter;

	/** The folder last chosen for an import. */
	public final StringProperty importDirectory = new SimpleStringProperty();

	/** The sort order of the mix list (its stored index). */
	public final IntegerProperty sortSetting = new SimpleIntegerProperty();

	/** The search text of the mix list; not kept in the root, which has no free text field. */
	private String searchText;

	/** The session being edited, for the views that follow it. */
	public final ObjectProperty<Song> sessionState = new SimpleObjectProperty<>();

	/**
	 * Opens the database in flowDir, and the journal of the tag files in songtagsDir (the files
	 * TagImporter imports).
	 */
	public static void open(File flowDir, File songtagsDir) {
		flowDir.mkdirs();
		Journal tags = new Journal();
		tags.open(songtagsDir.getPath() + File.separator);
		AppContext.journal = tags;
		Settings.directory = songtagsDir.getPath();
		Database database = new Database();
		AppContext.database = database;
		database.open(flowDir.getPath() + File.separator);
		// A flush request (LockHelper.requestExclusive) commits the stores when the write lock is
		// let go; the maintenance task requests one every 10 s.
		CacheEngine.defaultLevel = 1;
		database.pauseMaintenance();
	}

	@Override
	protected ManagedRecord createState(TypeRegistry bindings) {
		BeatgraphTypes.registerAll(bindings);
		Defaults.applyDefaults(bindings);
		mixTrack = new MixTrack();
		return mixTrack;
	}

	/**
	 * @param created true when the database was made just now
	 */
	@Override
	protected void setRunning(boolean created) {
		if (created) {
			mixTrack.setBars(UUID.randomUUID().toString());
		}
		uuid = mixTrack.getBars();
		timestamp = UUID.fromString(uuid).getMostSignificantBits();
	}

	/**
	 * Opens the stores at the positions the root keeps; a store the root does not know yet is
	 * created and its position stored.
	 */
	public void load() {
		MixTrack root = mixTrack;
		FileToken.manager = new NodeList(storage);
		root.setFileId(FileToken.manager.open(root.getFileId()));
		Directory.manager = new NodeTable(storage);
		root.setPitch(Directory.manager.open(root.getPitch()));
		CueToken.registry = new ExtentQuery(storage);
		root.setFlags(CueToken.registry.open(root.getFlags()));
		MixSongBase.registry = new EntryQuery(storage);
		root.setLength(MixSongBase.registry.open(root.getLength()));
		MixSegment.manager = new MixSegmentRegistry(storage);
		root.setEndOffset(MixSegment.manager.open(root.getEndOffset()));
		MixSession.manager = new MixLibrary(storage);
		root.setStartOffset(MixSession.manager.open(root.getStartOffset()));
		MixTransition.manager = new SimilarSongFinder(storage);
		root.setStart(MixTransition.manager.open(root.getStart()));
		Mp3Token.manager = new SongAnalyzer(storage);
		root.setOffset(Mp3Token.manager.open(root.getOffset()));
		root.setRate(new GroupVectorManager(storage).open(root.getRate()));
		root.setStepSize(new TokenRegistry(storage).open(root.getStepSize()));
		BeatgraphTrack.table = new CueFactory(storage);
		root.setTagIndex(BeatgraphTrack.table.open(root.getTagIndex()));
		BeatgraphToken.registry = new CueFinder(storage);
		root.setChannel(BeatgraphToken.registry.open(root.getChannel()));
		MixEditNode.editor = new MixEditor(storage);
		root.setDelay(MixEditNode.editor.open(root.getDelay()));
		// the tag library: its items, tags and their hash tree
		Updater tags = root.getGroup() == 0 ? (Updater) storage.newRecord(Updater::new)
				: PageRecord.pageByIndex(root.getGroup());
		tags.update(2, 8);
		ObjectTags.manager.setWriter(new RecordMatcher());
		root.setGroup(tags.index);
		// the song selector's tag filter
		if (root.getMetaItem() == null) {
			ConstraintView filter = (ConstraintView) storage.newRecord(ConstraintView::new);
			filter.reset();
			root.setMeta(filter);
		}
		tagFilter = root.getMetaItem();
		sessionState.set(getCurrentSession());
		sortSetting.set(root.getOrder());
	}

	/**
	 * A complete collect: the records no store reaches are freed and the stores compacted.
	 */
	public void garbageCollect() {
		// under the write lock, as the services' threads commit the stores too
		org.elrotra.lock.LockHelper.releaseSharedLock();
		finish(2);
		org.elrotra.lock.LockHelper.startTiming();
	}

	public Song getCurrentSession() {
		return mixTrack.getCueLink();
	}

	public void setSession(Song session) {
		mixTrack.setCueLink(session.index);
		sessionState.set(session);
	}

	/**
	 * The output chosen for the main (secondary) player.
	 */
	public String getMainDevice() {
		return mixTrack.getGenre();
	}

	public void setSecondaryOutput(String device) {
		mixTrack.setGenre(device);
	}

	/**
	 * The output chosen for the monitor (primary) player.
	 */
	public String getMonitorDevice() {
		return mixTrack.getRating();
	}

	public void setPrimaryOutput(String device) {
		mixTrack.setRating(device);
	}

	public boolean getRecordMode() {
		return mixTrack.getMixIn() != 0;
	}

	public int getNnVectorVersion() {
		return mixTrack.getLoopCount();
	}

	public void setNnVectorVersion(int version) {
		mixTrack.setLoopCount(version);
	}

	public void setSortOrder(int order) {
		mixTrack.setOrder(order);
		sortSetting.set(order);
	}

	public boolean isDescending() {
		return mixTrack.getRank() != 0;
	}

	public void setDescending(boolean descending) {
		mixTrack.setRank(descending ? 1 : 0);
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String text) {
		searchText = text;
	}

	public int getStage() {
		return mixTrack.getPosition();
	}

	public void setStage(int stage) {
		mixTrack.setPosition(stage);
	}

	public boolean isPureBpmSync() {
		return mixTrack.getMixOut() != 0;
	}
}
