// Stand-in for the state exchange (StateExchange's "ExchangeServer" and "StatesServer" settings,
// one service): plain, in-memory, com.sun.net.httpserver on 127.0.0.1. Serves POST /exchange/
// with Latin-1 form fields: action=list (id, name, and state + screen in Base64 to upload one)
// answers "<key>..</key><name>..</name><date>..</date>" lines for the id; action=screen and
// action=state (key) answer the stored PNG or state bytes.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExchangeServer {

	private static final class Entry {
		int key;
		String id, name;
		long date;
		byte[] state, screen;
	}

	private final HttpServer server;
	private final List<Entry> entries = new ArrayList<>();
	private int nextKey = 1;

	private ExchangeServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/exchange/", this::handle);
		server.start();
	}

	/** Starts the exchange on 127.0.0.1; port 0 picks a free port. */
	public static ExchangeServer start(int port) throws IOException {
		return new ExchangeServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The URL for the ExchangeServer and StatesServer settings. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/exchange/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Stores a state as an upload would; returns its key. */
	public synchronized int add(String id, String name, long date, byte[] state, byte[] screen) {
		Entry e = new Entry();
		e.key = nextKey++;
		e.id = id;
		e.name = name;
		e.date = date;
		e.state = state;
		e.screen = screen;
		entries.add(e);
		return e.key;
	}

	/** The stored state and screen of a key, null if none. */
	public synchronized byte[][] get(int key) {
		for (Entry e : entries)
			if (e.key == key)
				return new byte[][] { e.state, e.screen };
		return null;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> f = new HashMap<>();
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
		}
		byte[] body = null;
		String action = f.getOrDefault("action", "");
		if (action.equals("list")) {
			String id = f.getOrDefault("id", "");
			String name = f.getOrDefault("name", "");
			if (!name.isEmpty() && f.get("state") != null)
				add(id, name, System.currentTimeMillis() / 1000, Base64.getMimeDecoder().decode(f.get("state")),
					f.get("screen") == null ? null : Base64.getMimeDecoder().decode(f.get("screen")));
			StringBuilder reply = new StringBuilder();
			for (Entry e : entries)
				if (e.id.equals(id))
					reply.append("<key>").append(e.key).append("</key><name>").append(e.name)
						.append("</name><date>").append(e.date).append("</date>\n");
			body = reply.toString().getBytes(StandardCharsets.UTF_8);
		} else if ((action.equals("screen") || action.equals("state")) && f.get("key") != null) {
			byte[][] e = get(Integer.parseInt(f.get("key")));
			if (e != null)
				body = action.equals("state") ? e[0] : e[1];
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** java stubs.server.ExchangeServer PORT */
	public static void main(String[] args) throws IOException {
		ExchangeServer s = start(Integer.parseInt(args[0]));
		System.out.println("State exchange stand-in at " + s.getUrl());
	}
}
