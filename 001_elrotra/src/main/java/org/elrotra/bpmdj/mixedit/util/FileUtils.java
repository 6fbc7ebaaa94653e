package org.elrotra.bpmdj.mixedit.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Moves, copies and reads whole files.
 */
public class FileUtils {
	/**
	 * Renames source to target, replacing a target that exists.
	 */
	public static void moveFile(File source, File target) throws IOException {
		Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The bytes of the file after the first skip bytes.
	 */
	public static byte[] readBytesFrom(File file, int skip) throws IOException {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			long length = in.length() - skip;
			if (length < 0) throw new IOException(file + " is shorter than " + skip + " bytes");
			byte[] data = new byte[(int) length];
			in.seek(skip);
			in.readFully(data);
			return data;
		}
	}

	/**
	 * The whole file; null when there is no such file (a mix without images), which
	 * Snapshot.parseFrom passes on as null.
	 */
	public static byte[] readAll(String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) return null;
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Copies the contents of source over target.
	 */
	public static void copy(File source, File target) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Writes the contents of source to out, which stays open.
	 */
	public static void copy(File source, OutputStream out) throws IOException {
		Files.copy(source.toPath(), out);
	}
}
