/*
 * Stand-in for the organisation backend (test classpath only; not part of the app). A small HTTP
 * server on the port of base_url in src/main/res/values/settings.xml that answers the app's
 * requests from stubs/server/data.json, kept in memory: user and tag writes change only that copy.
 * It decrypts encrypted_payload with the app's encryption_key, searches, sorts by distance, keeps
 * users, serves pushes, tags, images and module content. Start it with StubApiServer.start() (one
 * per JVM) or `java ... com.renbera.stubs.server.StubApiServer`, from the project root.
 */
package com.renbera.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubApiServer implements HttpHandler {

	private static final String SETTINGS = "src/main/res/values/settings.xml";
	private static final String DATA = "stubs/server/data.json";
	private static StubApiServer instance;

	private final String baseUrl;
	private final SecretKeySpec key;
	private final JSONObject data;
	private final Map<String, Part> uploads = new HashMap<>();
	private int nextId = 1000;

	/** A multipart part or form field: text, or the bytes of a file part. */
	static class Part {
		String text;
		byte[] bytes;
		String contentType;
	}

	/** A response: status, content type and body. */
	static class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private StubApiServer() throws IOException, JSONException {
		String settings = new String(Files.readAllBytes(Paths.get(SETTINGS)), StandardCharsets.UTF_8);
		baseUrl = setting(settings, "base_url");
		key = new SecretKeySpec(Base64.getDecoder().decode(setting(settings, "encryption_key")), "AES");
		String json = new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8);
		data = new JSONObject(json.replace("{base}", baseUrl));
	}

	/**
	 * Starts the server once per JVM. When the port is taken (another JVM runs it), that server is
	 * used, and this one takes the port over once it is free.
	 */
	public static synchronized StubApiServer start() {
		if (instance == null) {
			try {
				instance = new StubApiServer();
			} catch (IOException | JSONException e) {
				throw new IllegalStateException("StubApiServer could not start", e);
			}
			if (!instance.bind()) {
				System.err.println("StubApiServer: " + instance.baseUrl + " is in use; using the server already there");
				Thread retry = new Thread(() -> {
					while (!instance.bind()) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							return;
						}
					}
				}, "stub-api-bind");
				retry.setDaemon(true);
				retry.start();
			}
		}
		return instance;
	}

	private boolean bind() {
		try {
			URI base = URI.create(baseUrl);
			HttpServer server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 50);
			server.createContext("/", this);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-api");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			return true;
		} catch (BindException e) {
			return false;
		} catch (IOException e) {
			throw new IllegalStateException("StubApiServer could not start", e);
		}
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public static void main(String[] args) throws InterruptedException {
		System.out.println("Stub API server on " + start().baseUrl);
		Thread.currentThread().join();
	}

	private static String setting(String xml, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\"[^>]*>([^<]+)<").matcher(xml);
		if (!m.find()) {
			throw new IllegalStateException(name + " missing in " + SETTINGS);
		}
		return m.group(1).trim();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
			Map<String, Part> form = parseForm(exchange.getRequestHeaders().getFirst("Content-Type"), body);
			Map<String, Part> query = parseForm(null,
					exchange.getRequestURI().getRawQuery() == null ? new byte[0] : exchange.getRequestURI().getRawQuery().getBytes(StandardCharsets.UTF_8));
			synchronized (this) {
				reply = route(exchange.getRequestMethod(), path, query, form);
			}
		} catch (Exception e) {
			// a payload that does not decrypt or parse is the client's fault
			reply = new Reply(e instanceof IllegalArgumentException ? 400 : 500, "application/json; charset=utf-8",
					("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.code, reply.body.length);
		exchange.getResponseBody().write(reply.body);
		exchange.close();
	}

	private Reply route(String method, String path, Map<String, Part> q, Map<String, Part> form) throws Exception {
		String[] s = path.split("/");
		boolean post = method.equals("POST");
		if (path.equals("api/v1/system/setup") && post) {
			return setup(payload(form));
		} else if (path.equals("api/v1/organization") && post) {
			JSONObject app = app(payload(form).optString("id"));
			return json(200, new JSONObject().put("organization", app == null ? JSONObject.NULL : app.opt("organization")));
		} else if (path.equals("api/v1/system/graph")) {
			JSONObject app = app(data.getJSONObject("graph").optString(text(q, "ip"), null));
			return json(200, new JSONObject().put("payload", app == null ? JSONObject.NULL : summary(app, null)));
		} else if (path.equals("api/v1/configuration")) {
			JSONObject app = app(text(q, "app_id"));
			if (app == null || !app.has("configuration") || !app.getString("api_key").equals(text(q, "api_key"))) {
				return json(404, new JSONObject().put("configuration", JSONObject.NULL));
			}
			return json(200, new JSONObject().put("configuration", app.get("configuration")));
		} else if (s.length == 4 && path.startsWith("api/user/identifier/")) {
			JSONObject app = app(text(q, "app_id"));
			JSONObject user = app == null || !app.getString("api_key").equals(text(q, "api_key")) ? null : userByDevice(app, s[3]);
			return json(200, new JSONObject().put("user", user == null ? JSONObject.NULL : userJson(user)));
		} else if (path.equals("api/user/reset")) {
			JSONObject user = user(text(q, "app_id"), text(q, "id"));
			return json(user == null ? 404 : 200, new JSONObject().put("sent", user != null));
		} else if (s.length >= 3 && s[0].equals("api") && s[1].equals("users")) {
			return users(post, Arrays.copyOfRange(s, 2, s.length), form);
		} else if (s.length >= 4 && path.startsWith("api/push/retrieve/")) {
			JSONArray items = new JSONArray();
			JSONArray pushes = data.getJSONArray("pushes");
			for (int i = 0; i < pushes.length(); i++) {
				JSONObject push = pushes.getJSONObject(i);
				String forUser = push.optString("end_user_id", null);
				if (push.getString("app_id").equals(s[3]) && (forUser == null || (s.length > 4 && forUser.equals(s[4])))) {
					items.put(new JSONObject(push.toString()).put("app_id", null).put("end_user_id", null));
				}
			}
			return json(200, new JSONObject().put("items", items));
		} else if (s.length == 3 && path.startsWith("api/image/")) {
			Part upload = uploads.get(s[2]);
			return upload != null ? new Reply(200, upload.contentType, upload.bytes) : new Reply(200, "image/png", png(s[2].hashCode() & 0xffffff));
		}
		Object content = data.getJSONObject("content").opt(path);
		if (content instanceof String) {
			return new Reply(200, "text/html; charset=utf-8", ((String) content).getBytes(StandardCharsets.UTF_8));
		} else if (content != null) {
			return json(200, content);
		}
		return json(404, new JSONObject().put("error", "not found: " + method + " " + path));
	}

	/** query: title contains it (any case); lat/lng: apps with a position, nearest first; neither: by package name. */
	private Reply setup(JSONObject p) throws JSONException {
		String query = p.optString("query", "").trim().toLowerCase(Locale.ROOT);
		double[] here = null;
		try {
			here = new double[] {Double.parseDouble(p.getString("lat")), Double.parseDouble(p.getString("lng"))};
		} catch (JSONException | NumberFormatException e) {
			// no position: a query or package name search
		}
		List<JSONObject> found = new ArrayList<>();
		final Map<JSONObject, Double> miles = new HashMap<>();
		JSONArray apps = data.getJSONArray("apps");
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app = apps.getJSONObject(i);
			boolean placed = app.has("lat") && app.has("lng");
			if (!query.isEmpty()) {
				if (!app.getString("title").toLowerCase(Locale.ROOT).contains(query)) {
					continue;
				}
			} else if (here != null) {
				if (!placed) {
					continue;
				}
			} else if (p.optString("package_name").isEmpty() || !app.optString("package_name").equalsIgnoreCase(p.optString("package_name"))) {
				continue;
			}
			if (here != null && placed) {
				miles.put(app, haversineMiles(here[0], here[1], app.getDouble("lat"), app.getDouble("lng")));
			}
			found.add(app);
		}
		// with a position: placed apps nearest first, then the others in data order
		found.sort((a, b) -> Double.compare(miles.getOrDefault(a, Double.MAX_VALUE), miles.getOrDefault(b, Double.MAX_VALUE)));
		JSONArray results = new JSONArray();
		for (JSONObject app : found) {
			Double d = miles.get(app);
			results.put(summary(app, d == null ? null : String.format(Locale.US, "%.1f mi", d)));
		}
		return json(200, new JSONObject().put("results", results));
	}

	private static double haversineMiles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** An app as search and graph answer it. */
	private static JSONObject summary(JSONObject app, String distance) throws JSONException {
		JSONObject r = new JSONObject();
		for (String k : new String[] {"app_id", "api_key", "title", "subtitle", "icon"}) {
			r.put(k, app.opt(k));
		}
		if (app.has("package_name")) {
			r.put("standalone", new JSONObject().put("package_name", app.getString("package_name")));
		}
		return r.put("distance", distance).put("listing_only", app.optBoolean("listing_only"));
	}

	/** api/users/{appId}[/{id}/edit|verify|tags][/identifier/{deviceId}/delete] */
	private Reply users(boolean post, String[] s, Map<String, Part> form) throws Exception {
		JSONObject app = app(s[0]);
		if (app == null) {
			return json(404, new JSONObject().put("error", "unknown app " + s[0]));
		}
		if (s.length == 3 && s[2].equals("tags")) {
			JSONObject user = user(s[0], s[1]);
			if (user == null) {
				return json(404, new JSONObject().put("tags", JSONObject.NULL));
			}
			JSONArray all = app.optJSONArray("tags") == null ? new JSONArray() : app.getJSONArray("tags");
			if (post) {
				List<String> chosen = Arrays.asList(text(form, "tags").split(","));
				JSONArray kept = new JSONArray();
				for (int i = 0; i < all.length(); i++) {
					if (chosen.contains(all.getJSONObject(i).getString("id"))) {
						kept.put(all.getJSONObject(i).getString("id"));
					}
				}
				user.put("tags", kept);
			}
			String selected = String.valueOf(user.optJSONArray("tags"));
			JSONArray tags = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				JSONObject tag = all.getJSONObject(i);
				tags.put(new JSONObject().put("id", tag.getString("id")).put("title", tag.getString("title"))
						.put("selected", selected.contains("\"" + tag.getString("id") + "\"")));
			}
			return json(200, new JSONObject().put("tags", tags));
		}
		if (!post) {
			return json(404, new JSONObject().put("error", "not found"));
		}
		JSONObject p = payload(form);
		JSONObject user;
		boolean textSent = false;
		if (s.length == 1) {
			user = userByDevice(app, p.optString("identifier"));
			if (user == null) {
				user = new JSONObject().put("id", String.valueOf(nextId++)).put("app_id", s[0]).put("has_passcode", false);
				data.getJSONArray("users").put(user);
			}
			user.put("phone_verified", false);
			textSent = !p.optString("phone").isEmpty();
		} else if (s.length == 4 && s[1].equals("identifier") && s[3].equals("delete")) {
			user = userByDevice(app, s[2]);
			if (user != null) {
				JSONArray users = data.getJSONArray("users");
				for (int i = 0; i < users.length(); i++) {
					if (users.getJSONObject(i) == user) {
						users.remove(i);
						break;
					}
				}
				return json(200, new JSONObject().put("id", user.getString("id")).put("text_sent", false));
			}
		} else if (s.length == 3 && s[2].equals("edit")) {
			user = user(s[0], s[1]);
			if (user != null && !p.optString("phone").equals(user.optString("phone"))) {
				user.put("phone_verified", false);
				textSent = !p.optString("phone").isEmpty();
			}
		} else if (s.length == 3 && s[2].equals("verify")) {
			user = user(s[0], s[1]);
			if (user != null) {
				// the verification text counts as answered at once
				return json(200, new JSONObject().put("id", user.put("phone_verified", true).getString("id")).put("text_sent", true));
			}
		} else {
			return json(404, new JSONObject().put("error", "not found"));
		}
		if (user == null) {
			return json(404, new JSONObject().put("error", "unknown user"));
		}
		for (String k : new String[] {"first_name", "last_name", "phone", "email", "street_one", "postal_code", "identifier"}) {
			user.put(k, p.opt(k));
		}
		photo(user, "profile_photo", p.optBoolean("profile_photo"), form.get("file"));
		photo(user, "cover_photo", p.optBoolean("cover_photo"), form.get("file2"));
		return json(200, new JSONObject().put("id", user.getString("id")).put("text_sent", textSent));
	}

	/** A new file part becomes the photo; false removes it; true without a file keeps it. */
	private void photo(JSONObject user, String field, boolean has, Part file) throws JSONException {
		if (!has) {
			user.put(field, JSONObject.NULL);
		} else if (file != null && file.bytes != null) {
			String name = "user_" + user.getString("id") + "_" + field + "_" + (nextId++) + ".jpg";
			uploads.put(name, file);
			user.put(field, name);
		}
	}

	private static JSONObject userJson(JSONObject user) throws JSONException {
		JSONObject r = new JSONObject();
		for (String k : new String[] {"id", "first_name", "last_name", "phone", "email", "street_one", "postal_code", "identifier",
				"profile_photo", "cover_photo"}) {
			r.put(k, user.isNull(k) ? JSONObject.NULL : user.get(k));
		}
		return r.put("phone_verified", user.optBoolean("phone_verified")).put("has_passcode", user.optBoolean("has_passcode"))
				.put("firebase_token", "fb_" + user.getString("id"));
	}

	private JSONObject app(String appId) throws JSONException {
		JSONArray apps = data.getJSONArray("apps");
		for (int i = 0; i < apps.length(); i++) {
			if (apps.getJSONObject(i).getString("app_id").equals(appId)) {
				return apps.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject user(String appId, String id) throws JSONException {
		return findUser(appId, "id", id);
	}

	private JSONObject userByDevice(JSONObject app, String identifier) throws JSONException {
		return findUser(app.getString("app_id"), "identifier", identifier);
	}

	private JSONObject findUser(String appId, String field, String value) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			if (u.getString("app_id").equals(appId) && u.optString(field).equals(value) && value != null && !value.isEmpty()) {
				return u;
			}
		}
		return null;
	}

	/** The decrypted encrypted_payload field: Base64 of IV (16 bytes) + AES/CBC/PKCS5 cipher text. */
	private JSONObject payload(Map<String, Part> form) {
		try {
			byte[] raw = Base64.getMimeDecoder().decode(text(form, "encrypted_payload"));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(raw, 0, 16));
			String json = new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8);
			return json.isEmpty() ? new JSONObject() : new JSONObject(json);
		} catch (Exception e) {
			throw new IllegalArgumentException("bad encrypted_payload: " + e, e);
		}
	}

	private static String text(Map<String, Part> form, String name) {
		Part p = form.get(name);
		return p == null || p.text == null ? "" : p.text;
	}

	/** Multipart (text and file parts), else url-encoded fields. */
	static Map<String, Part> parseForm(String contentType, byte[] body) {
		Map<String, Part> parts = new LinkedHashMap<>();
		String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
		if (!type.startsWith("multipart/")) {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty()) {
					Part p = new Part();
					p.text = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8);
					parts.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), p);
				}
			}
		} else {
			Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
			if (!b.find()) {
				return parts;
			}
			byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delimiter, 0);
			while (at >= 0) {
				int start = at + delimiter.length + 2;
				int next = indexOf(body, delimiter, start);
				int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (next < 0 || headersEnd < 0 || headersEnd > next) {
					break;
				}
				String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				Matcher ctype = Pattern.compile("(?i)content-type:\\s*([^\\s;]+)").matcher(headers);
				if (name.find()) {
					Part p = new Part();
					if (headers.contains("filename=")) {
						p.bytes = content;
						p.contentType = ctype.find() ? ctype.group(1) : "application/octet-stream";
					} else {
						p.text = new String(content, StandardCharsets.UTF_8);
					}
					parts.put(name.group(1), p);
				}
				at = next;
			}
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] find, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - find.length; i++) {
			for (int j = 0; j < find.length; j++) {
				if (data[i + j] != find[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private Reply json(int code, Object value) {
		return new Reply(code, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A 48x48 PNG of one colour. */
	static byte[] png(int rgb) throws IOException {
		int size = 48;
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < size; y++) {
				z.write(0);
				for (int x = 0; x < size; x++) {
					z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(content);
		writeInt(out, content.length);
		out.write(typeBytes);
		out.write(content);
		writeInt(out, crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, long v) {
		out.write(new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}, 0, 4);
	}
}
