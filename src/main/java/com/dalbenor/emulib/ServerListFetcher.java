/*
 * Builds the query with only the player name URL-encoded, and a null name is sent as the text
 * null. Each line may hold several records, each needing name, ip, port and date tags in that
 * order on the same line. Any exception, such as a failed connection or a port too large for an
 * int, stops reading but keeps the entries already added.
 */
package com.dalbenor.emulib;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// ServerListFetcher is a Thread that fetches a list of available game servers
// from a server list, then posts a callback via a Handler.
final class ServerListFetcher extends Thread {

	final NetPlay netPlay;
	final Handler handler;
	final Runnable callback;
	
	ServerListFetcher(NetPlay netPlay, Handler handler, Runnable callback) {
		super();
		this.netPlay = netPlay;
		this.handler = handler;
		this.callback = callback;
	}

	@Override
	public final void run() {
		try {
			URL url = new URL(netPlay.serverUrl + "?name="
				+ URLEncoder.encode(String.valueOf(netPlay.playerName), "UTF-8")
				+ "&id=" + netPlay.targetPackage + "&ip=" + netPlay.localIp);
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			Pattern pattern = Pattern.compile("<name>\\s*(\\S.*?)\\s*</name>"
				+ ".*?<ip>\\s*(\\S+?)\\s*</ip>.*?<port>\\s*(\\d+)\\s*</port>.*?<date>\\s*(\\d+)\\s*</date>");
			String line = null;
			try {
				while (true) {
					line = reader.readLine();
					if (line == null) break;
					Matcher m = pattern.matcher(line);
					while (m.find()) {
						netPlay.entries.add(new PeerInfo(netPlay, m.group(1), m.group(2),
							Integer.parseInt(m.group(3)), Long.parseLong(m.group(4))));
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception ignored) {
		}
		// This runs after success or failure alike, so the handler's thread always learns that the
		// fetch has ended.
		handler.post(callback);
	}
}
