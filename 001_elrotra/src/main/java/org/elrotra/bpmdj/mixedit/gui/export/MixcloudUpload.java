package org.elrotra.bpmdj.mixedit.gui.export;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.elrotra.bpmdj.mixedit.audio.export.Mp3Listener;
import org.elrotra.bpmdj.mixedit.changes.Snapshot;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.playback2.MixController;

/**
 * Uploads the mix to the Mixcloud upload service while the MP3 export is encoded: the exporter
 * hands each MP3 frame on as it is written. One multipart/form-data POST carries the fields name
 * (the title), description (the mix description), tags-N-tag (the mix tags, split at commas), the
 * file mp3 and the file picture (the cover). The service's address is the setting
 * {@link #address} (system property "mixcloud.upload.url"); an answer other than 2xx fails the
 * export with the service's reply. Events follow Mp3FileWriter: open, frames, then flush when
 * the encoding is complete, or close when it is cancelled.
 */
public class MixcloudUpload implements Mp3Listener {

	public static String address = System.getProperty("mixcloud.upload.url", "http://localhost:8719/upload/");

	private final MixController mix;
	private final String title;
	private final String boundary = "----mix" + Long.toHexString(System.nanoTime());
	private HttpURLConnection connection;
	private OutputStream out;

	public MixcloudUpload(MixController mix, String title) {
		this.mix = mix;
		this.title = title;
	}

	@Override
	public void onOpen() {
		connection = null;
		out = null;
	}

	/** Opens the request and writes the text fields and the head of the mp3 part. */
	private void begin() throws IOException {
		Song song = mix.session;
		connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setChunkedStreamingMode(64 * 1024);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		out = connection.getOutputStream();
		field("name", title);
		field("description", song.getArtist());
		String tags = song.getAlbum();
		if (tags != null) {
			int n = 0;
			for (String tag : tags.split(",")) {
				if (!tag.trim().isEmpty()) {
					field("tags-" + n++ + "-tag", tag.trim());
				}
			}
		}
		fileHead("mp3", "mix.mp3", "audio/mpeg");
	}

	private void write(String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}

	private void field(String name, String value) throws IOException {
		write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
				+ (value == null ? "" : value) + "\r\n");
	}

	private void fileHead(String name, String fileName, String type) throws IOException {
		write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
				+ fileName + "\"\r\nContent-Type: " + type + "\r\n\r\n");
	}

	@Override
	public void onFrame(byte[] data, int count) throws IOException {
		if (out == null) {
			begin();
		}
		out.write(data, 0, count);
	}

	/**
	 * The writer flushes once the whole mix is encoded: the mp3 part ends, the cover follows and
	 * the service's answer is read. A flush before any frame has nothing to send.
	 */
	@Override
	public void onFlush() throws IOException {
		if (out == null) {
			return;
		}
		write("\r\n");
		Snapshot cover = mix.session.getBeginPoint();
		if (cover != null && cover.getData() != null) {
			fileHead("picture", "cover", "application/octet-stream");
			out.write(cover.getData());
			write("\r\n");
		}
		write("--" + boundary + "--\r\n");
		out.close();
		out = null;
		int code = connection.getResponseCode();
		if (code / 100 != 2) {
			InputStream err = connection.getErrorStream();
			String reply = err == null ? "" : new String(err.readAllBytes(), StandardCharsets.UTF_8);
			connection.disconnect();
			throw new IOException("Upload to " + address + " failed: " + code + " " + reply);
		}
		connection.getInputStream().readAllBytes();
		connection.disconnect();
	}

	/** The writer closes the listener when the export is cancelled or fails: the upload is dropped. */
	@Override
	public void onClose() throws IOException {
		if (connection != null) {
			connection.disconnect();
		}
		out = null;
	}
}
