/*
 * Serves the app's card API from one loopback HttpServer: handle collects parameters from the
 * query, a url-encoded body or a multipart body, call dispatches on the last path segment, and
 * each handler's result is wrapped by reply in the code/msg/data envelope, while a thrown Refusal
 * sends its own code instead. Because handle is synchronized, requests run one at a time over the
 * db map, which is read from db.json at construction and written back by each handler that changes
 * it, through a temporary file moved over the old one. Card files sit under static, where
 * writeInfo keeps each card's info.json in step with the stored card fields, and serveFile returns
 * a file only if its normalized path stays inside that folder. JSON goes out through json and
 * write and comes back through JsonIn, so stored integers return as Long.
 */
package cardserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's remote server (the base URL in ServerConst): a small HTTP server on
 * 127.0.0.1, JDK only, keeping users, cards, buddies and uploaded card files in one data folder.
 *
 * Alone:      java stubs/server/cardserver/CardServer.java <port> <data-dir>   (port 0 = any free port)
 * In-process: CardServer s = CardServer.start(0, dir); System.setProperty("wsd.card.server", s.getBaseUrl()); ... s.stop();
 *
 * Data folder: db.json (next_user_id, users, cards, buddies), static/card/<uuid>/info.json and
 * static/card/<uuid>/res/<file>, served as GET /static/card/<uuid>/...
 * API: POST (a GET with a query works too) to <base><function>; parameters as multipart/form-data,
 * url-encoded form or query; on the bare root the function may come as parameter "fun".
 * Reply {"code":int,"msg":...,"data":...}: 0 ok, 1 missing/bad parameter, 2 unknown user,
 * 3 unknown card, 4 not allowed (card state, duplicate), 5 bad info.json, 404 unknown function.
 */
public class CardServer {
	private final HttpServer http;
	private final Path staticDir, dbFile;
	private final Map<String, Object> db;

