/*
 * Decodes an MP3 file frame by frame into a BeatAnalyzer and returns the analyzer's AudioFile.
 * Calls go open, then decodeNextFrame until it returns false, then finish, because the later calls
 * use the analyzer, bitstream and decoder that open sets.
 */
package org.elrotra.bpmdj.mixedit.playback;

import java.io.IOException;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SeekableFile;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.analysis3.AudioFile;
import org.elrotra.bpmdj.mixedit.analysis3.BeatAnalyzer;
import org.elrotra.bpmdj.mixedit.decode.Mp3Stream;

public class TrackDecoder {
	private BeatAnalyzer output;
	private Bitstream bitstream;
	private Decoder decoder;

	public void open(String path) throws IOException {
		Mp3Stream mpegStream = AppContext.mp3Cache.createDecoder(path,0, false, null);
		int nos = mpegStream.getTotalSamples();

		int sampleRate = mpegStream.getSampleRate();
		mpegStream.close();
		// This first stream only supplies the sample count and rate. The limit is 15 minutes in
		// samples: at 44100 Hz that is 15 * 60 * 44100 = 39,690,000, and a longer track is
		// rejected before decoding starts.
		if  (nos > 15 * 60 * sampleRate) throw new IOException("Track too "
				+ "long");

		output = new BeatAnalyzer(sampleRate, nos);
		decoder = new Decoder(3,true);
		SeekableFile seek = new SeekableFile(path);
		bitstream = new Bitstream(seek);
		try {
			decoder.a(output, bitstream);
		} catch (IOException ex) {
			closeStream();
			throw ex;
		}
	}

	private void closeStream() {
		try {
			bitstream.a();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// Clearing decoder lets finish skip a second close.
		decoder = null;
	}

	public boolean decodeNextFrame() {
		try {
			bitstream.b();
		} catch (JavaLayerException | IOException ex) { 
			// A failure reading the next frame ends decoding with false. A failure decoding it is
			// ignored and still returns true, so one bad frame does not stop the loop.
			return false;
		}

		try {
			decoder.a(bitstream);
		} catch (JavaLayerException ex) {
			// a frame that fails to decode is skipped
		}
		bitstream.d();
		return true;
	}

	public AudioFile finish() {
		AudioFile file = output.buildGraph();
		if (decoder != null) {
			closeStream();
		}
		// reset clears the analyzer and decoder but leaves bitstream set.
		reset();
		return file;
	}

	public void reset() {
		output = null;
		decoder = null;
	}
}
