/*
 * Stand-in for the game's score server (scores.example), for tests and local play only.
 * It answers the requests of ScorePosting: GET ...?a=0x<hex>, where the hex is the query text
 * with each char XOR the previous original char (the first XOR the text's length). It keeps
 * names, passwords and scores in memory while it runs.
 *
 * Start:  java stubs/ScoreServer.java 8080
 * and start the game with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
	static class Score {
		final int id;
		final String game, name;
		final int score;

		Score(int id, String game, String name, int score) {
			this.id = id;
			this.game = game;
			this.name = name;
			this.score = score;
		}
	}

	private final Map<String, String> passwords = new HashMap<>();
	private final List<Score> scores = new ArrayList<>();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new ScoreServer().start(port);
		System.out.println("score server on port " + port);
	}

	/** Listens on this machine's loopback; port 0 takes a free one. Returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String answer;
		try {
			answer = answer(decode(query.substring(query.indexOf("a=0x") + 4)));
		} catch (RuntimeException e) {
			answer = "ss:ER";
		}
		byte[] body = answer.getBytes("US-ASCII");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Undoes the game's encoding: hex pairs to chars, then each char XOR the previous decoded one. */
	static String decode(String hex) {
		int length = hex.length() / 2;
		StringBuilder text = new StringBuilder();
		char last = (char) length;
		for (int i = 0; i < length; i++) {
			char c = (char) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ last);
			text.append(c);
			last = c;
		}
		return text.toString();
	}

	synchronized String answer(String text) {
		String[] f = text.split(",", -1);
		switch (f[0]) {
		case "valid":
			return valid(f[1], f[2]) ? "ss:OK" : "ss:NO";
		case "add":
			if (!valid(f[1], f[2]))
				return "ss:NO";
			Score s = new Score(scores.size() + 1, f[3], f[1], Integer.parseInt(f[4]));
			scores.add(s);
			return "ss:OK" + s.id;
		case "synchronize": {
			StringBuilder out = new StringBuilder("ss:OK");
			List<Score> table = ranked(f[3]);
			for (int i = 0; i < table.size() && i < 9; i++) {
				Score t = table.get(i);
				out.append(i > 0 ? "|" : "").append(t.id).append(',').append(t.name).append(',').append(t.score);
			}
			return out.toString();
		}
		case "getpos": {
			StringBuilder out = new StringBuilder("ss:OK");
			for (int i = 1; i < f.length; i++) {
				int id = Integer.parseInt(f[i]);
				int rank = 0;
				for (Score t : scores)
					if (t.id == id)
						rank = ranked(t.game).indexOf(t) + 1;
				out.append(i > 1 ? "," : "").append(rank);
			}
			return out.toString();
		}
		default:
			return "ss:ER";
		}
	}

	/** A new name is registered with its password; a known one must match. */
	private boolean valid(String name, String pass) {
		String known = passwords.putIfAbsent(name, pass);
		return known == null || known.equals(pass);
	}

	/** The scores of one game, best first; equal scores keep the order they came in. */
	private List<Score> ranked(String game) {
		List<Score> table = new ArrayList<>();
		for (Score t : scores)
			if (t.game.equals(game))
				table.add(t);
		table.sort((a, b) -> b.score - a.score);
		return table;
	}
}
