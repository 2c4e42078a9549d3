// Stand-in for the coupon API server (host tbapi.example), which can't be had. It answers the
// app's form POSTs to http://tbapi.example/index.php/api/... (Globals.API_*) with one JSON object
// each, worked out from the data file stubs/data.json and from what earlier calls left in memory
// (coupons taken and used, download counts, device ids, notification states), and serves the
// data's image URLs (http://tbapi.example/img/...) as small solid-colour PNG placeholders.
// It listens on 127.0.0.1:443 (HTTPS, the API and images) and 127.0.0.1:80 (HTTP, images only);
// stubs/hosts maps tbapi.example there (-Djdk.net.hosts.file). Its certificate for tbapi.example is
// self-signed, made with keytool on first start into KEY_FILE, which the tests trust
// (-Djavax.net.ssl.trustStore).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubApiServer {

	static final String DATA_FILE = "stubs/data.json";
	static final String KEY_FILE = "target/stub-tls.p12", KEY_PASSWORD = "stubpass";
	static final int PAGE_SIZE = 10;
	// Error codes: 1000 bad request (missing or unknown uid, coupon, brand, dt), 5010 already
	// taken, 5020 already used, 5030 expired, 5040 limit reached, 5050 used before taken.
	static final int BAD = 1000, TAKEN = 5010, USED = 5020, EXPIRED = 5030, SOLD_OUT = 5040, NOT_TAKEN = 5050;

	private static HttpServer server, tlsServer;
	private static Map<String, Object> data;
	private static final Map<Integer, Map<String, Object>> coupons = new LinkedHashMap<Integer, Map<String, Object>>();
	private static final Map<Integer, Map<String, Object>> brands = new LinkedHashMap<Integer, Map<String, Object>>();
	private static final Map<Integer, Map<String, Object>> categories = new LinkedHashMap<Integer, Map<String, Object>>();
	private static final Map<Integer, Integer> downloads = new HashMap<Integer, Integer>();
	private static final Map<Integer, Integer> redeems = new HashMap<Integer, Integer>();
	private static final Map<String, List<Integer>> taken = new HashMap<String, List<Integer>>(); // uid -> coupon ids, oldest first
	private static final Set<String> used = new HashSet<String>(); // uid|coupon
	private static final Set<String> times = new HashSet<String>(); // endpoint|uid|coupon|time already counted
	private static final Map<String, Set<String>> devices = new HashMap<String, Set<String>>();
	private static final Map<String, Boolean> notify = new HashMap<String, Boolean>();

	/** Starts the server once per JVM; later calls (also from another class loader) do nothing. */
	public static synchronized void start() {
		if (server != null || System.getProperty("stubserver.running") != null) return;
		try {
			load();
			final HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			final HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			HttpHandler handler = new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException { serve(ex); }
			};
			s.createContext("/", handler);
			tls.createContext("/", handler);
			// Started from a daemon thread so that their dispatcher threads are daemons too and a
			// test or start run can end while they listen.
			Thread t = new Thread(new Runnable() { public void run() { s.start(); tls.start(); } });
			t.setDaemon(true);
			t.start();
			t.join();
			server = s;
			tlsServer = tls;
			System.setProperty("stubserver.running", "true");
			System.out.println("stub-api: listening on 127.0.0.1:443 and :80 with " + DATA_FILE);
		} catch (BindException e) {
			System.out.println("stub-api: port 80 or 443 is taken, assuming the server runs already");
		} catch (Exception e) {
			throw new RuntimeException("stub-api: can't start", e);
		}
	}

	public static synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		tlsServer.stop(0);
		server = null;
		tlsServer = null;
		System.clearProperty("stubserver.running");
	}

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	/** The server's key and self-signed certificate for tbapi.example, made by keytool if missing. */
	static SSLContext sslContext() throws Exception {
		File file = new File(KEY_FILE);
		if (!file.exists()) {
			file.getAbsoluteFile().getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", KEY_FILE, "-storetype", "PKCS12", "-storepass", KEY_PASSWORD, "-alias", "tbapi",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=tbapi.example",
					"-ext", "SAN=dns:tbapi.example").inheritIO().start();
			if (keytool.waitFor() != 0) throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(file);
		try {
			keys.load(in, KEY_PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, KEY_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	@SuppressWarnings("unchecked")
	static void load() throws IOException {
		data = (Map<String, Object>) new Json(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)).value();
		coupons.clear(); brands.clear(); categories.clear(); downloads.clear(); redeems.clear();
		taken.clear(); used.clear(); times.clear(); devices.clear(); notify.clear();
		for (Object o : (List<Object>) data.get("categories")) categories.put(num(((Map<String, Object>) o).get("id")), (Map<String, Object>) o);
		for (Object o : (List<Object>) data.get("brands")) brands.put(num(((Map<String, Object>) o).get("id")), (Map<String, Object>) o);
		for (Object o : (List<Object>) data.get("coupons")) {
			Map<String, Object> c = (Map<String, Object>) o;
			coupons.put(num(c.get("id")), c);
			downloads.put(num(c.get("id")), num(c.get("download_count")));
		}
	}

	static synchronized void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		String type = "application/json; charset=utf-8";
		int status = 200;
		if (path.startsWith("/img/")) {
			System.out.println("stub-api: " + ex.getRequestMethod() + " " + path);
			body = png(path);
			type = "image/png";
		} else {
			Map<String, String> p = form(ex);
			System.out.println("stub-api: " + ex.getRequestMethod() + " " + path + " " + p);
			Map<String, Object> reply;
			try {
				// The API, which carries the user's token and uid, is served over HTTPS only.
				reply = path.startsWith("/index.php/api/") && ex instanceof HttpsExchange ? api(path.substring(15), p) : null;
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply = null;
			}
			if (reply == null) {
				status = 404;
				reply = error(BAD);
			}
			body = Json.write(reply).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> api(String name, Map<String, String> p) {
		String uid = str(p.get("uid"));
		int page = Math.max(1, num(p.get("page")));
		Map<String, Object> c = coupons.get(num(p.get("coupon")));
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		if (name.equals("index")) {
			Map<String, Object> index = (Map<String, Object>) data.get("index");
			d.put("banner", index.get("banner"));
			d.put("bannerlink", index.get("bannerlink"));
			List<Object> items = new ArrayList<Object>();
			for (Object id : (List<Object>) index.get("coupons")) {
				Map<String, Object> coupon = coupons.get(num(id));
				Map<String, Object> item = item(coupon);
				item.put("priority", items.size() + 1);
				item.put("display_text", coupon.get("display_text"));
				items.add(item);
			}
			d.put("coupon", items);
		} else if (name.equals("brand/lists")) {
			int cat = num(p.get("category")), sort = num(p.get("sort"));
			Map<String, Object> category = categories.get(cat);
			if (category == null) return error(BAD);
			Map<String, Object> top = categories.get(num(category.get("parent")));
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> b : brands.values()) {
				if (num(b.get("category_id")) == cat || top(num(b.get("category_id"))) == cat) list.add(b);
			}
			final Collator collator = Collator.getInstance(Locale.SIMPLIFIED_CHINESE);
			final int by = sort;
			Collections.sort(list, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					if (by == 1) return brandDownloads(b) - brandDownloads(a);
					if (by == 3) return str(b.get("created")).compareTo(str(a.get("created")));
					return collator.compare(str(a.get("name")), str(b.get("name")));
				}
			});
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> b : page(list, page, d)) out.add(brand(b));
			boolean own = !str(category.get("banner")).equals("") || top == null;
			d.put("category", cat);
			d.put("banner", str((own ? category : top).get("banner")));
			d.put("bannerlink", str((own ? category : top).get("bannerlink")));
			d.put("brands", out);
		} else if (name.equals("brand/coupon")) {
			Map<String, Object> b = brands.get(num(p.get("brand")));
			if (b == null) return error(BAD);
			d.putAll(brand(b));
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> coupon : coupons.values()) {
				if (num(coupon.get("brand")) == num(b.get("id"))) list.add(coupon);
			}
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> coupon : page(list, page, d)) out.add(coupon(coupon));
			d.put("coupon", out);
			// The shops are paged alongside the coupons: the app appends each page's shops. A brand
			// without shops sends none.
			if (b.get("location") != null) d.put("location", page((List<Object>) b.get("location"), page, new HashMap<String, Object>()));
		} else if (name.equals("coupon/detail") || name.equals("coupon/address")) {
			if (c == null) return error(BAD);
			if (expired(c)) return error(EXPIRED);
			Map<String, Object> coupon = coupon(c);
			int id = num(c.get("id"));
			coupon.put("is_download", !uid.equals("") && taken(uid).contains(id));
			coupon.put("is_redeem", used.contains(uid + "|" + id));
			Map<String, Object> b = brands.get(num(c.get("brand")));
			coupon.put("brand", brand(b));
			if (name.equals("coupon/address")) {
				coupon.put("address", b.get("location"));
				return ok(coupon);
			}
			d.put("uid", uid);
			d.put("coupon", coupon);
		} else if (name.equals("coupon/download") || name.equals("coupon/redeem")) {
			if (c == null || uid.equals("")) return error(BAD);
			if (expired(c)) return error(EXPIRED);
			int id = num(c.get("id"));
			if (name.equals("coupon/download")) {
				if (taken(uid).contains(id)) return error(used.contains(uid + "|" + id) ? USED : TAKEN);
				if (num(c.get("limit")) > 0 && downloads.get(id) >= num(c.get("limit"))) return error(SOLD_OUT);
				taken(uid).add(id);
				downloads.put(id, downloads.get(id) + 1);
			} else {
				if (used.contains(uid + "|" + id)) return error(USED);
				if (!taken(uid).contains(id)) return error(NOT_TAKEN);
				used.add(uid + "|" + id);
				redeems.put(id, num(redeems.get(id)) + 1);
			}
			Map<String, Object> coupon = coupon(c);
			coupon.put("is_download", true);
			coupon.put("is_redeem", used.contains(uid + "|" + id));
			d.put("uid", uid);
			d.put("coupon", coupon);
		} else if (name.equals("coupon/downloadcount") || name.equals("coupon/redeemcount")) {
			// coupontime is "<coupon id>|<time>[,<time>...]"; each time is counted once only.
			String[] parts = str(p.get("coupontime")).split("\\|", 2);
			c = coupons.get(num(parts[0]));
			if (c == null || uid.equals("") || parts.length < 2) return error(BAD);
			if (expired(c)) return error(EXPIRED);
			int id = num(c.get("id")), counted = 0;
			boolean download = name.equals("coupon/downloadcount");
			Map<Integer, Integer> counts = download ? downloads : redeems;
			for (String time : parts[1].split(",")) {
				if (time.trim().equals("") || !times.add(name + "|" + uid + "|" + id + "|" + time.trim())) continue;
				counts.put(id, num(counts.get(id)) + 1);
				counted++;
			}
			if (!taken(uid).contains(id)) taken(uid).add(id);
			if (!download) used.add(uid + "|" + id);
			d.put("uid", uid);
			d.put("coupon", id);
			d.put("counted", counted);
			d.put(download ? "download_count" : "redeem_count", counts.get(id));
		} else if (name.equals("coupon/search")) {
			String text = str(p.get("text"));
			int location = num(p.get("location"));
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> coupon : coupons.values()) {
				String words = str(coupon.get("name")) + " " + str(coupon.get("display_text")) + " " + coupon.get("tnc");
				if (!expired(coupon) && words.contains(text) && inDistrict(brands.get(num(coupon.get("brand"))), location)) list.add(coupon);
			}
			d.put("coupon", items(page(list, page, d)));
		} else if (name.equals("cardbag")) {
			if (uid.equals("")) return error(BAD);
			int cat = num(p.get("category"));
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<Integer> ids = taken(uid);
			for (int i = ids.size() - 1; i >= 0; i--) {
				Map<String, Object> coupon = coupons.get(ids.get(i));
				int bc = num(brands.get(num(coupon.get("brand"))).get("category_id"));
				if (cat == 0 || bc == cat || top(bc) == cat) list.add(coupon);
			}
			d.put("coupon", items(page(list, page, d)));
		} else if (name.equals("message/system") || name.equals("message/friend")) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Object o : (List<Object>) ((Map<String, Object>) data.get("messages")).get(name.substring(8))) list.add((Map<String, Object>) o);
			Collections.sort(list, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					return str(b.get("date")).compareTo(str(a.get("date")));
				}
			});
			d.put("message", page(list, page, d));
		} else if (name.equals("notification")) {
			if (uid.equals("")) return error(BAD);
			if (p.containsKey("enable")) notify.put(uid, p.get("enable").equals("1"));
			d.put("uid", uid);
			d.put("enable", Boolean.TRUE.equals(notify.get(uid)));
			d.put("dt", str(p.get("dt")));
		} else if (name.equals("setting/dtandroid") || name.equals("setting/dtrmandroid")) {
			String dt = str(p.get("dt"));
			if (dt.equals("")) return error(BAD);
			if (!devices.containsKey(uid)) devices.put(uid, new LinkedHashSet<String>());
			if (name.equals("setting/dtandroid")) devices.get(uid).add(dt);
			else devices.get(uid).remove(dt);
			d.put("uid", uid);
			d.put("dt", dt);
			d.put("devices", new ArrayList<String>(devices.get(uid)));
		} else if (name.equals("setting/appverandroid")) {
			d.put("version", data.get("version"));
		} else {
			return null;
		}
		return ok(d);
	}

	static Map<String, Object> ok(Object d) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("result", true);
		m.put("data", d);
		return m;
	}

	static Map<String, Object> error(int code) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("result", false);
		m.put("error_code", code);
		return m;
	}

	/** The items of one page; puts total and page into d. */
	static <T> List<T> page(List<T> list, int page, Map<String, Object> d) {
		d.put("total", list.size());
		d.put("page", page);
		int from = Math.min(list.size(), (page - 1) * PAGE_SIZE);
		return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + PAGE_SIZE)));
	}

	static List<Object> items(List<Map<String, Object>> list) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> coupon : list) out.add(item(coupon));
		return out;
	}

	/** A list entry: the coupon's brand with the coupon nested under "coupon". */
	static Map<String, Object> item(Map<String, Object> coupon) {
		Map<String, Object> m = brand(brands.get(num(coupon.get("brand"))));
		m.put("coupon", coupon(coupon));
		return m;
	}

	static Map<String, Object> brand(Map<String, Object> b) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : new String[] {"id", "name", "imgpath", "category_id", "description_short", "description", "banner"}) m.put(k, b.get(k));
		return m;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> coupon(Map<String, Object> c) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		Map<String, Object> b = brands.get(num(c.get("brand")));
		int id = num(c.get("id"));
		for (String k : new String[] {"id", "name", "type", "starttime", "expirytime", "discount_price", "discount_ratio", "limit", "imgpath", "display_text"}) m.put(k, c.get(k));
		m.put("merchant_id", b.get("id"));
		m.put("category_id", b.get("category_id"));
		m.put("banner", b.get("banner"));
		m.put("download_count", downloads.get(id));
		m.put("tnc", String.join("\n", (List<String>) (List<?>) c.getOrDefault("tnc", new ArrayList<Object>())));
		m.put("tnc_list", c.get("tnc"));
		return m;
	}

	static List<Integer> taken(String uid) {
		if (!taken.containsKey(uid)) taken.put(uid, new ArrayList<Integer>());
		return taken.get(uid);
	}

	static int top(int category) {
		Map<String, Object> c = categories.get(category);
		return c == null || num(c.get("parent")) == 0 ? category : num(c.get("parent"));
	}

	static int brandDownloads(Map<String, Object> b) {
		int n = 0;
		for (Map<String, Object> c : coupons.values()) {
			if (num(c.get("brand")) == num(b.get("id"))) n += downloads.get(num(c.get("id")));
		}
		return n;
	}

	/** 0 is everywhere, 10000 all of Hong Kong (1-84), 10001 all of the mainland (85 up), else the district. */
	@SuppressWarnings("unchecked")
	static boolean inDistrict(Map<String, Object> b, int location) {
		if (location == 0) return true;
		for (Object o : (List<Object>) b.get("location")) {
			int d = num(((Map<String, Object>) o).get("district"));
			if (d == location || (location == 10000 && d < 85) || (location == 10001 && d >= 85)) return true;
		}
		return false;
	}

	static boolean expired(Map<String, Object> c) {
		try {
			return !new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str(c.get("expirytime"))).after(new Date());
		} catch (Exception e) {
			return true;
		}
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		String q = ex.getRequestURI().getRawQuery();
		String b = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String pair : ((q == null ? "" : q) + "&" + b).split("&")) {
			if (pair.equals("")) continue;
			int i = pair.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return p;
	}

	static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	static int num(Object o) {
		if (o instanceof Number) return ((Number) o).intValue();
		try {
			return Integer.parseInt(str(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A 96x64 PNG of one colour, picked from the image's name. */
	static byte[] png(String name) throws IOException {
		int w = 96, h = 64, hash = name.hashCode();
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * (1 + w * 3) + 1 + x * 3;
				raw[i] = (byte) (64 + (hash & 0x7f));
				raw[i + 1] = (byte) (64 + ((hash >> 8) & 0x7f));
				raw[i + 2] = (byte) (64 + ((hash >> 16) & 0x7f));
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(ihdr);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] {8, 2, 0, 0, 0});
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		DataOutputStream o = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(body);
		o.writeInt(body.length);
		o.write(type.getBytes(StandardCharsets.US_ASCII));
		o.write(body);
		o.writeInt((int) crc.getValue());
	}

	/** A small JSON reader (into Map, List, String, Long, Double, Boolean, null) and writer. */
	static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char ch = s.charAt(i);
			if (ch == '{') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				i++;
				for (skip(); s.charAt(i) != '}'; skip()) {
					String k = (String) value();
					skip();
					i++; // ':'
					m.put(k, value());
					skip();
					if (s.charAt(i) == ',') i++;
				}
				i++;
				return m;
			}
			if (ch == '[') {
				List<Object> l = new ArrayList<Object>();
				i++;
				for (skip(); s.charAt(i) != ']'; skip()) {
					l.add(value());
					skip();
					if (s.charAt(i) == ',') i++;
				}
				i++;
				return l;
			}
			if (ch == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char c = s.charAt(i);
					if (c == '\\') {
						c = s.charAt(++i);
						if (c == 'u') {
							c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else if ("bfnrt".indexOf(c) >= 0) {
							c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
						}
					}
					b.append(c);
				}
				i++;
				return b.toString();
			}
			for (String w : new String[] {"true", "false", "null"}) {
				if (s.startsWith(w, i)) {
					i += w.length();
					return w.equals("null") ? null : Boolean.valueOf(w);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(start, i);
			if (n.equals("")) throw new IllegalArgumentException("bad JSON at " + start);
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		static String write(Object o) {
			StringBuilder b = new StringBuilder();
			write(o, b);
			return b.toString();
		}

		@SuppressWarnings("unchecked")
		static void write(Object o, StringBuilder b) {
			if (o instanceof Map) {
				b.append('{');
				String sep = "";
				for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
					b.append(sep);
					write(e.getKey(), b);
					b.append(':');
					write(e.getValue(), b);
					sep = ",";
				}
				b.append('}');
			} else if (o instanceof List) {
				b.append('[');
				String sep = "";
				for (Object v : (List<Object>) o) {
					b.append(sep);
					write(v, b);
					sep = ",";
				}
				b.append(']');
			} else if (o instanceof String) {
				b.append('"');
				for (char c : ((String) o).toCharArray()) {
					if (c == '"' || c == '\\') b.append('\\').append(c);
					else if (c == '\n') b.append("\\n");
					else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
				}
				b.append('"');
			} else {
				b.append(String.valueOf(o));
			}
		}
	}
}
