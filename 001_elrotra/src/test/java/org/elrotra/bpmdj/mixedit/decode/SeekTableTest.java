package org.elrotra.bpmdj.mixedit.decode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.elrotra.bpmdj.mixedit.beatgraph.SegmentMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The seek table as Mp3Stream.decodeAll builds it (an entry every 10 frames of 1152 samples), kept
 * in a .toc file by Mp3Cache and sent to a remote side in a SegmentMessage.
 */
class SeekTableTest {

	@Test
	void tocFileAndMessageGiveBackTheTableAndSeeksStartAtTheEntryBefore(@TempDir Path dir) throws Exception {
		SeekTable table = new SeekTable();
		for (int i = 0; i < 5; i++)
			table.add(i * 11520, 417 + i * 4180);
		table.finish(57600);
		File toc = dir.resolve("1.toc").toFile();
		table.save(toc);
		SeekTable back = new SeekTable(toc);
		assertEquals(table, back);
		assertEquals(57600, back.totalSamples);

		SegmentMessage message = new SegmentMessage();
		back.exportTo(message);
		assertEquals(table, new SeekTable(message));

		// sample 30000 lies in the part of entry 2; decoding restarts one entry earlier
		Mark restart = new Mark();
		assertEquals(23040, back.lookup(30000, restart));
		assertEquals(11520, restart.sample);
		assertEquals(417 + 4180, restart.byteOffset);
		// within the first part the stream starts over
		assertEquals(0, back.lookup(5000, restart));
		assertEquals(0, restart.sample);
		assertEquals(0, restart.byteOffset);
	}
}
