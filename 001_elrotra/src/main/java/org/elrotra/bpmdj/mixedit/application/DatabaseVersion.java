package org.elrotra.bpmdj.mixedit.application;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The version stamp of the database in ./flow, kept in the file flow/version. A database without
 * a stamp reads as version 0 (fresh). setVersion changes the stamp; prepare creates the database
 * folder and writes the stamp.
 */
public class DatabaseVersion {
	private final File dir = new File("flow");
	private final File file = new File(dir, "version");
	private int version;

	public DatabaseVersion() {
		if (file.exists()) {
			try {
				version = Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim());
			} catch (IOException | NumberFormatException e) {
				// an unreadable stamp is no version this software knows
				version = -1;
			}
		}
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void prepare() {
		dir.mkdirs();
		try {
			Files.write(file.toPath(), Integer.toString(version).getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
