// Stand-in for the version list (VersionChecker's "VersionServer" setting): plain, in-memory,
// com.sun.net.httpserver on 127.0.0.1. GET /versions.txt answers the lines set, e.g.
// "com.dalbenor.vgba: 42", one "<package>: <versionCode>" per line.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class VersionServer extends StandInServer {

	private final List<String> lines = new ArrayList<>();

	private VersionServer(int port) throws IOException {
		super(port, "/versions.txt");
	}

	/** Starts the list on 127.0.0.1; port 0 picks a free port. */
	public static VersionServer start(int port, String... lines) throws IOException {
		VersionServer s = new VersionServer(port);
		s.setLines(lines);
		return s.open();
	}

	/** Replaces the lines served. */
	public synchronized void setLines(String... newLines) {
		lines.clear();
		lines.addAll(Arrays.asList(newLines));
	}

	@Override
	synchronized void handle(HttpExchange ex) throws IOException {
		StringBuilder reply = new StringBuilder();
		for (String line : lines)
			reply.append(line).append('\n');
		reply(ex, reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** java stubs.server.VersionServer PORT [LINE ...], e.g. 8082 "com.dalbenor.vgba: 42" */
	public static void main(String[] args) throws IOException {
		VersionServer s = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Version list stand-in at " + s.getUrl());
	}
}
