package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's backend on both hosts the MIDlets name, reached through the JVM's
 * proxy setting: the global scoreboard, the score submission and the multiplayer game relay,
 * all kept in memory. Usage: java stubs.BackendServer [port] (8090 unless given).
 */
public final class BackendServer {

	private final List<String[]> scores = new ArrayList<>();
	private String latestGame = "";

	public static HttpServer start(int port) throws IOException {
		BackendServer backend = new BackendServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/backend/", backend::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Backend stand-in on port " + server.getAddress().getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
		params.putAll(decode(new String(readAll(exchange.getRequestBody()), "ISO-8859-1")));
		String reply;
		if (path.endsWith("/globalhighscore1.asp")) {
			reply = highScores();
		} else if (path.endsWith("/submitscore.asp")) {
			reply = submit(params);
		} else if (path.endsWith("/battleship.asp")) {
			reply = relay(params.get("Data"));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		// The MIDlets turn each byte into one char.
		byte[] body = reply.getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The ten best scores, "position. name score~~" each, then "{10"; missing rows are "-". */
	synchronized String highScores() {
		StringBuilder reply = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			reply.append(i < scores.size() ? (i + 1) + ". " + scores.get(i)[0] + " " + scores.get(i)[3] : "-");
			reply.append("~~");
		}
		return reply.append("{10").toString();
	}

	/** Keeps name, email, country and score, best first; answers the score's position. */
	synchronized String submit(Map<String, String> params) {
		String[] entry = { params.get("name"), params.get("email"), params.get("country"), params.get("score") };
		int score = Integer.parseInt(entry[3]);
		int position = 0;
		while (position < scores.size() && Integer.parseInt(scores.get(position)[3]) >= score)
			position++;
		scores.add(position, entry);
		return String.valueOf(position + 1);
	}

	/** Keeps the latest game sent and answers it to every post. */
	synchronized String relay(String data) {
		if (data != null)
			latestGame = data;
		return latestGame;
	}

	private static Map<String, String> decode(String query) throws IOException {
		Map<String, String> params = new HashMap<>();
		if (query == null || query.isEmpty())
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}
}
