package org.elrotra.bpmdj.mixedit.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Copies the bytes of a file.
 */
public class FileCopy {
	/**
	 * Writes the contents of the file to the stream, which stays open
	 */
	public static void copyInto(File source, OutputStream out) throws IOException {
		Files.copy(source.toPath(), out);
	}

	/**
	 * Replaces the target by a copy of the source
	 */
	public static void copy(File source, File target) throws IOException {
		try (OutputStream out = new FileOutputStream(target)) {
			copyInto(source, out);
		}
	}
}
