// Stands in for the app's own web service and sites, which can't be had here: service.php on the
// service hosts, the mobile and location-box pages, the tour-guide site's static pages, the
// feedback and track-upload endpoints, the panorama configs and the images the data names. One
// small HTTP (127.0.0.1:80) and HTTPS (127.0.0.1:443) server; the host names reach it through
// stubs/hosts. Its state lives in memory, seeded from stubs/server/seed.json at each start.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import twitter4j.JSONArray;
import twitter4j.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
	static final String AUTH = md5("AUTHENTICATE");
	private static final Set<String> SERVICE_HOSTS = Set.of("www.service-host.example", "www.appservice.example",
			"www.eventservice.example", "www.portal.example", "www.offers-api.example", "www.cyberticker.com");
	private static final Set<String> SESSION_CMDS = Set.of("updateSessionStatus", "getUserMessages", "getUserFriendlist",
			"deleteItem", "sendfriendrequest", "prepareSessionTransfer");
	private static final Map<String, Color> FACES = Map.of("front", Color.RED, "back", Color.BLUE, "left", Color.GREEN,
			"right", Color.YELLOW, "up", Color.CYAN, "down", Color.GRAY);
	private static final Object LOCK = new Object();

	private static HttpServer http, https;
	private static ExecutorService pool;
	private static ObjectName bean;
	private static Path dir;
	private static JSONObject majorEvent, panoramas, offers;
	private static List<JSONObject> locations, events, tours, galleries, locationMessages, users, userMessages;
	private static final Map<String, Integer> sessions = new HashMap<>();
	private static final Map<String, String> transkeys = new HashMap<>();
	private static final Map<String, byte[]> photos = new HashMap<>();
	private static final Set<String> images = new HashSet<>();
	private static final List<String> uploads = new ArrayList<>(), feedback = new ArrayList<>();

	private StubServer() {
	}

	/** Loads the seed and listens on 127.0.0.1:80 and :443; does nothing when already running. */
	public static synchronized void start() {
		if (http != null)
			return;
		try {
			System.setProperty("java.awt.headless", "true");
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			bean = new ObjectName("stubserver:type=StubServer");
			// a copy of this class from another class loader (another Robolectric sandbox) may hold the ports
			if (mbs.isRegistered(bean))
				mbs.invoke(bean, "run", null, null);
			// State is rebuilt from the seed file on every start, and load clears sessions,
			// transfer keys, photos, uploads and feedback. Anything added while the server runs,
			// such as new locations, messages, friend requests or ratings, is gone after a stop
			// and the next start.
			load();
			pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			});
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https = s;
			for (HttpServer server : new HttpServer[] { http, https }) {
				server.createContext("/", StubServer::handle);
				server.setExecutor(pool);
				server.start();
			}
			mbs.registerMBean(new StandardMBean((Runnable) StubServer::stop, Runnable.class), bean);
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("stub server did not start: " + e, e);
		}
	}

	/** Stops listening and frees the ports. */
	public static synchronized void stop() {
		if (http == null && https == null)
			return;
		for (HttpServer server : new HttpServer[] { http, https })
			if (server != null)
				server.stop(0);
		http = https = null;
		pool.shutdownNow();
		try {
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(bean);
		} catch (Exception e) {
			// not registered: start failed before
		}
	}

	/** The track uploads stored, oldest first, each as JSON text {id, title, user, points, track, time}. */
	public static List<String> uploads() {
		synchronized (LOCK) {
			return new ArrayList<>(uploads);
		}
	}

	/** The feedback messages stored, oldest first, each as JSON text {from, id, message, time}. */
	public static List<String> feedback() {
		synchronized (LOCK) {
			return new ArrayList<>(feedback);
		}
	}

	/** The texts of the statuses posted to the Twitter stand-in, oldest first. */
	public static List<String> statuses() {
		return TwitterApi.statuses();
	}

	private static void load() throws IOException {
		dir = Paths.get(System.getProperty("stubserver.dir", "stubs/server"));
		JSONObject seed = new JSONObject(Files.readString(dir.resolve("seed.json")));
		synchronized (LOCK) {
			majorEvent = seed.getJSONObject("majorEvent");
			panoramas = seed.getJSONObject("panoramas");
			offers = seed.getJSONObject("offers");
			locations = list(seed, "locations");
			events = list(seed, "events");
			tours = list(seed, "tours");
			galleries = list(seed, "galleries");
			locationMessages = list(seed, "locationMessages");
			users = list(seed, "users");
			userMessages = list(seed, "userMessages");
			// events keep day offsets in the seed, so the coming twelve months always have some
			LocalDate today = LocalDate.now();
			for (JSONObject e : events) {
				LocalDate start = today.plusDays(e.getInt("day"));
				e.put("startDate", start.toString()).put("endDate", start.plusDays(e.optInt("days", 1) - 1).toString());
				e.remove("day");
				e.remove("days");
				JSONObject l = location(e.optInt("location"));
				if (l != null)
					e.put("locationTitle", l.getString("title"));
			}
			sessions.clear();
			transkeys.clear();
			photos.clear();
			uploads.clear();
			feedback.clear();
			images.clear();
			collectImages(seed);
		}
		TwitterApi.reset(seed.getJSONObject("twitter"));
	}

	private static List<JSONObject> list(JSONObject o, String key) {
		JSONArray a = o.getJSONArray(key);
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	/** Every image URL in the data becomes a served placeholder ("host/path"). */
	private static void collectImages(Object o) {
		// Every string in the seed that is an http or https URL ending in .png gets a generated
		// image from this server rather than a stored picture. Only host and path are kept, so the
		// http and https forms of a URL get the same image.
		if (o instanceof JSONObject)
			for (String k : ((JSONObject) o).keySet())
				collectImages(((JSONObject) o).get(k));
		else if (o instanceof JSONArray)
			for (int i = 0; i < ((JSONArray) o).length(); i++)
				collectImages(((JSONArray) o).get(i));
		else if (o instanceof String && ((String) o).matches("https?://.+\\.png"))
			images.add(((String) o).replaceFirst("^https?://", ""));
	}

	private static SSLContext sslContext() throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stubserver.keystore", "target/stub-keystore.p12")))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---- HTTP

	private static void handle(HttpExchange ex) {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			if (host.equals("api.twitter.com"))
				TwitterApi.handle(ex, path, p);
			else
				synchronized (LOCK) {
					route(ex, host, path, p);
				}
		} catch (Exception e) {
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
			} catch (IOException ignored) {
				// headers already sent
			}
		} finally {
			ex.close();
		}
	}

	/** Parameters from the query and from a url-encoded form body. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		decode(ex.getRequestURI().getRawQuery(), p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		if (type == null || type.startsWith("application/x-www-form-urlencoded"))
			decode(new String(body, UTF_8), p);
		return p;
	}

	private static void decode(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}

	static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
		send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
	}

	private static void page(HttpExchange ex, String html) throws IOException {
		send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
				(html == null ? "<html><body><h1>404 Not Found</h1></body></html>" : html).getBytes(UTF_8));
	}

	private static void route(HttpExchange ex, String host, String path, Map<String, String> p) throws IOException {
		boolean main = host.equals("www.service-host.example");
		if (SERVICE_HOSTS.contains(host) && path.equals("/service/service.php"))
			json(ex, 200, service(p));
		else if (SERVICE_HOSTS.contains(host) && path.equals("/mobile/"))
			page(ex, mobile(p));
		else if (host.equals("www.portal.example") && path.equals("/locationbox/"))
			page(ex, locationBox(location(num(p, "locID", 0))));
		else if (main && path.matches("/pano/\\d+/config\\.json") && panoramas.has(path.split("/")[2]))
			json(ex, 200, panoramas.getJSONObject(path.split("/")[2]));
		else if (photos.containsKey(host + path))
			send(ex, 200, photos.get(host + path)[0] == (byte) 0x89 ? "image/png" : "image/jpeg", photos.get(host + path));
		else if (images.contains(host + path))
			send(ex, 200, "image/png", placeholder(path));
		else if (host.equals("apps.tourguide.example") && path.matches("/saxon-bohemian-switzerland/[a-z]+\\.html")
				&& Files.isRegularFile(dir.resolve("pages").resolve(path.substring(28))))
			page(ex, Files.readString(dir.resolve("pages").resolve(path.substring(28))));
		else if (host.equals("www.feedback.example") && path.equals("/api/sendmsg.php"))
			json(ex, 200, feedback(p));
		else if (host.equals("upload.example") && path.equals("/post.php"))
			json(ex, 200, upload(p));
		else
			page(ex, null);
	}

	/** A plain PNG: a panorama face is 1024x1024 in its face's colour, any other image small in a colour of its path. */
	private static byte[] placeholder(String path) throws IOException {
		// Each image is a square of one colour. A face named front, back, left, right, up or down
		// under /pano/ is 1024 pixels wide in that face's fixed colour. Any other path is 96
		// pixels in a colour made from the low 24 bits of the path's hash, so the same path always
		// gives the same colour.
		String face = path.replaceFirst(".*/([a-z]+)\\.png$", "$1");
		boolean pano = path.startsWith("/pano/") && FACES.containsKey(face);
		int size = pano ? 1024 : 96;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(pano ? FACES.get(face) : new Color(path.hashCode() & 0xffffff));
		g.fillRect(0, 0, size, size);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- service.php

	private static JSONObject service(Map<String, String> p) {
		String cmd = p.getOrDefault("cmd", "");
		String sessionId = sessionId(p.get("auth"));
		Integer user = sessionId == null ? null : sessions.get(sessionId);
		int locationId = num(p, "locationId", 0);
		switch (cmd) {
		case "getItemData":
			return itemData(p, user);
		case "login":
			return login(p);
		case "getLocationsByCoord":
			return locationsByCoord(p);
		case "getLocationEvents":
			return ok("", events.stream().filter(e -> e.optInt("location") == locationId).collect(Collectors.toList()));
		case "getLocationMessages":
			return ok("", locationMessages.stream().filter(m -> m.optInt("location") == locationId)
					.sorted(newestFirst()).collect(Collectors.toList()));
		case "getLocationGalleries":
			return ok("", galleries.stream().filter(g -> g.optInt("location") == locationId).collect(Collectors.toList()));
		case "getLocationTours":
			return ok("", tours.stream().filter(t -> ids(t.getJSONArray("locationIds")).contains(locationId))
					.map(StubServer::tour).collect(Collectors.toList()));
		case "addItem":
			return addItem(p, user);
		}
		if (!SESSION_CMDS.contains(cmd))
			return answer(0, "Unbekanntes Kommando: " + cmd, List.of());
		if (user == null)
			return sessionError();
		JSONObject me = user(user);
		switch (cmd) {
		case "updateSessionStatus":
			return ok("Sitzung gültig", List.of(session(sessionId, user)));
		case "getUserMessages":
			return ok("", slice(p, userMessages.stream().filter(m -> m.getInt("receiverId") == user).sorted(newestFirst())
					.map(StubServer::userMessage).collect(Collectors.toList())));
		case "getUserFriendlist":
			return ok("", slice(p, ids(me.getJSONArray("friends")).stream().map(f -> new JSONObject().put("id", f)
					.put("name", user(f).getString("name")).put("image", user(f).getString("image")).put("isFriend", true)
					.put("isWriteToMe", mayWrite(user, f))).collect(Collectors.toList())));
		case "deleteItem": {
			int id = num(p, "itemId", 0);
			if (!"usermessage".equals(p.get("itemType")))
				return answer(0, "Dieser Eintrag kann nicht gelöscht werden", List.of());
			if (!userMessages.removeIf(m -> m.getInt("id") == id && m.getInt("receiverId") == user))
				return answer(0, "Nachricht nicht gefunden", List.of());
			return ok("Nachricht gelöscht", List.of());
		}
		case "sendfriendrequest": {
			int to = num(p, "user", 0);
			JSONObject other = user(to);
			if (other == null || to == user)
				return answer(0, "Unbekannter Benutzer", List.of());
			if (ids(me.getJSONArray("friends")).contains(to))
				return answer(0, "Ihr seid bereits befreundet", List.of());
			if (!other.has("requests"))
				other.put("requests", new JSONArray());
			if (ids(other.getJSONArray("requests")).contains(user))
				return answer(0, "Die Anfrage wurde bereits gesendet", List.of());
			other.getJSONArray("requests").put(user);
			return ok("Freundschaftsanfrage an " + other.getString("name") + " gesendet", List.of());
		}
		default: { // prepareSessionTransfer
			String value = UUID.randomUUID().toString().replace("-", "");
			transkeys.put(value, sessionId);
			return ok("", List.of(new JSONObject().put("id", String.valueOf(transkeys.size())).put("value", value)
					.put("sessionId", sessionId)));
		}
		}
	}

	private static JSONObject itemData(Map<String, String> p, Integer user) {
		int id = num(p, "itemId", 0);
		switch (p.getOrDefault("itemType", "")) {
		case "majorevent":
			if (id != majorEvent.getInt("id"))
				return answer(0, "Unbekanntes Event", List.of());
			return ok("", List.of(copy(majorEvent).put("locations", new JSONArray(locations)).put("events", new JSONArray(events))
					.put("tours", new JSONArray(tours.stream().map(StubServer::tour).collect(Collectors.toList())))));
		case "gallery":
			return ok("", galleries.stream().filter(g -> g.getInt("id") == id).collect(Collectors.toList()));
		case "usermessage": {
			if (user == null)
				return sessionError();
			JSONObject m = userMessages.stream().filter(x -> x.getInt("id") == id
					&& (x.getInt("receiverId") == user || x.getInt("senderId") == user)).findFirst().orElse(null);
			if (m == null)
				return answer(0, "Nachricht nicht gefunden", List.of());
			if (m.getInt("receiverId") == user)
				m.put("isRead", true);
			return ok("", List.of(userMessage(m)));
		}
		default:
			return answer(0, "Unbekannter Typ", List.of());
		}
	}

	private static JSONObject login(Map<String, String> p) {
		String name = p.getOrDefault("username", "");
		JSONObject u = users.stream().filter(x -> x.getString("login").equalsIgnoreCase(name)).findFirst().orElse(null);
		if (u == null || !AUTH.equals(p.get("authExt")) || !md5(u.getString("password")).equals(p.get("password")))
			return answer(0, "Benutzername oder Passwort falsch", List.of());
		// A session here has no expiry: its random id stays valid until the next start clears the
		// sessions map.
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, u.getInt("id"));
		return ok("Angemeldet", List.of(session(id, u.getInt("id"))));
	}

	private static JSONObject locationsByCoord(Map<String, String> p) {
		double lat, lon;
		try {
			lat = Double.parseDouble(p.get("lat"));
			lon = Double.parseDouble(p.get("lon"));
		} catch (RuntimeException e) {
			return answer(0, "Keine Position angegeben", List.of());
		}
		boolean managedOnly = "1".equals(p.get("filter"));
		return ok("", slice(p, locations.stream().filter(l -> l.has("lat") && (!managedOnly || l.optBoolean("managedAccount")))
				.map(l -> copy(l).put("distance", Math.round(km(lat, lon, l.getDouble("lat"), l.getDouble("lon")) * 100) / 100.0))
				.sorted(Comparator.comparingDouble(l -> l.getDouble("distance"))).collect(Collectors.toList())));
	}

	private static JSONObject addItem(Map<String, String> p, Integer user) {
		JSONObject d;
		try {
			d = new JSONObject(p.getOrDefault("itemData", ""));
		} catch (RuntimeException e) {
			return answer(0, "itemData fehlt", List.of());
		}
		if (user == null)
			return sessionError();
		JSONObject me = user(user);
		switch (d.optString("itemType")) {
		case "location": {
			String title = d.optString("title").trim();
			double lat = d.optDouble("lat"), lon = d.optDouble("lon");
			if (title.isEmpty() || Double.isNaN(lat) || Double.isNaN(lon))
				return answer(0, "Name und Position der Location fehlen", List.of());
			int id = locations.stream().mapToInt(l -> l.getInt("id")).max().orElse(0) + 1;
			JSONObject l = new JSONObject().put("id", id).put("title", title).put("category", 2048).put("managedAccount", false)
					.put("lat", lat).put("lon", lon).put("ratingAverage", 0).put("ratingCount", 0).put("openingHoursKnown", false)
					.put("config", new JSONObject().put("location", id));
			for (String k : new String[] { "street", "streetNumber", "zip", "city" })
				if (d.has(k) && !d.isNull(k))
					l.put(k, d.getString(k));
			locations.add(l);
			return ok("Location gespeichert", List.of(l));
		}
		case "locationmessage": {
			JSONObject l = location(d.optInt("location"));
			String content = d.optString("content").trim();
			double rating = d.optDouble("rating", 0);
			if (l == null || content.isEmpty() || !(rating >= 0 && rating <= 5))
				return answer(0, l == null ? "Unbekannte Location" : "Bitte gib eine Nachricht und eine Bewertung von 0 bis 5 an", List.of());
			int id = locationMessages.stream().mapToInt(m -> m.getInt("id")).max().orElse(0) + 1;
			JSONObject m = new JSONObject().put("id", id).put("location", l.getInt("id")).put("user", user)
					.put("userName", me.getString("name")).put("time", now()).put("content", content).put("rating", rating);
			if (d.has("image")) {
				byte[] img;
				try {
					img = Base64.getMimeDecoder().decode(d.getString("image"));
				} catch (IllegalArgumentException e) {
					return answer(0, "Das Foto ist nicht lesbar", List.of());
				}
				// The photo is kept only in memory and served back by route under this key until
				// the next start. Its first byte picks the name: 0x89 gives .png and anything else
				// .jpg, and route picks the Content-Type the same way.
				String key = "www.service-host.example/img/upload/messages/" + id + (img.length > 0 && img[0] == (byte) 0x89 ? ".png" : ".jpg");
				photos.put(key, img);
				m.put("imageUrl", "http://" + key);
			}
			locationMessages.add(m);
			if (rating > 0) {
				int n = l.optInt("ratingCount");
				l.put("ratingAverage", Math.round((l.optDouble("ratingAverage", 0) * n + rating) / (n + 1) * 100) / 100.0)
						.put("ratingCount", n + 1);
			}
			return ok("Nachricht gespeichert", List.of(m));
		}
		case "usermessage": {
			int to = d.optInt("receiverId");
			String text = d.optString("messageText").trim();
			if (user(to) == null || !mayWrite(user, to))
				return answer(0, "Diesem Benutzer kannst du nicht schreiben", List.of());
			if (text.isEmpty())
				return answer(0, "Bitte gib einen Text ein", List.of());
			int id = userMessages.stream().mapToInt(m -> m.getInt("id")).max().orElse(0) + 1;
			JSONObject m = new JSONObject().put("id", id).put("senderId", user).put("receiverId", to).put("refId", d.optInt("refId"))
					.put("messageSubject", d.optString("messageSubject")).put("messageText", text).put("isRead", false).put("time", now());
			userMessages.add(m);
			return ok("Nachricht gesendet", List.of(userMessage(m)));
		}
		case "telcontacts": {
			JSONArray contacts = d.keySet().stream().map(d::optJSONArray).filter(a -> a != null).findFirst().orElse(new JSONArray());
			List<JSONObject> found = new ArrayList<>();
			for (int i = 0; i < contacts.length(); i++) {
				JSONObject c = contacts.optJSONObject(i);
				String number = c == null ? "" : phone(c.optString("phoneNumber"));
				users.stream().filter(u -> u.getInt("id") != user && !number.isEmpty() && phone(u.optString("phone")).equals(number))
						.findFirst().ifPresent(u -> found.add(new JSONObject().put("id", u.getInt("id")).put("name", u.getString("name"))
								.put("image", u.getString("image")).put("isFriend", ids(me.getJSONArray("friends")).contains(u.getInt("id")))
								.put("isWriteToMe", mayWrite(user, u.getInt("id"))).put("phoneNumber", c.optString("phoneNumber"))
								.put("lat", u.getDouble("lat")).put("lon", u.getDouble("lon"))));
			}
			return ok("Kontakte mit der App: " + found.size(), found);
		}
		default:
			return answer(0, "Unbekannter Typ", List.of());
		}
	}

	// ---- other endpoints

	private static JSONObject feedback(Map<String, String> p) {
		String from = p.getOrDefault("from", "").trim(), message = p.getOrDefault("message", "").trim();
		int no = message.isEmpty() ? 1 : !from.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? 2 : num(p, "id", 0) != majorEvent.getInt("id") ? 3 : 0;
		if (no == 0)
			feedback.add(new JSONObject().put("from", from).put("id", num(p, "id", 0)).put("message", message).put("time", now()).toString());
		return new JSONObject().put("error_no", no)
				.put("error_msg", new String[] { "", "Keine Nachricht angegeben", "Ungültige Absenderadresse", "Unbekannte App" }[no]);
	}

	private static JSONObject upload(Map<String, String> p) {
		String sessionId = sessionId(p.get("auth"));
		Integer user = sessionId == null ? null : sessions.get(sessionId);
		String title = p.getOrDefault("title", "").trim();
		if (user == null)
			return sessionError();
		if (title.isEmpty())
			return answer(0, "Der Track braucht einen Titel", List.of());
		JSONArray track;
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(p.getOrDefault("data", ""))))) {
			track = new JSONArray(new String(in.readAllBytes(), UTF_8));
		} catch (Exception e) {
			return answer(0, "Die Trackdaten sind nicht lesbar", List.of());
		}
		JSONObject t = new JSONObject().put("id", uploads.size() + 1).put("title", title).put("user", user)
				.put("points", track.length()).put("track", track).put("time", now());
		// The decoded track is only stored for uploads(). Its id is the number of uploads so far
		// plus one, so ids start again at 1 after each start.
		uploads.add(t.toString());
		return ok("Track gespeichert", List.of(t));
	}

	private static String mobile(Map<String, String> p) {
		String section = p.getOrDefault("section", "");
		if (section.equals("myprofile")) {
			String sessionId = transkeys.get(p.getOrDefault("transkey", ""));
			if (sessionId == null || !sessionId.equals(p.get("session")) || !sessions.containsKey(sessionId))
				return html("Profil", "<p>Die Anmeldung ist abgelaufen. Bitte melde dich in der App neu an.</p>");
			JSONObject u = user(sessions.get(sessionId));
			return html("Profil von " + esc(u.getString("name")), "<p>Benutzername: " + esc(u.getString("login")) + "</p><p>Freunde: "
					+ esc(ids(u.getJSONArray("friends")).stream().map(f -> user(f).getString("name")).collect(Collectors.joining(", ")))
					+ "</p><p>Ungelesene Nachrichten: " + unread(u.getInt("id")) + "</p>");
		}
		if (section.equals("register"))
			return html("Registrierung", "<p>Schon " + users.size() + " Mitglieder.</p>");
		JSONObject l = location(num(p, "id", 0));
		if (l == null || !section.matches("location(coupons|deals|raffles|menutable)"))
			return null;
		return html(esc(l.getString("title")), address(l) + entries(l, section));
	}

	private static String locationBox(JSONObject l) {
		if (l == null)
			return null;
		StringBuilder times = new StringBuilder();
		JSONArray t = l.optJSONArray("openingTimes");
		String[] days = { "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So" };
		for (int i = 0; t != null && i < t.length(); i++) {
			List<String> frames = new ArrayList<>();
			for (int k = 0; k < t.getJSONArray(i).length(); k++)
				frames.add(t.getJSONArray(i).getJSONObject(k).getString("begin") + "–" + t.getJSONArray(i).getJSONObject(k).getString("end"));
			times.append("<li>").append(days[i]).append(": ").append(frames.isEmpty() ? "geschlossen" : String.join(", ", frames)).append("</li>");
		}
		return html("Reservierung: " + esc(l.getString("title")), address(l) + (times.length() > 0 ? "<ul>" + times + "</ul>" : "")
				+ entries(l, "reservation"));
	}

	private static String address(JSONObject l) {
		StringBuilder b = new StringBuilder("<p>");
		if (l.has("street"))
			b.append(esc(l.getString("street") + " " + l.optString("streetNumber", ""))).append("<br>");
		if (l.has("city"))
			b.append(esc(l.optString("zip", "") + " " + l.getString("city"))).append("<br>");
		if (l.has("phone"))
			b.append("<a href=\"tel:").append(l.getString("phone").replace(" ", "")).append("\">").append(esc(l.getString("phone"))).append("</a><br>");
		if (l.has("email"))
			b.append("<a href=\"mailto:").append(esc(l.getString("email"))).append("\">").append(esc(l.getString("email"))).append("</a>");
		return b.append("</p>").toString();
	}

	private static String entries(JSONObject l, String section) {
		JSONObject o = offers.optJSONObject(String.valueOf(l.getInt("id")));
		JSONArray a = o == null ? null : o.optJSONArray(section);
		if (a == null || a.length() == 0)
			return "<p>Zurzeit keine Einträge.</p>";
		StringBuilder b = new StringBuilder("<ul>");
		for (int i = 0; i < a.length(); i++)
			b.append("<li>").append(esc(a.getString(i))).append("</li>");
		return b.append("</ul>").toString();
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
				+ body + "</body></html>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- helpers

	private static JSONObject answer(int success, String message, Collection<?> result) {
		return new JSONObject().put("success", success).put("message", message).put("result", new JSONArray(result));
	}

	private static JSONObject ok(String message, Collection<?> result) {
		return answer(1, message, result);
	}

	private static JSONObject sessionError() {
		return answer(0, "Keine gültige Sitzung, bitte melde dich neu an", List.of()).put("sessionError", 1);
	}

	private static JSONObject session(String id, int user) {
		return new JSONObject().put("id", id).put("user", user).put("unreadUserMessagesCount", unread(user)).put("auth", AUTH + "_" + id);
	}

	private static String sessionId(String auth) {
		return auth != null && auth.startsWith(AUTH + "_") ? auth.substring(AUTH.length() + 1) : null;
	}

	private static long unread(int user) {
		return userMessages.stream().filter(m -> m.getInt("receiverId") == user && !m.optBoolean("isRead")).count();
	}

	/** Whether user {@code from} may write to user {@code to}: to's "writers" name from. */
	private static boolean mayWrite(int from, int to) {
		JSONObject u = user(to);
		return u != null && ids(u.getJSONArray("writers")).contains(from);
	}

	private static JSONObject userMessage(JSONObject m) {
		return copy(m).put("senderName", user(m.getInt("senderId")).getString("name"))
				.put("isAnswerBlocked", !mayWrite(m.getInt("receiverId"), m.getInt("senderId")));
	}

	private static JSONObject tour(JSONObject t) {
		JSONObject o = copy(t);
		o.remove("locationIds");
		return o.put("locations", new JSONArray(ids(t.getJSONArray("locationIds")).stream().map(StubServer::location).collect(Collectors.toList())));
	}

	private static JSONObject location(int id) {
		return locations.stream().filter(l -> l.getInt("id") == id).findFirst().orElse(null);
	}

	private static JSONObject user(int id) {
		return users.stream().filter(u -> u.getInt("id") == id).findFirst().orElse(null);
	}

	private static List<Integer> ids(JSONArray a) {
		List<Integer> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getInt(i));
		return l;
	}

	private static List<JSONObject> slice(Map<String, String> p, List<JSONObject> l) {
		int offset = Math.max(0, num(p, "offset", 0)), limit = Math.max(0, num(p, "limit", l.size()));
		return l.subList(Math.min(offset, l.size()), Math.min(l.size(), offset + Math.min(limit, l.size())));
	}

	private static Comparator<JSONObject> newestFirst() {
		return Comparator.comparing((JSONObject m) -> m.getString("time")).thenComparing(m -> m.getInt("id")).reversed();
	}

	private static JSONObject copy(JSONObject o) {
		return new JSONObject(o.toString());
	}

	private static int num(Map<String, String> p, String key, int fallback) {
		try {
			return Integer.parseInt(p.get(key).trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** Digits of a phone number in international form: "0170 1" and "+49 170 1" both give "491701". */
	private static String phone(String s) {
		String d = s.replaceAll("[^0-9+]", "");
		return d.startsWith("+") ? d.substring(1) : d.startsWith("00") ? d.substring(2) : d.startsWith("0") ? "49" + d.substring(1) : d;
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
