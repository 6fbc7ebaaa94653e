package org.elrotra.bpmdj.mixedit.beatgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.elrotra.bpmdj.mixedit.analysis.SongAnalyzer;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.Database;
import org.elrotra.bpmdj.mixedit.changes.MixEntry;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.changes.Transition;
import org.elrotra.bpmdj.mixedit.events.AnalysisResult;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.process.analysis.MixEditNode;
import org.elrotra.bpmdj.mixedit.query.Extent;
import org.elrotra.bpmdj.mixedit.conduit.Conduit;
import org.elrotra.bpmdj.mixedit.queue.FileNode;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.buffer.ByteString;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.RecordSet;
import org.elrotra.compare.IndexCursor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every index of the program's stores (a *Comparator) holds its records in its key order, and its
 * search key (a *KeyComparator) finds exactly the records of one key. The records are made in the
 * program's database and keyed through their own setters, out of order.
 */
class IndexOrderTest {
	@TempDir
	Path dir;

	private static List<Record> order(RecordSet index) {
		List<Record> all = new ArrayList<>();
		index.forEach(all::add);
		return all;
	}

	private static List<Record> found(IndexCursor key) {
		key.seekFirstBounded();
		List<Record> all = new ArrayList<>();
		for (Record r; (r = key.advance()) != null;)
			all.add(r);
		return all;
	}

