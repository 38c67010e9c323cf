/*
 * Each request body is decoded with the client library's own codec, then operate() runs under the
 * server's lock and picks its work by the operation byte, and the answer goes back with the error
 * code under P_ERR. Operations 47, 62, 68 and 70 log a user in; the user record is created on
 * first sight, and login() stores a new session id. Every other operation except 0 finds its user
 * from the P_SID bytes through the sessions map, and otherwise returns SESSION_NOT_FOUND. A single
 * counter numbers guest names, session ids, score ids and game ids, so none of these repeat while
 * the server runs. Events from operations 54, 51 and 52 queue on the receiving users and are
 * handed out and cleared by operation 22.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.telbelix.neutron.client.Neutron;
import de.telbelix.neutron.client.NeutronListener;

/**
 * Stand-in for the online game service at http://neutron.service.example/router/, and for a
 * custom operation server under /custom/ on any host, reached through the JVM's proxy setting.
 * It reads and writes messages with the client library's own codec and answers each operation
 * with values computed from the request and its in-memory users, scores, games, channels (each
 * user is in channel 0 from login) and queued events. A known user's login with another
 * password, and registering a taken name, are refused. Billing is never paid. Usage:
 * java stubs.NeutronServer [port] (8091 unless given).
 */
public final class NeutronServer {

	/** The service answers payments with "Billing - Not included". */
	static final int BILLING_NOT_INCLUDED = 403;
	static final int SESSION_NOT_FOUND = 106;

	static final class User {
		String name;
		String pass;
		int skill;
		int rating;
		String[] info = {};
		final Map<String, Byte> buddies = new LinkedHashMap<>();
		int buddiesListed;
		final List<Object[]> events = new ArrayList<>();
		final Set<Byte> channels = new HashSet<>();
	}

	static final class Score {
		String id;
		String table;
		User user;
		long score;
		String[] info;
		byte[] shadow = {};
	}

	static final class Game {
		String asid;
		String title;
		int minActors;
		final List<User> players = new ArrayList<>();
		final List<String> invited = new ArrayList<>();
	}

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, User> sessions = new LinkedHashMap<>();
	private final List<Score> scores = new ArrayList<>();
	private final Map<String, Game> games = new LinkedHashMap<>();
	private final String[][] packages = { { "coins100", "PP1", "0.99", "100 coins", "0.99", "A bag of coins" },
			{ "ship", "PP2", "1.99", "Battleship", "1.99", "An extra ship" } };
	private int counter;

	public static HttpServer start(int port) throws IOException {
		NeutronServer service = new NeutronServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/router/", exchange -> service.handle(exchange, false));
		server.createContext("/custom/", exchange -> service.handle(exchange, true));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		System.out.println("Neutron service stand-in on port " + server.getAddress().getPort());
	}

