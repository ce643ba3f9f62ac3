/*
 * Stand-in for the app's back end and the carrier's WAP gateway, for runs and tests:
 * - the back end "ymbserver" at 203.0.113.10:8080 and 203.0.113.70:8080 (paths under /ymbserver/),
 * - the traffic page host 203.0.113.20 (/zzb/index.php),
 * - the carrier's WAP gateway that tells a phone its own number (getPhoneNum-new.jsp).
 * The app reaches it through the JVM proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N),
 * so it answers by path, whatever host a request names. Its data is the text file
 * ymbserver-data.txt beside this file (format described at the top of that file); passwords,
 * logins, winners and counts live in memory only. Answers are GB2312 text, as the app decodes them.
 *
 * Start from the project folder (JDK 17, nothing else):
 *     java stubs/ymbserver/YmbServer.java [port, default 18080] [the device's phone number]
 * Without a phone number the gateway knows no number for the device.
 */
package ymbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class YmbServer {
	private static final Charset GB = Charset.forName("GB2312");
	private static final String TEXT = "text/plain; charset=GB2312";
	private static final String HTML = "text/html; charset=GB2312";

	private final HttpServer server;
	private final ExecutorService pool;
	private final String deviceNumber;
	private final Map<String, List<String[]>> data = new HashMap<>();

	// what earlier requests told it
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> cities = new HashMap<>();
	private final Set<String> loggedIn = new HashSet<>();
	private final List<String> winners = new ArrayList<>();
	private final Map<String, Integer> counts = new HashMap<>();
	private int draws = 0;
	private int englishTurn = 0;
	private final SecureRandom random = new SecureRandom();

	private record Reply(int code, String type, byte[] body, String location, String contentRange) {
	}

	public YmbServer(int port, File dataFile, String deviceNumber) throws IOException {
		this.deviceNumber = deviceNumber;
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			data.computeIfAbsent(f[0], k -> new ArrayList<>()).add(Arrays.copyOfRange(f, 1, f.length));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/* the last password made for that number (the SMS), or null */
	public synchronized String getPassword(String number) {
		return passwords.get(number);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		String number = args.length > 1 ? args[1] : null;
		YmbServer s = new YmbServer(port, new File("stubs/ymbserver/ymbserver-data.txt"), number);
		System.out.println("YmbServer listening on 127.0.0.1:" + s.getPort()
				+ (number == null ? " (no device number)" : " (device number " + number + ")"));
	}

	private List<String[]> rows(String kind) {
		return data.getOrDefault(kind, List.of());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getRawAuthority() != null ? uri.getRawAuthority() : ex.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = "127.0.0.1:" + getPort();
			}
			String path = uri.getPath() == null ? "" : uri.getPath();
			Map<String, String> q = query(uri.getRawQuery());
			Reply r;
			if (path.equals("/zzb/index.php")) {
				r = page(path, q);
			} else if (path.startsWith("/ymbserver/")) {
				String range = ex.getRequestHeaders().getFirst("Range");
				synchronized (this) {
					r = answer(path.substring(11), q, "http://" + host + "/ymbserver/", range);
				}
			} else {
				r = text(404, "not found: " + path);
			}
			if (r.location() != null) {
				ex.getResponseHeaders().set("Location", r.location());
			}
			if (r.contentRange() != null) {
				ex.getResponseHeaders().set("Content-Range", r.contentRange());
			}
			if (path.startsWith("/ymbserver/data/")) {
				ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			}
			ex.getResponseHeaders().set("Content-Type", r.type());
			ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
			if (r.body().length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(r.body());
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private Reply answer(String p, Map<String, String> q, String base, String range) throws IOException {
		switch (p) {
		case "getWeather.jsp":
			for (String[] f : rows("weather")) {
				if (f[0].equals(arg(q, "city"))) {
					return text(200, f[1] + ";" + f[2] + ";" + f[3] + ";" + f[4]);
				}
			}
			return text(200, "");
		case "getDailyEnglish.jsp": {
			List<String[]> e = rows("english");
			if (e.isEmpty()) {
				return text(200, "");
			}
			int i = LocalDate.now().getDayOfYear() % e.size();
			if (!arg(q, "today").equals("1") && e.size() > 1) {
				i = (i + 1 + englishTurn++ % (e.size() - 1)) % e.size();
			}
			return text(200, json("content", e.get(i)[0], "translation", e.get(i)[1]));
		}
		case "phoneapp/checkApp.jsp": {
			List<String[]> apps = rows("app");
			if (q.containsKey("position")) {
				int i = num(arg(q, "position")) - 10;
				if (i < 0 || i >= apps.size()) {
					return text(200, "");
				}
				String[] f = apps.get(i);
				return text(200, json("name", f[0], "descript", f[1], "url", f[2], "packagename", f[3],
						"updateTime", f[4], "isapp", num(f[5]), "app_id", num(f[6]), "ishot", num(f[7]),
						"iconurl", "/data/icon/" + (i + 10) + ".png"));
			}
			List<String> list = new ArrayList<>();
			for (int i = 0; i < apps.size(); i++) {
				list.add(json("position", String.valueOf(i + 10), "updateTime", apps.get(i)[4]));
			}
			return text(200, json("total", apps.size(), "rows", list));
		}
		case "phonead/checkPhoneAd.jsp": {
			String type = arg(q, "ad_type");
			String title = "", url = "", all = "";
			for (String[] f : rows("adtype")) {
				if (f[0].equals(type)) {
					title = f[1];
					url = abs(f[2], base);
				}
			}
			List<String> list = new ArrayList<>();
			for (String[] f : ads(type)) {
				list.add(json("updateTime", f[6], "picurl", base + "data/ad/" + type + "/" + f[1] + ".png"));
				all = f[6].compareTo(all) > 0 ? f[6] : all;
			}
			return text(200, json("allUpdateTime", all, "url", url, "title", title, "rows", list));
		}
		case "phonead/checkBannerAd.jsp": {
			List<String> list = new ArrayList<>();
			List<String[]> banners = rows("banner");
			for (int i = 0; i < banners.size(); i++) {
				list.add(json("updateTime", banners.get(i)[0], "picurl", base + "data/banner/" + (i + 1) + ".png",
						"position", i + 1));
			}
			return text(200, json("rows", list));
		}
		case "phonead/getPhoneAd.jsp": {
			List<String[]> ads = ads(q.getOrDefault("ad_type", "0"));
			int from = Math.max(0, num(arg(q, "position")));
			List<String> list = new ArrayList<>();
			for (int i = from; i < ads.size() && i < from + 5; i++) {
				String[] f = ads.get(i);
				list.add(json("iconurl", base + "data/adicon/" + f[1] + ".png", "title", f[2], "descript", f[3],
						"isnew", num(f[4]), "url", abs(f[5], base), "ad_id", f[1]));
			}
			return text(200, json("end_flag", from + 5 >= ads.size() ? "1" : "0", "rows", list));
		}
		case "phonead/recordAd-new.jsp":
		case "recordApp-new.jsp":
		case "uploadData-new.jsp":
		case "score/shareYaojiang.jsp": {
			String key = p + " " + new TreeMap<>(q);
			int n = counts.merge(key, 1, Integer::sum);
			System.out.println("record: " + key + " count=" + n);
			return text(200, "OK");
		}
		case "checkVersion.jsp": {
			String[] v = rows("version").get(0);
			return text(200, num(arg(q, "versionCode")) >= num(v[0]) ? "no_need_update" : v[1]);
		}
		case "getAppURL.jsp":
			return new Reply(302, TEXT, new byte[0], base + "data/app_" + arg(q, "appID") + ".apk", null);
		case "getPassword.jsp": {
			String id = arg(q, "id");
			if (!id.matches("1\\d{10}")) {
				return text(200, "popup;请输入正确的手机号码");
			}
			String pw = String.format("%06d", random.nextInt(1000000));
			passwords.put(id, pw);
			System.out.println("SMS to " + id + ": 您的登录密码是 " + pw);
			return text(200, "popup;密码已通过短信发送到" + id);
		}
		case "login.jsp":
			return text(200, login(arg(q, "id"), q.getOrDefault("password", "").replace(' ', '+'), arg(q, "friend_number"), arg(q, "city")));
		case "getPhoneNum-new.jsp": {
			if (deviceNumber == null) {
				return text(200, json("success", false, "response", "getPhoneNum_error", "num", "", "city", "", "password", ""));
			}
			String city = cities.getOrDefault(deviceNumber, rows("weather").isEmpty() ? "" : rows("weather").get(0)[0]);
			return text(200, json("success", true,
					"response", loggedIn.contains(deviceNumber) ? "getPhoneNum_ok" : "getPhoneNum_first",
					"num", deviceNumber, "city", city, "password", passwords.getOrDefault(deviceNumber, "")));
		}
		case "score/yaoJiang.jsp": {
			String id = arg(q, "id");
			String[] d = rows("draw").get(0);
			String type = "0", txt = "请先登录";
			if (!id.isEmpty()) {
				draws++;
				txt = d[2];
				if (draws % num(d[0]) == 0) {
					winners.add(mask(id) + " " + d[1]);
					type = "1";
					txt = "恭喜您抽中" + d[1];
				}
			}
			return text(200, json("type", type, "text", txt, "allZj", String.join("\n", winners)));
		}
		case "score/getAllZj.jsp":
			return text(200, json("allZj", String.join("\n", winners)));
		case "getDefaultAdURL.jsp":
		case "score/index.jsp":
			return page("/ymbserver/" + p, q);
		default:
			if (p.startsWith("page/")) {
				return page("/ymbserver/" + p, q);
			}
			if (p.startsWith("data/")) {
				return dataFile(p.substring(5), range);
			}
			return text(404, "not found: /ymbserver/" + p);
		}
	}

	private List<String[]> ads(String type) {
		List<String[]> list = new ArrayList<>();
		for (String[] f : rows("ad")) {
			if (f[0].equals(type)) {
				list.add(f);
			}
		}
		return list;
	}

	private String login(String id, String enPassword, String friend, String city) {
		String pw = passwords.get(id);
		if (pw == null && id.equals(deviceNumber) && id.length() == 11) {
			pw = "153189" + id.substring(7); // the password the app fills in for a number the gateway gave
		}
		if (pw == null) {
			return "popup;该号码还没有密码，请先获取密码";
		}
		if (!pw.equals(decrypt(enPassword, id))) {
			return "popup;密码错误，请重新输入";
		}
		boolean first = loggedIn.add(id);
		cities.put(id, city);
		if (first && !friend.isEmpty()) {
			return "login_ok;登录成功，推荐人" + friend + "将获得奖励积分";
		}
		return "login_ok;empty";
	}

	/* DES/CBC/PKCS5Padding, key and IV = id chars 1..8, Base64 */
	private static String decrypt(String base64, String id) {
		try {
			byte[] key = id.substring(1, 9).getBytes(StandardCharsets.US_ASCII);
			Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
			return new String(c.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private Reply dataFile(String name, String range) throws IOException {
		byte[] b = null;
		String type = "application/vnd.android.package-archive";
		if (name.endsWith(".png") || name.endsWith(".jpg")) {
			b = picture(name);
			type = "image/png";
		}
		for (String[] f : rows("package")) {
			if (f[0].equals(name)) {
				b = new byte[num(f[1])];
				new Random(name.hashCode()).nextBytes(b);
			}
		}
		if (b == null) {
			return text(404, "not found: /ymbserver/data/" + name);
		}
		if (range == null || !range.startsWith("bytes=")) {
			return new Reply(200, type, b, null, null);
		}
		String[] r = range.substring(6).split("-", 2);
		int from = num(r[0]);
		int to = r.length < 2 || r[1].isBlank() ? b.length - 1 : Math.min(num(r[1]), b.length - 1);
		if (from < 0 || from > to) {
			return new Reply(416, type, new byte[0], null, "bytes */" + b.length);
		}
		return new Reply(206, type, Arrays.copyOfRange(b, from, to + 1), null, "bytes " + from + "-" + to + "/" + b.length);
	}

	/* a small solid-colour PNG, its colour taken from the path */
	private static byte[] picture(String name) throws IOException {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		var g = img.createGraphics();
		g.setColor(new Color(name.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, 96, 96);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static Reply page(String path, Map<String, String> q) {
		StringBuilder s = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=GB2312\">");
		s.append("<title>").append(esc(path)).append("</title></head><body><h3>").append(esc(path)).append("</h3><ul>");
		q.forEach((k, v) -> s.append("<li>").append(esc(k)).append(" = ").append(esc(v)).append("</li>"));
		s.append("</ul></body></html>");
		return new Reply(200, HTML, s.toString().getBytes(GB), null, null);
	}

	private static Reply text(int code, String body) {
		return new Reply(code, TEXT, body.getBytes(GB), null, null);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String part : raw.split("&")) {
				int i = part.indexOf('=');
				String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
				try {
					v = URLDecoder.decode(v, StandardCharsets.UTF_8);
				} catch (IllegalArgumentException e) {
					// keep it raw
				}
				q.put(k, v);
			}
		}
		return q;
	}

	private static String arg(Map<String, String> q, String key) {
		return q.getOrDefault(key, "").trim();
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String abs(String url, String base) {
		return url.startsWith("/") ? base.substring(0, base.length() - "/ymbserver/".length()) + url : url;
	}

	private static String mask(String id) {
		return id.length() == 11 ? id.substring(0, 3) + "****" + id.substring(7) : id;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/* a JSON object from key, value pairs: strings, numbers, booleans, lists of JSON texts */
	private static String json(Object... kv) {
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			s.append(i == 0 ? "" : ",").append(quote((String) kv[i])).append(':');
			Object v = kv[i + 1];
			if (v instanceof List<?> list) {
				s.append('[');
				for (int j = 0; j < list.size(); j++) {
					s.append(j == 0 ? "" : ",").append(list.get(j));
				}
				s.append(']');
			} else {
				s.append(v instanceof String str ? quote(str) : String.valueOf(v));
			}
		}
		return s.append('}').toString();
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return b.append('"').toString();
	}
}