	@Test
	void indexesHoldTheirRecordsInKeyOrder() {
		dir.resolve("songtags").toFile().mkdirs();
		Database.open(dir.resolve("flow").toFile(), dir.resolve("songtags").toFile());
		AppContext.database.load();

		// sessions by title
		Song s1 = Song.getCurrent(), s2 = Song.getCurrent(), s3 = Song.getCurrent();
		s1.setTitle("b");
		s2.setTitle("a");
		s3.setTitle("c");
		assertEquals(List.of(s2, s1, s3), order(MixSessionTracker.sessionComparator));
		assertEquals(s1, MixSession.manager.find("b"));

		// mix entries by song, then order
		MixEntry eA = MixEntry.createFor(s3), eB = MixEntry.createFor(s1), eC = MixEntry.createFor(s1);
		eB.setOrder(1);
		assertEquals(List.of(eC, eB, eA), order(MixSongManager.sorter));
		MixSongPivotComparator pivot = new MixSongPivotComparator(MixSongManager.sorter);
		pivot.pivot.setIndex(s1.index);
		pivot.pivotOrder = 1;
		assertEquals(List.of(eB), found(pivot));

		// transitions by song and group, and by position and first track
		Transition t1 = Transition.createFor(s3), t2 = Transition.createFor(s1), t3 = Transition.createFor(s1);
		t1.setPosition(5);
		t1.setFromTrack(1);
		t2.setGroup(2);
		t2.setPosition(5);
		t3.setGroup(1);
		t3.setPosition(2);
		assertEquals(List.of(t3, t2, t1), order(MixTransitionIndex.groupComparator));
		assertEquals(List.of(t3, t2), MixTransition.manager.findByGroup(s1));
		assertEquals(List.of(t3, t2, t1), order(MixTransitionIndex.orderComparator));
		MixTransitionPositionKey at = new MixTransitionPositionKey(MixTransitionIndex.orderComparator);
		at.position = 5;
		at.track = 1;
		assertEquals(List.of(t1), found(at));

		// cues by page, and by the entry they belong to
		Extent x1 = CueToken.register(), x2 = CueToken.register(), x3 = CueToken.register();
		x1.setPosition(eB.index, 3);
		x2.setPosition(eA.index, 1);
		x3.setPosition(eB.index, 2);
		assertEquals(List.of(x2, x3, x1), order(CueTokenRegistry.cueComparator));
		CueKeyComparator page = new CueKeyComparator(CueTokenRegistry.cueComparator);
		page.key = 2;
		assertEquals(List.of(x3), found(page));
		assertEquals(List.of(x2, x1, x3), order(CueTokenRegistry.intervalComparator));
		assertEquals(List.of(x1, x3), List.of(eB.getEffects()));

		// segments by start, then end
		Conduit g1 = Segment.currentSegment(), g2 = Segment.currentSegment(), g3 = Segment.currentSegment();
		g1.setRange(10, 20);
		g2.setRange(5, 30);
		g3.setRange(10, 15);
		assertEquals(List.of(g2, g3, g1), order(TokenRegistry.tokenComparator));
		TokenKeyComparator range = new TokenKeyComparator(TokenRegistry.tokenComparator);
		range.timeKey = 10;
		range.indexKey = 20;
		assertEquals(List.of(g1), found(range));

		// folders by conduit, then name
		FileNode d1 = Directory.current(), d2 = Directory.current(), d3 = Directory.current();
		d1.update("b", g2);
		d2.update("a", g2);
		d3.update("a", g1);
		assertEquals(List.of(d3, d2, d1), order(DirectoryFactory.comparator));
		DirectoryKeyComparator folder = new DirectoryKeyComparator(DirectoryFactory.comparator);
		folder.info.setValue(g2);
		folder.names.setText("b");
		assertEquals(List.of(d1), found(folder));

		// files by folder, then name; and by their last line
		Track k1 = FileToken.current(), k2 = FileToken.current(), k3 = FileToken.current();
		k1.setDirectoryAndTags(d1, new ByteString("x"));
		k2.setDirectoryAndTags(d3, new ByteString("y"));
		k3.setDirectoryAndTags(d1, new ByteString("a"));
		k1.setEndLine(3);
		k2.setEndLine(1);
		k3.setEndLine(2);
		assertEquals(List.of(k3, k1, k2), order(FileTokenFactory.comparator));
		FileTokenKeyComparator file = new FileTokenKeyComparator(FileTokenFactory.comparator);
		file.directory.setValue(d1);
		file.tags.set(new ByteString("x"));
		assertEquals(List.of(k1), found(file));
		assertEquals(List.of(k2, k3, k1), order(FileTokenFactory.lineComparator));
		FileTokenLineKeyComparator line = new FileTokenLineKeyComparator(FileTokenFactory.lineComparator);
		line.endLine = 2;
		assertEquals(List.of(k3), found(line));

		// mp3 tokens by file
		Mp3Token m1 = Mp3Token.obtain(), m2 = Mp3Token.obtain();
		m1.setTrack(k2);
		m2.setTrack(k1);
		assertEquals(List.of(m2, m1), order(Mp3TokenManager.comparator));
		assertEquals(m1, SongAnalyzer.lookup(k2));

		// beat-graph items by file, by file and span, by span, and by voice
		BeatgraphTrack b1 = BeatgraphTrack.create(), b2 = BeatgraphTrack.create();
		b1.set(1, 0, 0, 0);
		b2.set(2, 0, 0, 0);
		FlaggedItem f1 = BeatgraphToken.getActive(), f2 = BeatgraphToken.getActive(), f3 = BeatgraphToken.getActive();
		f1.setTrackAndElement(b2, k1);
		f2.setTrackAndElement(b1, k1);
		f3.setTrackAndElement(b1, k2);
		f1.setVoice(3);
		f2.setVoice(1);
		f3.setVoice(3);
		assertEquals(List.of(f1, f2, f3), order(BeatgraphIndex.beatOrder));
		TokenBeatKeyComparator beat = new TokenBeatKeyComparator(BeatgraphIndex.beatOrder);
		beat.beatKey.setValue(k1);
		assertEquals(List.of(f1, f2), found(beat));
		assertEquals(List.of(f2, f1, f3), order(BeatgraphIndex.beatPositionOrder));
		BeatPositionKeyComparator beatAt = new BeatPositionKeyComparator(BeatgraphIndex.beatPositionOrder);
		beatAt.beatKey.setValue(k1);
		beatAt.positionKey.setValue(b1);
		assertEquals(List.of(f2), found(beatAt));
		assertEquals(List.of(f2, f3, f1), order(BeatgraphIndex.positionOrder));
		PositionComparator2 span = new PositionComparator2(BeatgraphIndex.positionOrder);
		span.sortKey.setValue(b1);
		assertEquals(List.of(f2, f3), found(span));
		assertEquals(List.of(f2, f1, f3), order(BeatgraphIndex.voiceOrder));
		ThresholdComparator voice = new ThresholdComparator(BeatgraphIndex.voiceOrder);
		voice.threshold = 3;
		assertEquals(List.of(f1, f3), found(voice));

		// analysis queue nodes by song, and by status
		MixEditNode n1 = MixEditNode.current(), n2 = MixEditNode.current(), n3 = MixEditNode.current();
		n1.setNumber(5);
		n2.setNumber(1);
		n3.setNumber(5);
		n1.setPosition(2);
		n2.setPosition(2);
		n3.setPosition(1);
		assertEquals(List.of(n2, n1, n3), order(MixEditorRegistry.beatOrder));
		BeatKeyComparator song = new BeatKeyComparator(MixEditorRegistry.beatOrder);
		song.beatKey.setIndex(5);
		assertEquals(List.of(n1, n3), found(song));
		assertEquals(List.of(n3, n1, n2), order(MixEditorRegistry.positionOrder));
		PositionKeyComparator status = new PositionKeyComparator(MixEditorRegistry.positionOrder);
		status.position = 2;
		assertEquals(List.of(n1, n2), found(status));

		// analysis results by kind
		AnalysisResult v1 = NnVector.obtain(), v2 = NnVector.obtain(), v3 = NnVector.obtain();
		v1.setKind(4);
		v2.setKind(2);
		v3.setKind(4);
		assertEquals(List.of(v2, v1, v3), order(NnVectorManager.comparator));
		NnVectorKeyComparator kind = new NnVectorKeyComparator(NnVectorManager.comparator);
		kind.key.setIndex(4);
		assertEquals(List.of(v1, v3), found(kind));
	}
}
