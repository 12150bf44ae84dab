// Shared part of the stand-in servers: an HTTP server (com.sun.net.httpserver) on 127.0.0.1 that
// serves one path; port 0 picks a free port.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

abstract class StandInServer {

	private final HttpServer server;
	private final String path;

	StandInServer(int port, String path) throws IOException {
		this.path = path;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, this::handle);
	}

	abstract void handle(HttpExchange ex) throws IOException;

	final <T extends StandInServer> T open() {
		server.start();
		@SuppressWarnings("unchecked") T self = (T) this;
		return self;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The URL for the setting that names this service. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	/** The fields of a query string or form body. */
	static Map<String, String> fields(String text, Charset charset) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : (text == null ? "" : text).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), charset));
		}
		return fields;
	}

	/** Answers 200 with the body, or 404 when there is none. */
	static void reply(HttpExchange ex, byte[] body) throws IOException {
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
