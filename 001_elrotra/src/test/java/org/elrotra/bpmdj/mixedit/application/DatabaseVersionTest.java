package org.elrotra.bpmdj.mixedit.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The stamp Main checks before it opens the database (./flow of the working directory).
 */
class DatabaseVersionTest {
	final File flow = new File("flow");

	@BeforeEach
	void noDatabaseHere() {
		assumeFalse(flow.exists(), "a database in the working directory");
	}

	@AfterEach
	void removeIt() {
		new File(flow, "version").delete();
		flow.delete();
	}

	@Test
	void freshDatabaseIsStampedAndAnotherVersionReadsBack() throws IOException {
		DatabaseVersion fresh = new DatabaseVersion();
		assertEquals(0, fresh.getVersion());
		fresh.setVersion(49102);
		fresh.prepare();
		assertEquals(49102, new DatabaseVersion().getVersion());

		// a database another version stamped: Main refuses anything but 49102
		Files.write(new File(flow, "version").toPath(), "48000".getBytes());
		assertEquals(48000, new DatabaseVersion().getVersion());
		Files.write(new File(flow, "version").toPath(), "garbage".getBytes());
		assertEquals(-1, new DatabaseVersion().getVersion());
	}
}
