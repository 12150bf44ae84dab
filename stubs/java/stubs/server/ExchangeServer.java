// Stand-in for the state exchange (StateExchange's "ExchangeServer" and "StatesServer" settings,
// one service): plain, in-memory, com.sun.net.httpserver on 127.0.0.1. Serves POST /exchange/
// with Latin-1 form fields: action=list (id, name, and state + screen in Base64 to upload one)
// answers "<key>..</key><name>..</name><date>..</date>" lines for the id; action=screen and
// action=state (key) answer the stored PNG or state bytes.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public final class ExchangeServer extends StandInServer {

	private static final class Entry {
		int key;
		String id, name;
		long date;
		byte[] state, screen;
	}

	private final List<Entry> entries = new ArrayList<>();
	private int nextKey = 1;

	private ExchangeServer(int port) throws IOException {
		super(port, "/exchange/");
	}

	/** Starts the exchange on 127.0.0.1; port 0 picks a free port. */
	public static ExchangeServer start(int port) throws IOException {
		return new ExchangeServer(port).open();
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

	@Override
	synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> f = fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
			StandardCharsets.ISO_8859_1);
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
		reply(ex, body);
	}

	/** java stubs.server.ExchangeServer PORT */
	public static void main(String[] args) throws IOException {
		ExchangeServer s = start(Integer.parseInt(args[0]));
		System.out.println("State exchange stand-in at " + s.getUrl());
	}
}
