/*
 * Stands in for the app's backend (the /qk/... API named in server/APIConfig): one small HTTP
 * server on 127.0.0.1 with in-memory state, started from seed.json beside this file. It also
 * serves the placeholder images in img/ and the photos uploaded with CheckIn.
 * Plain Java 17: com.sun.net.httpserver plus org.json (from the android-all jar).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

	/** resultCode values. The app treats every code but OK as a failure. */
	public static final int OK = 100, REFUSED = 200, NOT_SIGNED_IN = 201, NOT_FOUND = 202, ALREADY = 203;

	private static final long DAY = 24L * 3600 * 1000;
	private static final String AVATAR = "avatar.png", VENUE_ICON = "venue.png";
	private static final Pattern PIC_PATH = Pattern.compile("/pic/(\\d+)_(middle|big)\\.\\w+");
	private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_.-]+");

	/** Newest app version that CheckVersion offers (compared as a String, like the app does). */
	public volatile String versionName;
	public volatile String updateContent;
	/** Chance that DailyCut wins: 1 always wins, 0 always loses. */
	public volatile double cutWinRate = 0.5;
	/** Venues farther than this many metres are left out of SearchPoi and GetPoiList. */
	public volatile double nearbyRadius = 10000;

	private final HttpServer http;
	private final ExecutorService pool;
	private final File dir;
	private final String base;
	private final Random random = new Random();
	private volatile boolean verbose;

	private final Map<Integer, User> users = new LinkedHashMap<>();
	private final Map<String, Venue> venues = new LinkedHashMap<>();
	private final List<Feed> feeds = new ArrayList<>();
	private final Map<Integer, Special> specials = new LinkedHashMap<>();
	private final List<Stamp> stamps = new ArrayList<>();
	private final List<JSONObject> systemMsgs = new ArrayList<>();
	private final Map<String, Cut> cuts = new HashMap<>();
	private final List<String> feedback = new ArrayList<>();
	private final Map<Integer, byte[]> pics = new HashMap<>();
	private int nextUserId = 1, nextFeedId = 1, nextCommentId = 1;

	private static class User {
		int id;
		String site, thirdPartId, name, icon, token, tokenSecret, pushId, lastCheckIn = "";
		long lastLogin;
		final Set<Integer> friends = new LinkedHashSet<>();
		final Set<Integer> requestsFrom = new LinkedHashSet<>();
		final Map<Integer, Long> visitors = new LinkedHashMap<>();
		final Map<Integer, Long> specials = new LinkedHashMap<>();
		final Map<Integer, Long> stamps = new LinkedHashMap<>();
	}

	private static class Venue {
		String id, name, address, icon;
		double lat, lng;
		int mayor;
		final Map<Integer, Integer> counts = new HashMap<>();
		final Map<Integer, Long> visitors = new LinkedHashMap<>();
	}

	private static class Feed {
		int id, uid, clientType;
		Venue venue;
		String content, ext = "";
		boolean hasPic;
		long time;
		final List<Comment> comments = new ArrayList<>();
		final Set<Integer> praisers = new HashSet<>();
	}

	private static class Comment {
		int id, uid;
		Feed feed;
		String content;
		long time;
		boolean unread;
	}

	private static class Special {
		int id;
		Venue venue;
		String title, description, provider, image, icon;
		long start, end;
	}

	private static class Stamp {
		int id, count;
		String title, desc, image, rule;
	}

	private static class Cut {
		int state;
		Special special;
	}

	private static class Req {
		final Map<String, String> p = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		final Map<String, String> fileNames = new HashMap<>();

		String str(String key) {
			String v = p.get(key);
			return v == null ? "" : v;
		}

		int num(String key) {
			return (int) dbl(key);
		}

		double dbl(String key) {
			try {
				return Double.parseDouble(str(key).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	private static class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Refusal(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private BackendServer(int port) throws IOException {
		dir = findDir();
		try {
			loadSeed(new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()),
					StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			throw new IOException("bad seed.json", e);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on the port (0 = a free one). */
	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String url() {
		return base;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Feedback texts received so far, as "uid: text". */
	public synchronized List<String> feedback() {
		return new ArrayList<>(feedback);
	}

	/** The push id RegisterDevice stored for a user, or null. */
	public synchronized String pushId(int uid) {
		User u = users.get(uid);
		return u == null ? null : u.pushId;
	}

	public static void main(String[] args) {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.verbose = true;
		System.out.println("Lianke backend stand-in at " + server.url());
	}

	// ---- seed ----

	private static File findDir() {
		String prop = System.getProperty("lianke.backend.dir");
		if (prop != null) {
			return new File(prop);
		}
		File here = new File("stubs/backend");
		if (new File(here, "seed.json").isFile()) {
			return here;
		}
		try {
			File p = new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (; p != null; p = p.getParentFile()) {
				File d = new File(p, "stubs/backend");
				if (new File(d, "seed.json").isFile()) {
					return d;
				}
			}
		} catch (Exception e) {
			// fall through
		}
		throw new IllegalStateException("stubs/backend/seed.json not found; set -Dlianke.backend.dir");
	}

	private void loadSeed(JSONObject seed) {
		versionName = seed.optJSONObject("version").optString("versionName");
		updateContent = seed.optJSONObject("version").optString("updateContent");
		long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		for (JSONObject j : list(seed, "venues")) {
			Venue v = new Venue();
			v.id = j.optString("venueId");
			v.name = j.optString("name");
			v.address = j.optString("address");
			v.icon = j.optString("icon");
			v.lat = j.optDouble("lat");
			v.lng = j.optDouble("lng");
			venues.put(v.id, v);
		}
		for (JSONObject j : list(seed, "specials")) {
			Special s = new Special();
			s.id = j.optInt("id");
			s.venue = venues.get(j.optString("venueId"));
			s.title = j.optString("title");
			s.description = j.optString("description");
			s.provider = j.optString("provider");
			s.image = j.optString("image");
			s.icon = j.optString("icon");
			s.start = midnight + j.optInt("startDays") * DAY;
			s.end = midnight + (j.optInt("endDays") + 1) * DAY - 1;
			specials.put(s.id, s);
		}
		for (JSONObject j : list(seed, "stamps")) {
			Stamp s = new Stamp();
			s.id = j.optInt("id");
			s.title = j.optString("title");
			s.desc = j.optString("desc");
			s.image = j.optString("image");
			s.rule = j.optString("rule");
			s.count = j.optInt("count");
			stamps.add(s);
		}
		for (JSONObject j : list(seed, "systemMessages")) {
			systemMsgs.add(0, obj("owner", j.optString("owner"), "content", j.optString("content"),
					"createDate", now() - j.optInt("daysAgo") * DAY));
		}
	}

	private static List<JSONObject> list(JSONObject o, String key) {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = o.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) {
			l.add(a.optJSONObject(i));
		}
		return l;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/qk/") && "POST".equals(ex.getRequestMethod())) {
				Req r = parse(ex);
				JSONObject res;
				try {
					JSONObject data;
					synchronized (this) {
						data = call(path, r);
					}
					res = data == null ? null : obj("resultCode", OK, "data", data);
				} catch (Refusal e) {
					res = obj("resultCode", e.code, "message", e.getMessage());
				}
				if (verbose) {
					System.out.println(path + " " + r.p + " -> " + res);
				}
				if (res == null) {
					send(ex, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "application/json; charset=UTF-8", res.toString().getBytes(StandardCharsets.UTF_8));
				}
			} else {
				serveFile(ex, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				// the client went away
			}
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex, String path) throws IOException {
		byte[] body = null;
		String type = "image/png";
		Matcher m = PIC_PATH.matcher(path);
		if (m.matches()) {
			synchronized (this) {
				body = pics.get(Integer.parseInt(m.group(1)));
			}
			if (body != null && !(body.length > 3 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G')) {
				type = "image/jpeg";
			}
		} else if (path.startsWith("/img/") && FILE_NAME.matcher(path.substring(5)).matches()) {
			File f = new File(dir, "img/" + path.substring(5));
			body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		} else if (path.matches("/apk/Lianke[\\w.-]*\\.apk")) {
			type = "application/vnd.android.package-archive";
			body = ("placeholder for " + path).getBytes(StandardCharsets.UTF_8);
		}
		if (body == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, type, body);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	/** Reads a url-encoded form, or a multipart form (text parts and file parts). */
	private static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
			String sep = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
			// ISO-8859-1 maps bytes to chars one to one, so indexes work on the raw bytes.
			String all = new String(body, StandardCharsets.ISO_8859_1);
			int at = all.indexOf(sep);
			while (at >= 0 && !all.startsWith("--", at + sep.length())) {
				int start = all.indexOf("\r\n", at) + 2;
				int end = all.indexOf("\r\n" + sep, start);
				int split = all.indexOf("\r\n\r\n", start);
				if (end < 0 || split < 0 || split > end) {
					break;
				}
				String head = all.substring(start, split);
				byte[] value = all.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1);
				String name = attr(head, "name"), fileName = attr(head, "filename");
				if (fileName != null) {
					r.files.put(name, value);
					r.fileNames.put(name, fileName);
				} else if (name != null) {
					r.p.put(name, new String(value, StandardCharsets.UTF_8));
				}
				at = end + 2;
			}
		} else {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					r.p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return r;
	}

	private static String attr(String head, String key) {
		Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	// ---- the calls ----

	private JSONObject call(String path, Req r) {
		long now = now();
		int uid = r.num("uid");
		switch (path) {
		case "/qk/user/login": {
			String site = r.str("site"), third = r.str("thirdPartId");
			if (third.isEmpty()) {
				throw new Refusal(REFUSED, "thirdPartId is required");
			}
			User u = null;
			for (User x : users.values()) {
				if (x.site.equals(site) && x.thirdPartId.equals(third)) {
					u = x;
				}
			}
			if (u == null) {
				u = new User();
				u.id = nextUserId++;
				u.site = site;
				u.thirdPartId = third;
				users.put(u.id, u);
			}
			if (!r.str("userName").isEmpty()) {
				u.name = r.str("userName");
			} else if (u.name == null) {
				u.name = "User" + u.id;
			}
			if (!r.str("iconUrl").isEmpty()) {
				u.icon = r.str("iconUrl");
			}
			u.token = r.str("token");
			u.tokenSecret = r.str("tokenSecret");
			u.lastLogin = now;
			return obj("uid", u.id, "userName", u.name, "iconUrl", img(u.icon, AVATAR));
		}
		case "/qk/user/autoLogin": {
			User me = me(r);
			me.lastLogin = now;
			return obj("newCmtCount", newCmtCount(me));
		}
		case "/qk/user/getNewCmtCount":
			return obj("newCmtCount", newCmtCount(me(r)));
		case "/qk/user/registerDevice": {
			User me = me(r);
			if (r.str("pushId").isEmpty()) {
				throw new Refusal(REFUSED, "pushId is required");
			}
			me.pushId = r.str("pushId");
			return obj();
		}
		case "/qk/user/sendFeedBack": {
			if (r.str("content").trim().isEmpty()) {
				throw new Refusal(REFUSED, "empty feedback");
			}
			feedback.add(uid + ": " + r.str("content"));
			return obj();
		}
		case "/qk/user/getUserDetail": {
			User target = target(r);
			if (users.containsKey(uid) && uid != target.id) {
				target.visitors.remove(uid);
				target.visitors.put(uid, now);
			}
			return obj("user", userJson(target, uid), "friendStatus", friendStat(uid, target.id));
		}
		case "/qk/user/getFriends":
			return page(newestFirst(target(r).friends), r, "user", id -> userJson(users.get(id), uid));
		case "/qk/user/getRequestFriends":
			return page(newestFirst(me(r).requestsFrom), r, "user", id -> userJson(users.get(id), uid));
		case "/qk/user/getVisitUser":
			return page(newestFirst(target(r).visitors.keySet()), r, "user", id -> userJson(users.get(id), uid));
		case "/qk/user/searchUser": {
			String key = r.str("userName").trim().toLowerCase();
			List<User> found = new ArrayList<>();
			for (User u : users.values()) {
				if (u.id != uid && u.name.toLowerCase().contains(key)) {
					found.add(u);
				}
			}
			return page(found, r, "user", u -> userJson(u, uid));
		}
		case "/qk/user/addFriend": {
			User me = me(r), other = user(r.num("userId"));
			if (me == other) {
				throw new Refusal(REFUSED, "cannot add yourself");
			}
			if (me.friends.contains(other.id) || other.requestsFrom.contains(me.id)) {
				throw new Refusal(ALREADY, "already friends or already requested");
			}
			if (me.requestsFrom.contains(other.id)) {
				makeFriends(me, other);
			} else {
				other.requestsFrom.add(me.id);
			}
			return obj("friendStatus", friendStat(me.id, other.id));
		}
		case "/qk/user/acceptFriend": {
			User me = me(r), other = user(r.num("userId"));
			if (!me.requestsFrom.contains(other.id)) {
				throw new Refusal(REFUSED, "no pending request from this user");
			}
			makeFriends(me, other);
			return obj("friendStatus", 1);
		}
		case "/qk/user/denyFriend": {
			User me = me(r), other = user(r.num("userId"));
			if (!me.requestsFrom.remove(other.id)) {
				throw new Refusal(REFUSED, "no pending request from this user");
			}
			return obj("friendStatus", 0);
		}
		case "/qk/user/removeFriend": {
			User me = me(r), other = user(r.num("userId"));
			if (!me.friends.remove(other.id)) {
				throw new Refusal(REFUSED, "not friends");
			}
			other.friends.remove(me.id);
			return obj("friendStatus", 0);
		}
		case "/qk/msg/getSystemMsg":
			return page(systemMsgs, r, "msgs", m -> m);
		case "/qk/feed/getFeedList": {
			User me = me(r);
			int lastId = r.num("lastId"), size = r.num("pageSize") > 0 ? r.num("pageSize") : 20;
			List<Feed> list = feeds(f -> (lastId <= 0 || f.id < lastId) && (f.uid == me.id || me.friends.contains(f.uid)));
			return obj("hasNext", list.size() > size, "feeds", array(list.subList(0, Math.min(size, list.size())), this::feedJson));
		}
		case "/qk/feed/getFeedDetail": {
			Feed f = feed(r.num("feedId"));
			return obj("feed", feedJson(f), "hasPraise", f.praisers.contains(uid),
					"comment", page(f.comments, r, "commentList", this::commentJson));
		}
		case "/qk/feed/getCommentList":
			return page(feed(r.num("feedId")).comments, r, "comments", this::commentJson);
		case "/qk/feed/getPOIFeedList": {
			Venue v = venue(r.str("venueId"));
			return page(feeds(f -> f.venue == v), r, "feeds", this::feedJson);
		}
		case "/qk/feed/getUserFeedList": {
			User u = target(r);
			return page(feeds(f -> f.uid == u.id), r, "feeds", this::feedJson);
		}
		case "/qk/user/getUserPicList": {
			User u = target(r);
			return page(feeds(f -> f.uid == u.id && f.hasPic), r, "feeds", this::feedJson);
		}
		case "/qk/venue/getVenuePics": {
			Venue v = venue(r.str("venueId"));
			return page(feeds(f -> f.venue == v && f.hasPic), r, "feeds", this::feedJson);
		}
		case "/qk/feed/sendComment": {
			User me = me(r);
			Feed f = feed(r.num("feedId"));
			if (r.str("content").trim().isEmpty()) {
				throw new Refusal(REFUSED, "empty comment");
			}
			Comment c = new Comment();
			c.id = nextCommentId++;
			c.uid = me.id;
			c.feed = f;
			c.content = r.str("content");
			c.time = now;
			c.unread = f.uid != me.id;
			f.comments.add(c);
			return obj("cmtId", c.id);
		}
		case "/qk/feed/getUserComment": {
			User me = me(r);
			List<Comment> list = new ArrayList<>();
			for (Feed f : feeds) {
				if (f.uid == me.id) {
					for (Comment c : f.comments) {
						if (c.uid != me.id) {
							list.add(c);
						}
					}
				}
			}
			list.sort(Comparator.comparingInt((Comment c) -> c.id).reversed());
			JSONObject data = page(list, r, "comments", this::commentJson);
			for (Comment c : list) {
				c.unread = false;
			}
			return data;
		}
		case "/qk/feed/sendPraise": {
			User me = me(r);
			Feed f = feed(r.num("feedId"));
			if (!f.praisers.add(me.id)) {
				throw new Refusal(ALREADY, "already praised");
			}
			return obj("praiseCount", f.praisers.size());
		}
		case "/qk/venue/getVenueList":
		case "/qk/venue/searchVenue": {
			double lat = r.dbl("lat"), lng = r.dbl("lng");
			String key = r.str("keyWord").trim().toLowerCase();
			List<Venue> list = new ArrayList<>();
			for (Venue v : venues.values()) {
				if (distance(v, lat, lng) <= nearbyRadius
						&& (v.name.toLowerCase().contains(key) || v.address.toLowerCase().contains(key))) {
					list.add(v);
				}
			}
			double la = lat, ln = lng;
			list.sort(Comparator.comparingDouble(v -> distance(v, la, ln)));
			int limit = r.num("limit") > 0 ? r.num("limit") : 50;
			return obj("pois", array(list.subList(0, Math.min(limit, list.size())), v -> poiJson(v, la, ln)));
		}
		case "/qk/venue/getVenueDetail": {
			Venue v = venue(r.str("venueId"));
			List<Special> vs = specialsOf(v);
			List<Feed> vf = feeds(f -> f.venue == v);
			User mayor = users.get(v.mayor);
			JSONObject poi = obj("venueId", v.id, "venueName", v.name, "venueIcon", img(v.icon, VENUE_ICON),
					"specialCount", vs.size(), "specialId", vs.isEmpty() ? 0 : vs.get(0).id,
					"location", obj("lat", v.lat, "lng", v.lng, "address", v.address));
			return obj("poi", poi,
					"mayorship", mayor == null ? null : obj("uid", mayor.id, "userName", mayor.name, "iconUrl", img(mayor.icon, AVATAR)),
					"visitCount", v.visitors.size(), "picCount", feeds(f -> f.venue == v && f.hasPic).size(),
					"checkInCount", vf.size(), "feeds", array(vf.subList(0, Math.min(5, vf.size())), this::feedJson));
		}
		case "/qk/venue/checkIn":
			return checkIn(me(r), r, now);
		case "/qk/venue/getVenueVisitUser": {
			Venue v = venue(r.str("venueId"));
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			return page(newestFirst(v.visitors.keySet()), r, "users", id -> put(userJson(users.get(id), uid),
					"lastCheckIn", fmt.format(new Date(v.visitors.get(id)))));
		}
		case "/qk/venue/getUserMayorship": {
			User u = target(r);
			List<Venue> list = new ArrayList<>();
			for (Venue v : venues.values()) {
				if (v.mayor == u.id) {
					list.add(v);
				}
			}
			return page(list, r, "mayorships", v -> obj("venueId", v.id, "poiName", v.name,
					"poiIcon", img(v.icon, VENUE_ICON), "address", v.address));
		}
		case "/qk/venue/getMayorshipRank": {
			List<User> list = new ArrayList<>();
			for (User u : users.values()) {
				if (mayorships(u) > 0) {
					list.add(u);
				}
			}
			list.sort(Comparator.comparingInt((User u) -> -mayorships(u)));
			int limit = r.num("limit") > 0 ? r.num("limit") : 20;
			return obj("ranks", array(list.subList(0, Math.min(limit, list.size())), u -> put(userJson(u, uid),
					"mayorshipCount", mayorships(u))));
		}
		case "/qk/user/getUserSpecialList": {
			User me = me(r);
			return page(newestFirst(me.specials.keySet()), r, "specials", id -> specialJson(specials.get(id), uid));
		}
		case "/qk/venue/getPOISpecialList":
			return page(specialsOf(venue(r.str("venueId"))), r, "specials", s -> specialJson(s, uid));
		case "/qk/venue/getSpecialDetail": {
			Special s = specials.get(r.num("specialId"));
			if (s == null) {
				throw new Refusal(NOT_FOUND, "no such special");
			}
			return obj("special", specialJson(s, uid));
		}
		case "/qk/version/checkVersion":
			// The latest version; the app compares it with its own.
			return obj("version", obj("versionName", versionName, "updateContent", updateContent,
					"url", base + "/apk/Lianke" + versionName + ".apk"));
		case "/qk/stamp/getAllStamp":
		case "/qk/stamp/getUserStampList": {
			User u = users.get(uid);
			boolean mine = path.endsWith("getUserStampList");
			if (mine && u == null) {
				throw new Refusal(NOT_SIGNED_IN, "not signed in");
			}
			List<Stamp> list = new ArrayList<>();
			for (Stamp s : stamps) {
				if (!mine || u.stamps.containsKey(s.id)) {
					list.add(s);
				}
			}
			return obj("stamps", array(list, s -> {
				Long got = u == null ? null : u.stamps.get(s.id);
				return obj("id", s.id, "title", s.title, "desc", s.desc, "picUrl", img(s.image, AVATAR),
						"hasObtain", got != null, "obtainTime", got == null ? 0L : got);
			}));
		}
		case "/qk/dailyCut/getDailyCutResult": {
			User me = me(r);
			Cut c = cuts.get(me.id + "/" + LocalDate.now());
			return obj("dailyCut", c == null ? obj("state", 2) : cutJson(c, uid),
					"specials", array(todaysSpecials(), s -> specialJson(s, uid)));
		}
		case "/qk/dailyCut/dailyCut": {
			User me = me(r);
			String key = me.id + "/" + LocalDate.now();
			Cut c = cuts.get(key);
			if (c == null) {
				c = new Cut();
				List<Special> today = todaysSpecials();
				if (!today.isEmpty() && random.nextDouble() < cutWinRate) {
					c.state = 1;
					c.special = today.get(random.nextInt(today.size()));
					me.specials.putIfAbsent(c.special.id, now);
				}
				cuts.put(key, c);
			}
			return obj("dailyCut", cutJson(c, uid));
		}
		default:
			return null;
		}
	}

	private JSONObject checkIn(User me, Req r, long now) {
		byte[] photo = r.files.get("imageFile");
		if (r.num("withPic") == 1 && (photo == null || photo.length == 0)) {
			throw new Refusal(REFUSED, "withPic is 1 but no imageFile part came");
		}
		Venue v = venues.get(r.str("venueId"));
		if (v == null) {
			throw new Refusal(NOT_FOUND, "unknown venue");
		}
		Feed f = new Feed();
		f.id = nextFeedId++;
		f.uid = me.id;
		f.venue = v;
		f.content = r.str("content");
		f.clientType = r.num("clientType");
		f.time = now;
		if (r.num("withPic") == 1) {
			String name = r.fileNames.get("imageFile");
			f.hasPic = true;
			f.ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "jpg";
			pics.put(f.id, photo);
		}
		feeds.add(f);
		me.lastCheckIn = v.name;
		v.counts.merge(me.id, 1, Integer::sum);
		v.visitors.remove(me.id);
		v.visitors.put(me.id, now);
		// Most check-ins here makes the mayor; a tie keeps the current one.
		if (v.mayor == 0 || v.counts.get(me.id) > v.counts.getOrDefault(v.mayor, 0)) {
			v.mayor = me.id;
		}
		for (Special s : specialsOf(v)) {
			if (s.start <= now && now <= s.end) {
				me.specials.putIfAbsent(s.id, now);
			}
		}
		List<Feed> mine = feeds(x -> x.uid == me.id);
		Set<Venue> places = new HashSet<>();
		int withPics = 0;
		for (Feed x : mine) {
			places.add(x.venue);
			withPics += x.hasPic ? 1 : 0;
		}
		for (Stamp s : stamps) {
			int have = switch (s.rule) {
			case "checkIns" -> mine.size();
			case "venues" -> places.size();
			case "pics" -> withPics;
			case "mayorships" -> mayorships(me);
			default -> 0;
			};
			if (have >= s.count) {
				me.stamps.putIfAbsent(s.id, now);
			}
		}
		return obj("feedId", f.id);
	}

	// ---- lookups and rules ----

	/** Wall time in ms. Instant, not System.currentTimeMillis, which Robolectric fakes in tests. */
	private static long now() {
		return Instant.now().toEpochMilli();
	}

	private User me(Req r) {
		User u = users.get(r.num("uid"));
		if (u == null) {
			throw new Refusal(NOT_SIGNED_IN, "not signed in");
		}
		return u;
	}

	private User user(int id) {
		User u = users.get(id);
		if (u == null) {
			throw new Refusal(NOT_FOUND, "no such user");
		}
		return u;
	}

	/** The user named by userId; 0 or missing means the caller. */
	private User target(Req r) {
		return user(r.num("userId") != 0 ? r.num("userId") : r.num("uid"));
	}

	private Feed feed(int id) {
		for (Feed f : feeds) {
			if (f.id == id) {
				return f;
			}
		}
		throw new Refusal(NOT_FOUND, "no such feed");
	}

	private Venue venue(String id) {
		Venue v = venues.get(id);
		if (v == null) {
			throw new Refusal(NOT_FOUND, "no such venue");
		}
		return v;
	}

	/** Feeds that match, newest first. */
	private List<Feed> feeds(Predicate<Feed> match) {
		List<Feed> list = new ArrayList<>();
		for (int i = feeds.size() - 1; i >= 0; i--) {
			if (match.test(feeds.get(i))) {
				list.add(feeds.get(i));
			}
		}
		return list;
	}

	private List<Special> specialsOf(Venue v) {
		List<Special> list = new ArrayList<>();
		for (Special s : specials.values()) {
			if (s.venue == v) {
				list.add(s);
			}
		}
		return list;
	}

	/** The day's prize pool: the specials running now, in an order fixed for the day, at most 9. */
	private List<Special> todaysSpecials() {
		long now = now();
		List<Special> list = new ArrayList<>();
		for (Special s : specials.values()) {
			if (s.start <= now && now <= s.end) {
				list.add(s);
			}
		}
		Collections.shuffle(list, new Random(LocalDate.now().toEpochDay()));
		return new ArrayList<>(list.subList(0, Math.min(9, list.size())));
	}

	/** 2 obtained, 3 not started, 4 expired, else 1 (running, check in to get it). */
	private int state(Special s, int uid) {
		long now = now();
		User u = users.get(uid);
		if (u != null && u.specials.containsKey(s.id)) {
			return 2;
		}
		return now < s.start ? 3 : now > s.end ? 4 : 1;
	}

	/** From me's side: 0 none, 1 friends, 2 me asked other, 3 other asked me. */
	private int friendStat(int me, int other) {
		User a = users.get(me), b = users.get(other);
		if (a == null || b == null || a == b) {
			return 0;
		}
		return a.friends.contains(other) ? 1 : b.requestsFrom.contains(me) ? 2 : a.requestsFrom.contains(other) ? 3 : 0;
	}

	private static void makeFriends(User a, User b) {
		a.requestsFrom.remove(b.id);
		b.requestsFrom.remove(a.id);
		a.friends.add(b.id);
		b.friends.add(a.id);
	}

	private int newCmtCount(User u) {
		int n = 0;
		for (Feed f : feeds) {
			for (Comment c : f.comments) {
				n += f.uid == u.id && c.unread ? 1 : 0;
			}
		}
		return n;
	}

	private int mayorships(User u) {
		int n = 0;
		for (Venue v : venues.values()) {
			n += v.mayor == u.id ? 1 : 0;
		}
		return n;
	}

	private static double distance(Venue v, double lat, double lng) {
		double p1 = Math.toRadians(lat), p2 = Math.toRadians(v.lat);
		double dp = p2 - p1, dl = Math.toRadians(v.lng - lng);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	// ---- JSON ----

	/** An image URL: a full URL as is, a file name under /img/, or the placeholder when empty. */
	private String img(String s, String placeholder) {
		if (s == null || s.isEmpty()) {
			s = placeholder;
		}
		return s.startsWith("http://") || s.startsWith("https://") ? s : base + "/img/" + s;
	}

	private JSONObject userJson(User u, int viewer) {
		return obj("uid", u.id, "userName", u.name, "iconUrl", img(u.icon, AVATAR), "lastCheckIn", u.lastCheckIn,
				"friendStat", friendStat(viewer, u.id));
	}

	private JSONObject feedJson(Feed f) {
		User u = users.get(f.uid);
		Venue v = f.venue;
		return obj("feedId", f.id, "uid", u.id, "userName", u.name, "iconUrl", img(u.icon, AVATAR),
				"venueId", v.id, "venueName", v.name, "poiIcon", img(v.icon, VENUE_ICON), "address", v.address,
				"lat", v.lat, "lng", v.lng, "content", f.content,
				"picUrl", f.hasPic ? base + "/pic/" + f.id + "_" : "", "picExtName", f.ext,
				"commentCount", f.comments.size(), "praiseCount", f.praisers.size(),
				"createTime", f.time, "clientType", f.clientType);
	}

	private JSONObject commentJson(Comment c) {
		User u = users.get(c.uid);
		return obj("cmtId", c.id, "uid", u.id, "userName", u.name, "iconUrl", img(u.icon, AVATAR),
				"content", c.content, "createTime", c.time, "isNew", c.unread, "feed", feedJson(c.feed));
	}

	private JSONObject poiJson(Venue v, double lat, double lng) {
		return obj("venueId", v.id, "venueName", v.name, "venueIcon", img(v.icon, VENUE_ICON), "address", v.address,
				"lat", v.lat, "lng", v.lng, "distance", Math.round(distance(v, lat, lng)),
				"checkInCount", feeds(f -> f.venue == v).size(), "specialCount", specialsOf(v).size());
	}

	private JSONObject specialJson(Special s, int uid) {
		Venue v = s.venue;
		return obj("id", s.id, "title", s.title, "description", s.description, "provider", s.provider,
				"icon", img(s.icon, VENUE_ICON), "pic", img(s.image, VENUE_ICON), "state", state(s, uid),
				"startTime", s.start, "endTime", s.end, "venueId", v.id, "venueName", v.name,
				"venueIcon", img(v.icon, VENUE_ICON), "address", v.address, "lat", v.lat, "lng", v.lng);
	}

	private JSONObject cutJson(Cut c, int uid) {
		return obj("state", c.state, "special", c.special == null ? null : specialJson(c.special, uid));
	}

	/** Pairs of key and value; a null value leaves the key out. */
	private static JSONObject obj(Object... kv) {
		return put(new JSONObject(), kv);
	}

	private static JSONObject put(JSONObject o, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	private static <T> JSONArray array(Collection<T> items, Function<T, JSONObject> fn) {
		JSONArray a = new JSONArray();
		for (T t : items) {
			a.put(fn.apply(t));
		}
		return a;
	}

	private static <T> List<T> newestFirst(Collection<T> items) {
		List<T> list = new ArrayList<>(items);
		Collections.reverse(list);
		return list;
	}

	/** One page (page from 1, pageSize default 20) under key, with hasNext. */
	private static <T> JSONObject page(List<T> all, Req r, String key, Function<T, JSONObject> fn) {
		int size = r.num("pageSize") > 0 ? r.num("pageSize") : 20;
		int from = (int) Math.min(all.size(), (Math.max(1, r.num("page")) - 1L) * size);
		int to = Math.min(all.size(), from + size);
		return obj("hasNext", to < all.size(), key, array(all.subList(from, to), fn));
	}
}
