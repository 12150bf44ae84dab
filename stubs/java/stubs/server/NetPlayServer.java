// Stand-in for the net-play lobby (NetPlay's "NetPlayServer" setting): plain, in-memory,
// com.sun.net.httpserver on 127.0.0.1. Serves GET /netplay/?name=&id=&ip=[&server=yes]:
// server=yes registers a host for the game id, every request is answered with the hosts of
// that id, one "<name>..</name><ip>..</ip><port>..</port><date>..</date>" line each.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NetPlayServer extends StandInServer {

	private final int gamePort;
	// game id -> (host ip -> reply line)
	private final Map<String, Map<String, String>> hosts = new HashMap<>();

	private NetPlayServer(int port, int gamePort) throws IOException {
		super(port, "/netplay/");
		this.gamePort = gamePort;
	}

	/** Starts the lobby on 127.0.0.1; port 0 picks a free port. Hosts are listed with gamePort. */
	public static NetPlayServer start(int port, int gamePort) throws IOException {
		return new NetPlayServer(port, gamePort).open();
	}

	@Override
	synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = fields(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		String id = q.getOrDefault("id", "");
		Map<String, String> game = hosts.computeIfAbsent(id, k -> new LinkedHashMap<>());
		if ("yes".equals(q.get("server")) && q.get("ip") != null)
			game.put(q.get("ip"), "<name>" + q.getOrDefault("name", "") + "</name><ip>" + q.get("ip")
				+ "</ip><port>" + gamePort + "</port><date>" + System.currentTimeMillis() / 1000 + "</date>");
		StringBuilder reply = new StringBuilder();
		for (String line : game.values())
			reply.append(line).append('\n');
		reply(ex, reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** java stubs.server.NetPlayServer PORT [GAMEPORT] */
	public static void main(String[] args) throws IOException {
		NetPlayServer s = start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 6666);
		System.out.println("Net-play lobby stand-in at " + s.getUrl());
	}
}
