package org.elrotra.engine.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elrotra.cache.BlockRecord;
import org.elrotra.store.file.BufferedFile;
import org.elrotra.store.file.Journal;
import org.elrotra.store.file.Page;
import org.elrotra.store.file.Zone;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreTest {
	@TempDir
	Path dir;

	TestEngine open() {
		return TestEngine.open(dir);
	}

	@Test
	void recordsSurviveCloseAndReopen() {
		TestEngine e = open();
		assertTrue(e.running);
		e.state.setVersion(7);
		BlockRecord r = (BlockRecord) e.storage.newRecord(BlockRecord::new);
		r.setSize(42);
		r.setVersion(-5);
		int id = r.index;
		e.finish(0);

		TestEngine e2 = open();
		assertFalse(e2.running);
		assertEquals(7, e2.state.version);
		BlockRecord back = (BlockRecord) e2.storage.newRecord(BlockRecord::new, id);
		assertEquals(42, back.size);
		assertEquals(-5, back.version);
	}

	@Test
	void collectionFreesUnreachableIdsAndCompactionKeepsLiveOnes() {
		TestEngine e = open();
		int[] dead = new int[1000];
		for (int i = 0; i < dead.length; i++) {
			BlockRecord r = (BlockRecord) e.storage.newRecord(BlockRecord::new);
			r.setVersion(1000000 + i);
			dead[i] = r.index;
		}
		BlockRecord live = (BlockRecord) e.storage.newRecord(BlockRecord::new);
		live.setVersion(11);
		// the state (id 1) refers to live through field 1; nothing refers to the others
		e.state.setSize(live.index);
		e.finish(1);
		long before = e.device.payload(e.device.peek(live.index));

		e.finish(2);
		for (int id : dead)
			assertEquals(0, e.device.peek(id));
		assertNotEquals(0, e.device.peek(live.index));
		// compaction moved the live record down over the freed ones
		assertTrue(e.device.payload(e.device.peek(live.index)) < before);

		TestEngine e2 = open();
		BlockRecord back = (BlockRecord) e2.storage.newRecord(BlockRecord::new, live.index);
		assertEquals(11, back.version);
	}

	@Test
	void tornJournalIsNotReplayed() throws IOException {
		TestEngine e = open();
		e.state.setVersion(1);
		e.finish(1);
		e.state.setVersion(2);
		e.finish(0);
		// the header claims more bytes than the journal holds, as after a torn write
		File journal = dir.resolve("journal").toFile();
		try (RandomAccessFile j = new RandomAccessFile(journal, "rw")) {
			j.writeInt((int) j.length() + 100);
		}
		TestEngine e2 = open();
		assertEquals(1, e2.state.version);
		assertEquals(4, journal.length());
	}

	@Test
	void checkpointSyncsTheWrittenZonesBeforeItEmptiesTheJournal() {
		Journal journal = new Journal();
		journal.open(dir.toString() + File.separator);
		File journalFile = journal.getJournalFile();
		List<String> calls = new ArrayList<>();
		Zone zone = new Zone(journal, "zone") {
			@Override
			public Page getPage(long offset) {
				return null;
			}

			@Override
			public void commit() {
				calls.add("commit");
			}

			@Override
			public void sync3() {
				calls.add("sync with journal " + journalFile.length());
			}
		};
		journal.registerDirtyZone(zone);
		journal.finish(1);
		// the last sync comes after the commit, while the journal still holds the zone's entry
		assertEquals("commit", calls.get(calls.size() - 2), calls.toString());
		assertNotEquals("sync with journal 4", calls.get(calls.size() - 1), calls.toString());
		assertEquals(4, journalFile.length());
	}

	@Test
	void missingRecordIsRefused() {
		TestEngine e = open();
		e.state.setVersion(1);
		e.finish(1);
		CacheException x = assertThrows(CacheException.class, () -> e.storage.loadNode(new BlockRecord(), 999));
		assertTrue(x.getMessage().startsWith("Id8"), x.getMessage());
	}

	@Test
	void bufferedWritesAfterASeekKeepTheBytesBetweenThem() throws IOException {
		File f = dir.resolve("buffered").toFile();
		byte[] as = new byte[100];
		Arrays.fill(as, (byte) 'A');
		Files.write(f.toPath(), as);
		try (BufferedFile b = new BufferedFile(f, "rw", 4096)) {
			b.seek(0);
			b.write(new byte[] { 'B' }, 0, 1);
			b.seek(50);
			b.write(new byte[] { 'C' }, 0, 1);
			b.seek(70);
			b.write('D');
		}
		byte[] back = Files.readAllBytes(f.toPath());
		assertEquals('B', back[0]);
		for (int i = 1; i < 50; i++)
			assertEquals('A', back[i], "byte " + i);
		assertEquals('C', back[50]);
		assertEquals('D', back[70]);
	}
}
