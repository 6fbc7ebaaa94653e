package org.elrotra.bpmdj.mixedit.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {
	@TempDir
	File dir;

	@Test
	void savedMixReplacesTheOldFileAndLoadsWithoutItsHeader() throws IOException {
		// a mix is written to "<name>_tmp" and moved over the old file; load skips the 4-byte version
		File target = new File(dir, "mix.bpmdj");
		Files.write(target.toPath(), new byte[] { 9, 9 });
		File temp = new File(dir, "mix.bpmdj_tmp");
		Files.write(temp.toPath(), new byte[] { 0, 0, 0, 7, 1, 2, 3 });
		FileUtils.moveFile(temp, target);
		assertFalse(temp.exists());
		assertArrayEquals(new byte[] { 1, 2, 3 }, FileUtils.readBytesFrom(target, 4));
		assertArrayEquals(new byte[] { 0, 0, 0, 7, 1, 2, 3 }, FileUtils.readAll(target.getPath()));
		assertThrows(IOException.class, () -> FileUtils.readBytesFrom(new File(dir, "none"), 4));
	}

	@Test
	void copiesIntoAStreamAndOverAFile() throws IOException {
		File source = new File(dir, "a.bpmdjs");
		Files.write(source.toPath(), new byte[] { 5, 6 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		FileUtils.copy(source, out);
		assertArrayEquals(new byte[] { 0, 5, 6 }, out.toByteArray());
		File target = new File(dir, "a.bpmdj");
		Files.write(target.toPath(), new byte[] { 1, 1, 1 });
		FileUtils.copy(source, target);
		assertArrayEquals(new byte[] { 5, 6 }, Files.readAllBytes(target.toPath()));
	}
}
