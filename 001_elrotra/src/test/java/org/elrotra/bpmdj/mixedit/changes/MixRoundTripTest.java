package org.elrotra.bpmdj.mixedit.changes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A mix built in the mix editor (two analysed songs appended as the song picker does) is saved by
 * MixFileIo and loaded back equal, and opens to the same layout.
 */
class MixRoundTripTest {

	@Test
	void savedMixLoadsBackEqual(@TempDir Path dir) throws Exception {
		assumeTrue(new File("/usr/include/lame/lame.h").exists(), "needs Debian's libmp3lame-dev");
		File folder = dir.toFile();
		MixFixture.writeSongs(new File(folder, "music"), 120, 100);
		List<String> out = MixFixture.run(folder, MixFixture.class.getName(), "music");

		for (String line : out)
			if (line.startsWith("group "))
				assertNotEquals("group -1", line, "a song was not analysed: " + out);
		assertEquals("2", MixFixture.value(out, "entries"), out.toString());
		assertEquals("1", MixFixture.value(out, "transitions"), out.toString());

		// written through the temporary file, with the version MixLibrary loads
		File session = new File(MixFixture.value(out, "session"));
		assertEquals(new File(folder, "sessions").getCanonicalFile(), session.getParentFile());
		assertFalse(new File(session + "_tmp").exists());
		assertEquals(49008, MixFileIo.readVersion(session));

		assertEquals("Fixture mix / Fixture DJ", MixFixture.value(out, "loaded"));
		assertEquals("true true", MixFixture.value(out, "equal"), out.toString());
		assertEquals("[]", MixFixture.value(out, "differences"));
		// the reopened mix has the editor's layout: clip, crossfade, clip, the last one playing
		// to the end of its song
		String units = MixFixture.value(out, "units");
		assertEquals("true " + units + " " + MixFixture.value(out, "frames"), MixFixture.value(out, "reopened"));
		String[] layout = MixFixture.value(out, "layout").split(" ");
		assertEquals(3, layout.length, out.toString());
		long frames = Long.parseLong(MixFixture.value(out, "frames"));
		// two songs of 40 seconds that overlap in the crossfade
		assertTrue(frames > 40 * 44100 && frames < 80 * 44100, "mix of " + frames + " frames");
	}
}
