/*
 * Saves and loads mix files laid out as a four-byte int version followed by a serialized
 * SongMessage, and converts TimeSeries to and from IndexArrays. save writes a sibling "_tmp" file
 * and moves it onto the target only after writing succeeds; on an IOException the temp file is
 * deleted, the error reported and false returned.
 */
package org.elrotra.bpmdj.mixedit.changes;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.beatgraph.IndexArrays;
import org.elrotra.bpmdj.mixedit.util.FileUtils;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;

public class MixFileIo {


	/*
	 * Saves a mix to a file
	 *
	 * @return true if everything went OK
	 */
	public static boolean save(SongMessage message, File outputFile, int version) {
		File tempFile = new File(outputFile.toString() + "_tmp");
		try {
			FileOutputStream output = new FileOutputStream(tempFile);
			DataOutputStream dos = new DataOutputStream(output);
			// DataOutputStream writes the int big-endian, e.g. version 3 as bytes 00 00 00 03, the
			// order RandomAccessFile.readInt in readVersion expects.
			dos.writeInt(version);
			message.a(output);
			output.close();
			FileUtils.moveFile(tempFile, outputFile);
			return true;
		} catch (IOException e) {
			AppContext.reportError(e);
			tempFile.delete();
			return false;
		}
	}

	public static int readVersion(File src){
		try {
			RandomAccessFile raf = new RandomAccessFile(src, "r");
			int version = raf.readInt();
			raf.close();
			return version;
		} catch (IOException e) {
			// A missing or under-four-byte file is thrown unchecked here instead of being
			// reported.
			throw new RuntimeException(e);
		}
	}


	/*
	 * Loads a mix from a file
	 *
	 */
	public static SongMessage load(File snapshot) {
		SongMessage rest = null;
		try {
			// skip the version header
			byte bs[] = FileUtils.readBytesFrom(snapshot, 4);
			rest = SongMessage.parseFrom(bs);
		} catch (ArrayIndexOutOfBoundsException | a.a.a.a.e | IOException e) {
			// Failures are reported and null is returned.
			AppContext.reportError(e);
		}
		return rest;
	}

	static IndexArrays toMessage(TimeSeries source){
		if (source == null) return null;
		IndexArrays target = new IndexArrays();
		// times, xValues and yValues map to indexes, offsets and sizes; fromMessage reverses that
		// mapping, and both return null for null input.
		target.setIndexes(NumberFormatter.convert(source.getTimes()));
		target.setOffsets(NumberFormatter.convert(source.getXValues()));
		target.setSizes(NumberFormatter.convert(source.getYValues()));
		return target;
	}

	static TimeSeries fromMessage(IndexArrays source) {
		if (source == null) return null;
		TimeSeriesBuilder target = TimeSeries.newBuilder();
		target.setTimes(NumberFormatter.convert(source.indexes));
		target.setXValues(NumberFormatter.convert(source.offsets));
		target.setYValues(NumberFormatter.convert(source.sizes));
		return target.build();
	}
}
