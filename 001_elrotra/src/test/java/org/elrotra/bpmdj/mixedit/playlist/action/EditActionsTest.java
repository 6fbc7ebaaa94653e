package org.elrotra.bpmdj.mixedit.playlist.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.elrotra.bpmdj.mixedit.changes.MixFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every edit of the mix editor changes the mix, and the undo stack takes it back and forth.
 */
class EditActionsTest {

	@Test
	void editsChangeTheMixAndUndoRedoBringItBack(@TempDir Path dir) throws Exception {
		assumeTrue(new File("/usr/include/lame/lame.h").exists(), "needs Debian's libmp3lame-dev");
		File folder = dir.toFile();
		MixFixture.writeSongs(new File(folder, "music"), 120, 128, 100);
		List<String> out = MixFixture.run(folder, EditFixture.class.getName(), "music");
		assertEquals("3", MixFixture.value(out, "songs"), out.toString());
		for (String action : List.of("insert", "delete", "drop", "swap", "replace", "stretch", "eq", "cleareq", "toggle"))
			assertEquals("true true true", MixFixture.value(out, action), action + " in " + out);
		assertEquals("true true", MixFixture.value(out, "cue"), "a deleted cue no longer times the mix: " + out);
	}
}
