package org.elrotra.stubs.upload;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the mix upload web service (the program's Mixcloud upload): a plain HTTP server on
 * this machine that takes a multipart/form-data POST, keeps every part it got (in memory, and as
 * files under a directory when one is given) and answers like the service: 200 with a success
 * result. No account or token is involved.
 * Run: java -cp stubs.jar org.elrotra.stubs.upload.UploadServer [port [directory]]
 * and point the program's setting mixcloud.upload.url at http://localhost:PORT/upload/.
 */
public class UploadServer {

	/** The parts of one upload by field name: text fields as String, files as byte[]. */
	public final List<Map<String, Object>> uploads = new ArrayList<>();
	private final HttpServer server;
	private final File directory;

	public UploadServer(int port, File directory) throws IOException {
		this.directory = directory;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/upload/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		int code = 400;
		String reply = "{\"error\":{\"message\":\"not a multipart upload\"}}";
		if ("POST".equals(exchange.getRequestMethod()) && at >= 0) {
			Map<String, Object> parts = parse(body, ("--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1));
			synchronized (uploads) {
				uploads.add(parts);
				if (directory != null) {
					File dir = new File(directory, "upload-" + uploads.size());
					dir.mkdirs();
					for (Map.Entry<String, Object> e : parts.entrySet()) {
						Object v = e.getValue();
						Files.write(new File(dir, e.getKey()).toPath(),
								v instanceof byte[] ? (byte[]) v : ((String) v).getBytes(StandardCharsets.UTF_8));
					}
				}
			}
			code = 200;
			reply = "{\"result\":{\"success\":true,\"key\":\"/upload-" + uploads.size() + "/\"}}";
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	/** Splits the body at the boundary; a part with a filename is kept as bytes, others as text. */
	static Map<String, Object> parse(byte[] body, byte[] boundary) {
		Map<String, Object> parts = new LinkedHashMap<>();
		int pos = indexOf(body, boundary, 0);
		while (pos >= 0) {
			int start = pos + boundary.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, boundary, headEnd);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attribute(head, "name");
			if (name != null) {
				parts.put(name, attribute(head, "filename") != null ? data : new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
		return parts;
	}

	private static String attribute(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0) {
			i = head.indexOf(";" + key + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int from = i + key.length() + 3;
		return head.substring(from, head.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8719;
		File dir = new File(args.length > 1 ? args[1] : "uploads");
		UploadServer server = new UploadServer(port, dir);
		System.out.println("Upload stand-in listening on http://localhost:" + server.port() + "/upload/, keeping uploads in " + dir);
	}
}