	public static CardServer start(int port, File dataDir) throws IOException {
		CardServer s = new CardServer(port, dataDir.toPath().toAbsolutePath().normalize());
		s.http.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java CardServer.java <port> <data-dir>");
			System.exit(2);
		}
		CardServer s = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("CardServer listening on " + s.getBaseUrl() + " with data in " + args[1]);
	}

	private CardServer(int port, Path dir) throws IOException {
		staticDir = dir.resolve("static");
		dbFile = dir.resolve("db.json");
		Files.createDirectories(staticDir);
		db = Files.exists(dbFile) ? map(new JsonIn(Files.readString(dbFile)).parse()) : new LinkedHashMap<>();
		db.putIfAbsent("next_user_id", 10001L);
		for (String k : new String[] { "users", "cards", "buddies" }) {
			db.putIfAbsent(k, new LinkedHashMap<String, Object>());
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The value for the app's setting (system property wsd.card.server). */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	// ------------------------------------------------------------------ HTTP

	private record Part(String fileName, byte[] data) {
	}

	private static final class Refusal extends Exception {
		final int code;

		Refusal(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/static/")) {
				serveFile(ex, path.substring("/static/".length()));
				return;
			}
			Map<String, String> p = new HashMap<>();
			Map<String, Part> files = new LinkedHashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data")) {
				parseMultipart(body, type, p, files);
			} else if (body.length > 0) {
				parseForm(new String(body, UTF_8), p);
			}
			String fun = path.substring(path.lastIndexOf('/') + 1);
			if (fun.isEmpty()) {
				fun = p.getOrDefault("fun", "");
			}
			try {
				reply(ex, 200, 0, "ok", call(fun, p, files));
			} catch (Refusal r) {
				reply(ex, r.code == 404 ? 404 : 200, r.code, r.getMessage(), null);
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, 500, "server error: " + e, null);
		} finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int status, int code, String msg, Object data) throws IOException {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("code", code);
		r.put("msg", msg);
		r.put("data", data);
		byte[] b = json(r).getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
	}

	private void serveFile(HttpExchange ex, String rel) throws IOException {
		Path f = staticDir.resolve(rel).normalize();
		if (!f.startsWith(staticDir) || !Files.isRegularFile(f)) {
			byte[] b = "not found".getBytes(UTF_8);
			ex.sendResponseHeaders(404, b.length);
			ex.getResponseBody().write(b);
			return;
		}
		byte[] b = Files.readAllBytes(f);
		String name = f.getFileName().toString().toLowerCase();
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json; charset=utf-8"
				: name.endsWith(".png") ? "image/png"
				: name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream");
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
			ex.sendResponseHeaders(200, -1);
		} else {
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
		}
	}

	private static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
		}
	}

	private static String attr(String header, String name) {
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "=\"?([^\";]*)\"?").matcher(header);
		return m.find() ? m.group(1) : null;
	}

	/** Splits a multipart/form-data body at its boundary: parts with a filename are files. */
	private static void parseMultipart(byte[] body, String type, Map<String, String> p, Map<String, Part> files) {
		String delim = "--" + attr(type, "boundary");
		String s = new String(body, ISO_8859_1); // one char per byte, so indexes are byte offsets
		int pos = s.indexOf(delim);
		while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
			int start = s.indexOf("\r\n", pos) + 2;
			int next = s.indexOf("\r\n" + delim, start);
			int headEnd = s.indexOf("\r\n\r\n", start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String disposition = "";
			for (String line : new String(body, start, headEnd - start, UTF_8).split("\r\n")) {
				if (line.toLowerCase().startsWith("content-disposition:")) {
					disposition = line;
				}
			}
			String name = attr(disposition, "name"), fileName = attr(disposition, "filename");
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
			if (name != null && fileName != null) {
				files.put(name, new Part(fileName.isEmpty() ? name : fileName, content));
			} else if (name != null) {
				p.put(name, new String(content, UTF_8));
			}
			pos = next + 2;
		}
	}

	// ------------------------------------------------------------------ API

	private Object call(String fun, Map<String, String> p, Map<String, Part> files) throws Refusal, IOException {
		switch (fun) {
		case "user_login":
			return userLogin(p);
		case "card_add":
		case "card_update":
			return cardSave(fun.equals("card_add"), p, files);
		case "card_list":
			return cardList(p);
		case "card_assign":
		case "card_apply":
			return cardHold(fun.equals("card_apply"), p);
		case "card_use":
			return cardUse(p);
		case "card_delete":
			return cardDelete(p);
		case "buddy_add":
			return buddyAdd(p);
		case "buddy_list":
			return buddyList(p);
		default:
			throw new Refusal(404, "unknown function: " + fun);
		}
	}

	private Object userLogin(Map<String, String> p) throws Refusal, IOException {
		String thirdId = need(p, "third_id"), type = p.getOrDefault("user_type", "U_GNIUS");
		Map<String, Object> u = null;
		for (Object o : table("users").values()) {
			if (thirdId.equals(map(o).get("third_id")) && type.equals(map(o).get("user_type"))) {
				u = map(o);
			}
		}
		if (u == null) { // a new third-party account gets the next user id
			long id = ((Number) db.get("next_user_id")).longValue();
			db.put("next_user_id", id + 1);
			u = new LinkedHashMap<>();
			u.put("user_id", String.valueOf(id));
			u.put("third_id", thirdId);
			u.put("user_type", type);
			table("users").put(String.valueOf(id), u);
		}
		for (String k : new String[] { "display_name", "portrait", "gender", "third_token", "push_id" }) {
			if (p.containsKey(k)) {
				u.put(k, p.get(k));
			}
			u.putIfAbsent(k, "");
		}
		save();
		Map<String, Object> data = pub(u);
		data.put("third_id", u.get("third_id"));
		data.put("third_token", u.get("third_token"));
		return data;
	}

	private Object cardSave(boolean add, Map<String, String> p, Map<String, Part> files) throws Refusal, IOException {
		String uuid = need(p, "card_uuid");
		if (!uuid.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) {
			throw new Refusal(1, "bad card_uuid: " + uuid);
		}
		String infoStr = p.get("info.json");
		if (infoStr == null && files.containsKey("info.json")) {
			infoStr = new String(files.remove("info.json").data(), UTF_8);
		}
		if (infoStr == null) {
			throw new Refusal(1, "missing parameter: info.json");
		}
		Map<String, Object> info;
		try {
			info = map(new JsonIn(infoStr).parse());
		} catch (RuntimeException e) {
			throw new Refusal(5, "bad info.json: " + e.getMessage());
		}
		Map<String, Object> c = map(table("cards").get(uuid));
		if (add && c != null) {
			throw new Refusal(4, "card exists: " + uuid);
		} else if (!add && c == null) {
			throw new Refusal(3, "unknown card: " + uuid);
		}
		String cardType = str(info.get("card_type")), assignee = p.get("card_assign_user_id");
		if (cardType.isEmpty()) {
			throw new Refusal(5, "bad info.json: no card_type");
		}
		if (assignee != null && !assignee.isEmpty()) {
			user(assignee);
		}
		if (c == null) {
			String creator = str(info.get("creator_id"));
			user(creator);
			c = new LinkedHashMap<>();
			c.put("card_type", cardType);
			c.put("card_uuid", uuid);
			c.put("card_status", "CREATED");
			c.put("creator_id", creator);
			c.put("create_time", info.get("create_time") instanceof Number ? info.get("create_time") : System.currentTimeMillis());
			c.put("hold_time", 0L);
			table("cards").put(uuid, c);
		}
		c.put("card_type", cardType);
		if (assignee != null && !assignee.isEmpty()) {
			hold(c, assignee);
		}
		Path res = cardDir(uuid).resolve("res");
		Files.createDirectories(res);
		for (Part f : files.values()) {
			String name = Path.of(f.fileName()).getFileName().toString();
			if (!name.equals("..") && !name.equals(".")) {
				Files.write(res.resolve(name), f.data());
			}
		}
		writeInfo(uuid, info);
		return base(c);
	}

	private Object cardList(Map<String, String> p) throws Refusal {
		String creator = p.get("creator_id"), holder = p.get("holder_id");
		boolean byCreator = creator != null && !creator.isEmpty();
		if (!byCreator && (holder == null || holder.isEmpty())) {
			throw new Refusal(1, "missing parameter: creator_id or holder_id");
		}
		String id = byCreator ? creator : holder;
		user(id);
		List<Object> out = new ArrayList<>();
		for (Object o : table("cards").values()) {
			if (id.equals(map(o).get(byCreator ? "creator_id" : "holder_id"))) {
				out.add(base(map(o)));
			}
		}
		return out;
	}

	/** card_assign (the creator gives it) and card_apply (the user takes it): the user holds the card. */
	private Object cardHold(boolean apply, Map<String, String> p) throws Refusal, IOException {
		Map<String, Object> c = card(need(p, "card_uuid"));
		String uid = need(p, "user_id");
		user(uid);
		if ("USED".equals(c.get("card_status"))) {
			throw new Refusal(4, "card already used");
		}
		if (apply && c.get("holder_id") != null && !uid.equals(c.get("holder_id"))) {
			throw new Refusal(4, "card already held by another user");
		}
		hold(c, uid);
		writeInfo(str(c.get("card_uuid")), null);
		return base(c);
	}

	private Object cardUse(Map<String, String> p) throws Refusal, IOException {
		Map<String, Object> c = card(need(p, "card_uuid"));
		if ("USED".equals(c.get("card_status"))) {
			throw new Refusal(4, "card already used");
		}
		c.put("card_status", "USED");
		writeInfo(str(c.get("card_uuid")), null);
		return base(c);
	}

	private Object cardDelete(Map<String, String> p) throws Refusal, IOException {
		Map<String, Object> c = card(need(p, "card_uuid"));
		String uuid = str(c.get("card_uuid"));
		table("cards").remove(uuid);
		save();
		if (Files.exists(cardDir(uuid))) {
			try (Stream<Path> walk = Files.walk(cardDir(uuid))) {
				for (Path f : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(f);
				}
			}
		}
		return base(c);
	}

	private Object buddyAdd(Map<String, String> p) throws Refusal, IOException {
		String uid = need(p, "user_id"), fid = need(p, "friend_id");
		user(uid);
		Map<String, Object> friend = user(fid);
		if (uid.equals(fid)) {
			throw new Refusal(4, "a user can not be his own buddy");
		}
		link(uid, fid); // an invitation makes both buddies of each other
		link(fid, uid);
		save();
		return pub(friend);
	}

	private Object buddyList(Map<String, String> p) throws Refusal {
		String uid = need(p, "user_id");
		user(uid);
		List<Object> out = new ArrayList<>();
		for (Object fid : (List<?>) table("buddies").getOrDefault(uid, List.of())) {
			out.add(pub(map(table("users").get(fid))));
		}
		return out;
	}

	// ------------------------------------------------------------------ store

	private Map<String, Object> table(String name) {
		return map(db.get(name));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		if (o != null && !(o instanceof Map)) {
			throw new IllegalArgumentException("not a JSON object");
		}
		return (Map<String, Object>) o;
	}

	private static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	private static String need(Map<String, String> p, String key) throws Refusal {
		String v = p.get(key);
		if (v == null || v.isEmpty()) {
			throw new Refusal(1, "missing parameter: " + key);
		}
		return v;
	}

	private Map<String, Object> user(String id) throws Refusal {
		Object u = table("users").get(id);
		if (u == null) {
			throw new Refusal(2, "unknown user: " + id);
		}
		return map(u);
	}

	private Map<String, Object> card(String uuid) throws Refusal {
		Object c = table("cards").get(uuid);
		if (c == null) {
			throw new Refusal(3, "unknown card: " + uuid);
		}
		return map(c);
	}

	private static void hold(Map<String, Object> c, String uid) {
		c.put("card_status", "ASSIGNED");
		c.put("holder_id", uid);
		c.put("hold_time", System.currentTimeMillis());
	}

	@SuppressWarnings("unchecked")
	private void link(String a, String b) {
		List<Object> l = (List<Object>) table("buddies").computeIfAbsent(a, k -> new ArrayList<>());
		if (!l.contains(b)) {
			l.add(b);
		}
	}

	/** The card base the app parses (CardBaseInfo); holder_id only when the card is held. */
	private static Map<String, Object> base(Map<String, Object> c) {
		Map<String, Object> b = new LinkedHashMap<>();
		for (String k : new String[] { "card_type", "card_uuid", "card_status", "creator_id", "create_time",
				"hold_time", "holder_id" }) {
			if (c.get(k) != null) {
				b.put(k, c.get(k));
			}
		}
		return b;
	}

	/** The user as others see him (BuddyInfo). */
	private static Map<String, Object> pub(Map<String, Object> u) {
		Map<String, Object> b = new LinkedHashMap<>();
		for (String k : new String[] { "user_id", "display_name", "portrait", "gender", "user_type" }) {
			b.put(k, str(u.get(k)));
		}
		return b;
	}

	private Path cardDir(String uuid) {
		return staticDir.resolve("card").resolve(uuid);
	}

	/** Writes the card's info.json (the given one, or the stored one) with the server's card base, then the db. */
	private void writeInfo(String uuid, Map<String, Object> info) throws IOException {
		Path f = cardDir(uuid).resolve("info.json");
		if (info == null) {
			info = Files.exists(f) ? map(new JsonIn(Files.readString(f)).parse()) : new LinkedHashMap<>();
		}
		info.remove("holder_id");
		info.putAll(base(map(table("cards").get(uuid))));
		Files.createDirectories(f.getParent());
		Files.writeString(f, json(info));
		save();
	}

	private void save() throws IOException {
		Path tmp = dbFile.resolveSibling("db.json.tmp");
		Files.writeString(tmp, json(db));
		Files.move(tmp, dbFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	// ------------------------------------------------------------------ JSON

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				quote(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append(sep.equals("{") ? "{}" : "}");
		} else if (o instanceof List) {
			String sep = "[";
			for (Object v : (List<?>) o) {
				b.append(sep);
				write(b, v);
				sep = ",";
			}
			b.append(sep.equals("[") ? "[]" : "]");
		} else if (o instanceof String) {
			quote(b, (String) o);
		} else {
			b.append(o); // number, boolean, null
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		b.append('"');
	}

	/** A small JSON reader: objects as LinkedHashMap, arrays as ArrayList, integers as Long. */
	private static final class JsonIn {
		private final String s;
		private int i;

		JsonIn(String s) {
			this.s = s;
		}

		Object parse() {
			Object v = value();
			ws();
			if (i != s.length()) {
				throw new IllegalArgumentException("trailing text at " + i);
			}
			return v;
		}

		private Object value() {
			ws();
			if (eat('{')) {
				Map<String, Object> m = new LinkedHashMap<>();
				if (!eat('}')) {
					do {
						ws();
						String k = string();
						expect(':');
						m.put(k, value());
					} while (eat(','));
					expect('}');
				}
				return m;
			} else if (eat('[')) {
				List<Object> l = new ArrayList<>();
				if (!eat(']')) {
					do {
						l.add(value());
					} while (eat(','));
					expect(']');
				}
				return l;
			} else if (i < s.length() && s.charAt(i) == '"') {
				return string();
			}
			for (Object lit : new Object[] { true, false, null }) {
				if (s.startsWith(String.valueOf(lit), i)) {
					i += String.valueOf(lit).length();
					return lit;
				}
			}
			int st = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String num = s.substring(st, i);
			if (num.isEmpty()) {
				throw new IllegalArgumentException("unexpected text at " + st);
			}
			return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : Double.valueOf(num);
		}

		private String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(e); // " \ /
					}
				} else {
					b.append(c);
				}
			}
			return b.toString();
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private boolean eat(char c) {
			ws();
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!eat(c)) {
				throw new IllegalArgumentException("'" + c + "' expected at " + i);
			}
		}
	}
}