	private void handle(HttpExchange exchange, boolean custom) throws IOException {
		Hashtable request = new Hashtable();
		Hashtable answer = new Hashtable();
		byte op;
		try {
			op = Neutron.deserializeParameters(
					new ByteArrayInputStream(BackendServer.readAll(exchange.getRequestBody())), request, false);
		} catch (IOException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		int err;
		synchronized (this) {
			if (custom) {
				// A custom operation gets its own parameters back.
				answer.putAll(request);
				answer.remove(Neutron.P_SID);
				err = 0;
			} else {
				err = operate(op, request, answer);
			}
		}
		answer.put(Neutron.P_ERR, err);
		byte[] body = Neutron.serializeParameters(answer, true, op, (short) 0);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Carries out one operation; returns its error code. */
	int operate(byte op, Hashtable in, Hashtable out) {
		switch (op) {
		case 47:
		case 62:
		case 68: {
			String name = (String) in.get(Neutron.P_USERNAME);
			String pass = (String) in.get(Neutron.P_PASSWORD);
			if (op == 62 && users.containsKey(name))
				return NeutronListener.RC_ALREADY_REGISTERED;
			User user = user(name, pass);
			if (!Objects.equals(user.pass, pass))
				return NeutronListener.RC_WRONG_PASSWORD;
			return login(user, out, false);
		}
		case 70: {
			counter++;
			return login(user("guest" + counter, "pw" + Integer.toHexString(counter * 7919 + 4096)), out, true);
		}
		}
		byte[] sid = (byte[]) in.get(Neutron.P_SID);
		User me = sid == null ? null : sessions.get(new String(sid));
		if (me == null && op != 0)
			return SESSION_NOT_FOUND;
		switch (op) {
		case 0:
			break;
		case 20:
			sessions.remove(new String(sid));
			break;
		case 69:
			if (in.get(Neutron.P_PASSWORD) != null)
				me.pass = (String) in.get(Neutron.P_PASSWORD);
			out.put(Neutron.P_PASSWORD, me.pass);
			break;
		case 63: {
			String name = (String) in.get(Neutron.P_USERNAME);
			boolean free = !users.containsKey(name);
			if (free) {
				users.remove(me.name);
				me.name = name;
				me.pass = (String) in.get(Neutron.P_PASSWORD);
				users.put(name, me);
			}
			// M7_EV_STATUS_OK, or M7_EV_STATUS_NOT_RENAMED when the name is taken
			out.put(Neutron.P_STATUS, (byte) (free ? 0 : 6));
			break;
		}
		case 2:
		case 6:
			out.put(Neutron.P_POS, String.valueOf(addScore(me, (String) in.get(Neutron.P_SCORETABLE), in)));
			break;
		case 53: {
			String[] tables = (String[]) in.get(Neutron.P_SCORETABLE);
			int[] positions = new int[tables.length];
			for (int i = 0; i < tables.length; i++)
				positions[i] = addScore(me, tables[i], in);
			out.put(Neutron.P_SCORETABLE, tables);
			out.put(Neutron.P_POS, positions);
			break;
		}
		case 11: {
			Score score = findScore((String) in.get(Neutron.P_SCOREID));
			out.put(Neutron.P_POS, score == null ? 0 : position(score));
			break;
		}
		case 5: {
			Score score = findScore((String) in.get(Neutron.P_SCOREID));
			out.put(Neutron.P_SHADOW, score == null ? new byte[0] : score.shadow);
			break;
		}
		case 8:
			out.put(Neutron.P_VALUES, listScores((String) in.get(Neutron.P_SCORETABLE),
					(Integer) in.get(Neutron.P_POS) - 1, in));
			break;
		case 9:
		case 10: {
			Score from = findScore((String) in.get(op == 9 ? Neutron.P_SCOREID : Neutron.P_USERNAME));
			int offset = (Integer) in.get(Neutron.P_OFFSET);
			out.put(Neutron.P_VALUES, from == null ? new String[0]
					: listScores(from.table, position(from) - 1 + offset, in));
			break;
		}
		case 44:
			listBuddies(me, out);
			break;
		case 45: {
			String name = (String) in.get(Neutron.P_USERNAME);
			Byte status = (Byte) in.get(Neutron.P_STATUS);
			me.buddies.put(name, status);
			User buddy = users.get(name);
			boolean online = buddy != null && sessions.containsValue(buddy);
			out.put(Neutron.P_USERNAME, name);
			out.put(Neutron.P_STATUS, status);
			out.put(Neutron.P_INFO, buddy == null ? "" : String.join(",", buddy.info));
			out.put(Neutron.P_VALUES, online ? "online" : "offline");
			out.put(Neutron.P_FILTER, (status & 1) != 0 ? new String[] { me.name } : new String[0]);
			break;
		}
		case 41:
			me.info = (String[]) in.get(Neutron.P_INFO);
			break;
		case 36:
			me.skill = (Integer) in.get(Neutron.P_SKILL);
			out.put(Neutron.P_SKILL, me.skill);
			break;
		case 37:
			out.put(Neutron.P_SKILL, me.skill);
			break;
		case 58: {
			User user = users.get(in.get(Neutron.P_USERNAME));
			if (user == null)
				return 111;
			Map<String, Object> fields = new LinkedHashMap<>();
			fields.put("un", user.name);
			fields.put("k", user.skill);
			fields.put("n", scores.stream().filter(s -> s.user == user).count());
			fields.put("s", scores.stream().filter(s -> s.user == user).mapToLong(s -> s.score).max().orElse(0));
			out.put(Neutron.P_VALUES, new String[] { format((String) in.get(Neutron.P_VALUES), fields) });
			break;
		}
		case 59:
			me.rating = (Byte) in.get(Neutron.P_SCORE);
			break;
		case 15:
		case 16: {
			List<String> list = new ArrayList<>();
			for (Game game : games.values())
				if (op == 15 ? game.invited.isEmpty() : game.invited.contains(me.name) && !game.players.contains(me))
					list.add(format((String) in.get(Neutron.P_VALUES), gameFields(game)));
			out.put(Neutron.P_VALUES, list.toArray(new String[0]));
			break;
		}
		case 65: {
			Game game = new Game();
			game.asid = "g" + (++counter);
			game.title = (String) in.get(Neutron.P_NAME);
			game.minActors = (Integer) in.get(Neutron.P_MINAS);
			String[] actors = (String[]) in.get(Neutron.P_ACTORS);
			for (int i = 0; actors != null && i < actors.length; i++)
				game.invited.add(actors[i]);
			games.put(game.asid, game);
			out.put(Neutron.P_POOL, in.get(Neutron.P_POOL));
			return joinGame(me, game, out);
		}
		case 18: {
			Game game = games.get(in.get(Neutron.P_ASID));
			if (game == null)
				return 104;
			out.put(Neutron.P_POOL, (byte) 0);
			return joinGame(me, game, out);
		}
		case 31: {
			Game game = games.get(in.get(Neutron.P_ASID));
			if (game != null)
				game.players.remove(me);
			break;
		}
		case 38: {
			boolean aborted = games.values().removeIf(g -> g.players.contains(me) && g.players.size() < g.minActors);
			out.put(Neutron.P_STATUS, aborted);
			break;
		}
		case 54: {
			User to = users.get(in.get(Neutron.P_USERNAME));
			if (to == null)
				return 111;
			to.events.add(new Object[] { in.get(Neutron.P_CODE), in.get(Neutron.P_DATA) });
			break;
		}
		case 51:
		case 52: {
			List<User> to = new ArrayList<>(new HashSet<>(sessions.values()));
			if (op == 52) {
				Game game = games.get(in.get(Neutron.P_ASID));
				to = game == null ? new ArrayList<>() : game.players;
			}
			for (User user : to)
				if (user != me && (op == 52 || user.channels.contains(in.get(Neutron.P_CHANNEL))))
					user.events.add(new Object[] { in.get(Neutron.P_CODE), in.get(Neutron.P_DATA) });
			break;
		}
		case 22: {
			// each triple of P_CHANNEL is action (1 join, 0 leave), channel id, parameter type
			byte[] changes = (byte[]) in.get(Neutron.P_CHANNEL);
			for (int i = 0; changes != null && i + 2 < changes.length; i += 3)
				if (changes[i] == 1)
					me.channels.add(changes[i + 1]);
				else if (changes[i] == 0)
					me.channels.remove(changes[i + 1]);
			byte[] codes = new byte[me.events.size()];
			Hashtable data = new Hashtable();
			for (int i = 0; i < codes.length; i++) {
				codes[i] = (Byte) me.events.get(i)[0];
				data.put(i, me.events.get(i)[1]);
			}
			me.events.clear();
			out.put(Neutron.P_CODE, codes);
			out.put(Neutron.P_DATA, data);
			break;
		}
		case 48: {
			String[] list = new String[packages.length];
			for (int i = 0; i < list.length; i++) {
				Map<String, Object> fields = new LinkedHashMap<>();
				String[] keys = { "i", "pp", "mp", "t", "p", "d" };
				for (int k = 0; k < keys.length; k++)
					fields.put(keys[k], packages[i][k]);
				list[i] = format((String) in.get(Neutron.P_VALUES), fields);
			}
			out.put(Neutron.P_VALUES, list);
			break;
		}
		case 72:
			return BILLING_NOT_INCLUDED;
		}
		return 0;
	}

	private User user(String name, String pass) {
		User user = users.get(name);
		if (user == null) {
			user = new User();
			user.name = name;
			user.pass = pass;
			users.put(name, user);
		}
		return user;
	}

	private int login(User user, Hashtable out, boolean anonymous) {
		String sid = "s" + (++counter) + user.name;
		sessions.put(sid, user);
		user.channels.clear();
		user.channels.add((byte) 0);
		out.put(Neutron.P_SID, sid.getBytes());
		out.put(Neutron.P_SUBSID, "sub-" + user.name);
		out.put(Neutron.P_STATUS, (byte) 0);
		out.put(Neutron.P_USERNAME, user.name);
		if (anonymous)
			out.put(Neutron.P_PASSWORD, user.pass);
		return 0;
	}

	private int addScore(User user, String table, Hashtable in) {
		Score score = new Score();
		score.id = "sc" + (++counter);
		score.table = table;
		score.user = user;
		score.score = (Long) in.get(Neutron.P_SCORE);
		score.info = (String[]) in.get(Neutron.P_INFO);
		if (in.get(Neutron.P_SHADOW) != null)
			score.shadow = (byte[]) in.get(Neutron.P_SHADOW);
		scores.add(score);
		return position(score);
	}

	/** 1 for the best score of its table. */
	private int position(Score score) {
		int position = 1;
		for (Score other : scores)
			if (other.table.equals(score.table) && other.score > score.score)
				position++;
		return position;
	}

	/** The score with this id, or the best score of the user with this name. */
	private Score findScore(String idOrUser) {
		Score best = null;
		for (Score score : scores)
			if (score.id.equals(idOrUser))
				return score;
			else if (score.user.name.equals(idOrUser) && (best == null || score.score > best.score))
				best = score;
		return best;
	}

	/** count scores of the table from index start (0 the best), formatted by P_VALUES. */
	private String[] listScores(String table, int start, Hashtable in) {
		List<Score> ranked = new ArrayList<>();
		for (Score score : scores)
			if (score.table.equals(table))
				ranked.add(score);
		ranked.sort((a, b) -> Long.compare(b.score, a.score));
		List<String> list = new ArrayList<>();
		int count = (Integer) in.get(Neutron.P_COUNT);
		for (int i = Math.max(0, start); i < ranked.size() && list.size() < count; i++) {
			Score score = ranked.get(i);
			Map<String, Object> fields = new LinkedHashMap<>();
			fields.put("i", score.id);
			fields.put("p", i + 1);
			fields.put("un", score.user.name);
			fields.put("s", score.score);
			fields.put("ui", String.join(",", score.info == null ? new String[0] : score.info));
			list.add(format((String) in.get(Neutron.P_VALUES), fields));
		}
		return list.toArray(new String[0]);
	}

	private void listBuddies(User me, Hashtable out) {
		int n = me.buddies.size();
		String[] names = me.buddies.keySet().toArray(new String[0]);
		byte[] status = new byte[n];
		String[] infos = new String[n];
		int[] skills = new int[n];
		for (int i = 0; i < n; i++) {
			User buddy = users.get(names[i]);
			status[i] = (byte) (me.buddies.get(names[i]) | (buddy != null && sessions.containsValue(buddy) ? 2 : 0));
			infos[i] = buddy == null ? "" : String.join(",", buddy.info);
			skills[i] = buddy == null ? 0 : buddy.skill;
		}
		out.put(Neutron.P_COUNT, (byte) (n - me.buddiesListed));
		out.put(Neutron.P_OFFSET, (byte) me.buddiesListed);
		out.put(Neutron.P_ACTORS, names);
		out.put(Neutron.P_STATUS, status);
		out.put(Neutron.P_USERNAME, names);
		out.put(Neutron.P_INFO, infos);
		out.put(Neutron.P_SKILL, skills);
		me.buddiesListed = n;
	}

	private int joinGame(User me, Game game, Hashtable out) {
		if (!game.players.contains(me))
			game.players.add(me);
		String[] players = new String[game.players.size()];
		for (int i = 0; i < players.length; i++)
			players[i] = game.players.get(i).name;
		out.put(Neutron.P_ASID, game.asid);
		out.put(Neutron.P_CODE, (short) game.players.indexOf(me));
		out.put(Neutron.P_ACTORS, players);
		return 0;
	}

	private Map<String, Object> gameFields(Game game) {
		Map<String, Object> fields = new LinkedHashMap<>();
		List<String> names = new ArrayList<>();
		for (User player : game.players)
			names.add(player.name);
		fields.put("a", game.asid);
		fields.put("n", game.title);
		fields.put("d", String.join(",", names));
		fields.put("p", game.players.size());
		return fields;
	}

	/** Replaces each {name} or {name,width} or {name:format} of the template by its field. */
	static String format(String template, Map<String, Object> fields) {
		StringBuilder out = new StringBuilder();
		int at = 0;
		for (int open; (open = template.indexOf('{', at)) >= 0;) {
			int close = template.indexOf('}', open);
			if (close < 0)
				break;
			String name = template.substring(open + 1, close).split("[,:]")[0];
			Object value = fields.get(name);
			out.append(template, at, open).append(value == null ? "" : value);
			at = close + 1;
		}
		return out.append(template.substring(at)).toString();
	}
}
