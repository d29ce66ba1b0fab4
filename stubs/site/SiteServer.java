// Stand-in for the web site the app reads (www.peldatra.L and the sister hosts in stubs/site/hosts): an
// HTTPS server on 127.0.0.1:443 that answers from stubs/site/data/site.json. Not the real site.

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves plain HTTP/1.1 over an SSL server socket rather than through com.sun.net.httpserver, which writes
 * the header name as "Set-cookie" while the JVM's HttpURLConnection looks "Set-Cookie" up case-sensitively.
 * One request per connection; every request is answered under the class lock.
 */
public class SiteServer {

	static final String DATA = "stubs/site/data/", HOSTS = "stubs/site/hosts", STORE = "target/site/site.p12", PASS = "peldatra";
	static final String SHARED = "peldatra.site.reset";
	static final int PAGE = 10;
	static final Pattern EMAIL = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	static final Pattern NAME = Pattern.compile("(?!.*[ _-]{2})[A-Za-z0-9åäöæøÅÄÖÆØ _-]{1,25}");
	static final Pattern PASSWORD = Pattern.compile("[A-Za-z0-9åäöæøÅÄÖÆØ _-]{6,}");
	static final String[] TYPES = {"", "Review", "Preview", "Article", "News", "", "", "", "eSports"};

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private static ServerSocket server;
	private static Map<String, Object> db;
	private static Map<String, Session> sessions;
	private static Map<String, String> tokens; // token -> the sid it was handed to, "" when none
	private static Map<String, Integer> views;
	private static List<Map<String, Object>> reports;
	private static Map<Integer, byte[]> uploads;
	private static byte[] thumbPng, imagePng, clip;
	private static int nextId;

	static final class Session {
		final String sid = hex(16), token = hex(8), authkey;
		final Map<String, Object> user;

		Session(Map<String, Object> user) {
			this.user = user;
			// the upload key is the user's: every session of that user hands out and takes the same one
			if (!user.containsKey("authkey")) user.put("authkey", hex(12));
			authkey = str(user.get("authkey"));
		}
	}

	static final class Req {
		String method, lang, path, name, type = "text/html; charset=utf-8", cookie, fileName;
		int status = 200;
		Map<String, String> a = new HashMap<String, String>();
		byte[] file;

		String get(String key) {
			return a.containsKey(key) ? a.get(key) : "";
		}
	}

	public static synchronized void start() {
		if (server != null || System.getProperties().get(SHARED) != null) return;
		try {
			reset();
			if (!new File(STORE).exists()) makeCertificate();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(STORE)) {
				keys.load(in, PASS.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, PASS.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			// The address the app's JVM resolves the hosts to: the first entry of its hosts file.
			String hosts = System.getProperty("jdk.net.hosts.file"), address = "127.0.0.1";
			for (String line : hosts == null ? new ArrayList<String>() : Files.readAllLines(Paths.get(hosts))) {
				if (!line.startsWith("#") && !line.trim().isEmpty()) {
					address = line.trim().split("\\s+")[0];
					break;
				}
			}
			server = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName(address));
			final ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "site");
					t.setDaemon(true);
					return t;
				}
			});
			workers.execute(new Runnable() {
				@Override
				public void run() {
					while (!server.isClosed()) {
						try {
							final Socket socket = server.accept();
							workers.execute(new Runnable() {
								@Override
								public void run() {
									serve(socket);
								}
							});
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
			// a copy of this class in another class loader of the JVM (a test sandbox) resets this server
			System.getProperties().put(SHARED, new Runnable() {
				@Override
				public void run() {
					reset();
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException("the stand-in site did not start", e);
		}
	}

	public static synchronized void reset() {
		Object shared = System.getProperties().get(SHARED);
		if (server == null && shared instanceof Runnable) {
			((Runnable) shared).run();
			return;
		}
		try {
			db = cast(new Json(new String(Files.readAllBytes(Paths.get(DATA + "site.json")), StandardCharsets.UTF_8)).value());
			thumbPng = Files.readAllBytes(Paths.get(DATA + "thumb.png"));
			imagePng = Files.readAllBytes(Paths.get(DATA + "image.png"));
			clip = Files.readAllBytes(Paths.get(DATA + "clip.mp4"));
		} catch (IOException e) {
			throw new IllegalStateException("the stand-in site's content did not load", e);
		}
		sessions = new HashMap<String, Session>();
		tokens = new HashMap<String, String>();
		views = new HashMap<String, Integer>();
		reports = new ArrayList<Map<String, Object>>();
		uploads = new HashMap<Integer, byte[]>();
		nextId = num(db.get("nextId"));
		// stream times are stored as minutes from now
		long now = System.currentTimeMillis();
		for (Map<String, Object> stream : table("streams")) {
			stream.put("startMs", now + num(stream.get("startIn")) * 60000L);
			stream.put("endMs", now + (num(stream.get("startIn")) + num(stream.get("minutes"))) * 60000L);
		}
	}

	/** How many views insert_grtv_stats.php counted for a type (normal, userVideo, liveStream) and an id. */
	public static synchronized int views(String type, int id) {
		Integer n = views.get(type + ":" + id);
		return n == null ? 0 : n;
	}

	/** Changes one of the settings the feeds send (e.g. activePreroll to "true") until the next reset. */
	public static synchronized void setting(String key, Object value) throws Exception {
		Object shared = System.getProperties().get(SHARED);
		if (server == null && shared instanceof Runnable) {
			shared.getClass().getEnclosingClass().getMethod("setting", String.class, Object.class).invoke(null, key, value);
			return;
		}
		Map<String, Object> settings = cast(db.get("settings"));
		settings.put(key, value);
	}

	/** The abuse reports profile_videos.php recorded since the last reset (videoId, type, email, userId), as text. */
	public static synchronized String reports() throws Exception {
		Object shared = System.getProperties().get(SHARED);
		if (server == null && shared instanceof Runnable) {
			return (String) shared.getClass().getEnclosingClass().getMethod("reports").invoke(null);
		}
		return reports.toString();
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Stand-in site on https://127.0.0.1:" + server.getLocalPort() + "/");
		Thread.currentThread().join();
	}

	static void makeCertificate() throws IOException, InterruptedException {
		new File(STORE).getParentFile().mkdirs();
		StringBuilder san = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get(HOSTS), StandardCharsets.UTF_8)) {
			String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
			for (int i = 1; i < words.length; i++) san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(words[i]);
		}
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-keystore", STORE, "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS, "-alias", "site",
				"-dname", "CN=www.peldatra.eu", "-validity", "3650", "-ext", san.toString()).inheritIO().start();
		if (p.waitFor() != 0) throw new IOException("keytool could not make " + STORE);
	}

	// ---- transport

	static void serve(Socket socket) {
		try {
			socket.setSoTimeout(30000);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String[] request = line(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String h = line(in); !h.isEmpty(); h = line(in)) {
				headers.put(h.replaceAll(":.*", "").trim().toLowerCase(Locale.ROOT), h.replaceAll("^[^:]*:", "").trim());
			}
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
				for (int n; (n = Integer.parseInt(line(in).replaceAll(";.*", "").trim(), 16)) > 0; line(in)) body.write(read(in, n));
				while (!line(in).isEmpty()) {
					// trailer lines
				}
			} else if (headers.containsKey("content-length")) {
				body.write(read(in, Integer.parseInt(headers.get("content-length"))));
			}
			Req r = new Req();
			r.method = request[0];
			String host = String.valueOf(headers.get("host")).replaceAll(":.*", "").toLowerCase(Locale.ROOT);
			String[] labels = host.split("\\.");
			// the language is the host's country label: www.peldatra.L, www.<site>.L.example
			r.lang = host.startsWith("www.peldatra.") ? labels[labels.length - 1] : host.endsWith(".example") && labels.length == 4 ? labels[2] : "eu";
			String target = request.length > 1 ? request[1] : "/";
			r.path = target.replaceAll("\\?.*", "");
			r.name = r.path.substring(r.path.lastIndexOf('/') + 1);
			if (target.contains("?")) form(target.substring(target.indexOf('?') + 1), r.a);
			String type = String.valueOf(headers.get("content-type"));
			Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (type.startsWith("multipart/form-data") && boundary.find()) {
				multipart(body.toByteArray(), boundary.group(1), r);
			} else if (body.size() > 0) {
				// a form body k=v&k=v, decoded as a web server decodes it
				String text = body.toString("UTF-8");
				form(text, r.a);
			}
			Object answer;
			synchronized (SiteServer.class) {
				answer = route(r);
			}
			if (answer == null) {
				r.status = 404;
				r.type = "text/plain";
				answer = "Not found";
			} else if (answer instanceof Map || answer instanceof List) {
				r.type = "application/json; charset=utf-8";
				StringBuilder sb = new StringBuilder();
				write(sb, answer);
				answer = sb.toString();
			}
			byte[] bytes = answer instanceof byte[] ? (byte[]) answer : ((String) answer).getBytes(StandardCharsets.UTF_8);
			out.write(("HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + r.type + "\r\nContent-Length: " + bytes.length
					+ (r.cookie == null ? "" : "\r\nSet-Cookie: " + r.cookie) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(bytes);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
				// already gone
			}
		}
	}

	static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != '\n'; b.append((char) c)) {
			if (c < 0) throw new IOException("connection closed");
		}
		return b.toString().replace("\r", "");
	}

	static byte[] read(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		for (int got = 0, k; got < n; got += k) {
			if ((k = in.read(b, got, n - got)) < 0) throw new IOException("connection closed");
		}
		return b;
	}

	/** Splits k=v&k=v into decoded keys and values; a piece with no key name before an '=' is taken whole as a key with an empty value (blogListStaff). */
	static void form(String s, Map<String, String> into) {
		for (String part : s.split("&", -1)) {
			int eq = part.indexOf('=');
			if (eq > 0 && part.substring(0, eq).matches("[A-Za-z_][A-Za-z0-9_]*")) {
				into.put(part.substring(0, eq), decode(part.substring(eq + 1)));
			} else if (!part.isEmpty()) {
				into.put(decode(part), "");
			}
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			return s;
		}
	}

	static void multipart(byte[] body, String boundary, Req r) {
		byte[] dash = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		for (int at = indexOf(body, dash, 0); at >= 0 && at + dash.length + 2 <= body.length && body[at + dash.length] != '-'; ) {
			int head = at + dash.length + 2;
			int data = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
			int end = data < 0 ? -1 : indexOf(body, next, data + 4);
			if (end < 0) return;
			String headers = new String(body, head, data - head, StandardCharsets.UTF_8);
			Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(headers), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			byte[] content = Arrays.copyOfRange(body, data + 4, end);
			if (file.find()) {
				r.file = content;
				r.fileName = file.group(1);
			} else if (name.find()) {
				r.a.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
			at = end + 2;
		}
	}

	static int indexOf(byte[] in, byte[] what, int from) {
		outer:
		for (int i = from; i <= in.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (in[i + j] != what[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	// ---- addresses

	static Object route(Req r) {
		boolean post = r.method.equals("POST");
		List<Object> rows = new ArrayList<Object>();
		switch (r.name) {
			case "splash_app_v14.php":
				return splash(r);
			case "texts_app.php":
				if (r.a.containsKey("id")) return article(r, num(r.a.get("id")));
				for (Map<String, Object> t : table("texts")) {
					if (num(t.get("type")) == num(r.a.get("textTypeId")) && !is(t, "sponsored")) rows.add(item("text", t, r.lang));
				}
				return withSettings(page(r, rows, "items"));
			case "searchsponsored.php":
				for (Map<String, Object> t : table("texts")) {
					if (is(t, "sponsored")) rows.add(item("text", t, r.lang));
				}
				return o("texts", rows);
			case "grtv_app_v14.php":
				for (Map<String, Object> v : table("videos")) rows.add(item("video", v, r.lang));
				return withSettings(page(r, rows, "items"));
			case "forum.php":
				if (!r.a.containsKey("forum")) return forums(r);
				return page(r, threads(find(table("forums"), "id", num(r.a.get("forum"))), r.lang), "items").get("items");
			case "livefeed_app_v14.php":
				for (Map<String, Object> e : table("livefeed")) rows.add(item("live", e, r.lang));
				Map<String, Object> feed = page(r, rows, "items");
				feed.put("token", token(r.get("sid")));
				return feed;
			case "livefeed.php":
				return post ? newPost(r, "livefeed") : null;
			case "user_videos.php":
				Session s = sessions.get(r.get("sid"));
				boolean mine = r.get("filter").equals("mine");
				for (Map<String, Object> v : table("userVideos")) {
					if (mine ? s != null && num(v.get("userId")) == num(s.user.get("id")) : num(v.get("status")) == 5) rows.add(item("user", v, r.lang));
				}
				// only the "all" listing is paged
				Map<String, Object> videos = mine ? o("nrFoundRows", rows.size(), "items", rows) : page(r, rows, "items");
				if (s != null) videos.put("authkey", s.authkey);
				return videos;
			case "blogs_app.php":
				for (Map<String, Object> b : table("blogs")) {
					if (is(user(b), "staff") == r.a.containsKey("blogListStaff")) rows.add(item("blog", b, r.lang));
				}
				return page(r, rows, "entries");
			case "blogs.php":
				for (Map<String, Object> b : table("blogs")) {
					if (str(user(b).get("username")).equalsIgnoreCase(r.get("id"))) rows.add(item("blogPost", b, r.lang));
				}
				return page(r, rows, "items");
			case "search.php":
				return search(r, r.get("search").trim().toLowerCase(Locale.ROOT));
			case "gallery_app_v2_1_4.php":
				return gallery(r, num(r.a.get("textid")));
			case "notifications.php":
				return notifications(r);
			case "comments_app.php":
			case "blogs_app_v15.php":
			case "forum_app_v15.php":
				return post ? newPost(r, threadKey(r)) : comments(r, threadKey(r));
			case "loginregister.php":
				return account(r);
			case "logout.php":
				Session ended = sessions.remove(r.get("sid"));
				if (ended != null) tokens.remove(ended.token);
				return o("loginResult", ended != null ? "1" : "0");
			case "profile_videos.php":
				return abuse(r);
			case "insert_grtv_stats.php":
				String key = r.get("type") + ":" + num(r.a.get("id"));
				views.put(key, views.containsKey(key) ? views.get(key) + 1 : 1);
				return o("result", "1", "views", views.get(key));
			case "upload_video.php":
				return post ? upload(r) : null;
			case "about.php":
				return html("About", str(db.get("about")));
			case "ads_embed.php":
				return html("Advertisement", "<div style=\"text-align:center;padding:20px;background:#eee\">Advertisement</div>");
			default:
		}
		if (r.path.startsWith("/termsofuse")) return html("Terms of use", str(db.get("terms")));
		Matcher text = Pattern.compile("/text/(\\d+)/?").matcher(r.path);
		return text.matches() ? article(r, Integer.parseInt(text.group(1))) : media(r);
	}

	/** Page P of rows (page 1 when none is asked), or pages 1 to P with reloadingSoFar. */
	static Map<String, Object> page(Req r, List<Object> rows, String key) {
		int page = Math.max(1, num(r.a.get("page")));
		int to = Math.min(rows.size(), page * PAGE);
		int from = Math.min(to, r.a.containsKey("reloadingSoFar") ? 0 : (page - 1) * PAGE);
		return o("nrFoundRows", rows.size(), key, new ArrayList<Object>(rows.subList(from, to)));
	}

	static Map<String, Object> withSettings(Map<String, Object> feed) {
		feed.put("settings", db.get("settings"));
		return feed;
	}

	static Object splash(Req r) {
		List<Map<String, Object>> placards = new ArrayList<Map<String, Object>>(table("placards"));
		Collections.sort(placards, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> x, Map<String, Object> y) {
				// as the app orders them on a refresh: live streams on top, then the highest sortorder first
				boolean liveX = str(x.get("type")).equals("LiveStream"), liveY = str(y.get("type")).equals("LiveStream");
				return liveX != liveY ? (liveX ? -1 : 1) : num(y.get("sort")) - num(x.get("sort"));
			}
		});
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> p : placards) {
			String type = str(p.get("type"));
			int ref = num(p.get("ref"));
			if (type.equals("LiveStream")) {
				Map<String, Object> s = find(table("streams"), "id", ref);
				if (lng(s.get("endMs")) > System.currentTimeMillis()) {
					items.add(o("type", type, "id", ref, "title", s.get("title"), "start", TIME.format(new Date(lng(s.get("startMs")))), "embedCode", s.get("embed")));
				}
				continue;
			}
			Map<String, Object> item = o("type", type, "placardId", p.get("id"), "placardHeader", p.get("header"), "placardText", p.get("text"));
			if (type.equals("text")) {
				Map<String, Object> t = find(table("texts"), "id", ref);
				item.putAll(o("mediaPath", image(r.lang, "text/" + ref + "_w650.png"), "sortorder", p.get("sort"), "publishDate", t.get("date"),
						"link", site(r.lang) + "/text/" + ref + "/", "textId", ref, "typeTrans", TYPES[num(t.get("type"))]));
			} else if (type.equals("video")) {
				Map<String, Object> v = find(table("videos"), "id", ref);
				item.putAll(o("mediaPath", image(r.lang, "grtv/" + ref + "_w650.png"), "sortorder", p.get("sort"), "publishDate", v.get("date"),
						"link", "https://www.gamesite." + r.lang + ".example/grtv/?id=" + ref, "grtvId", ref, "filename", v.get("filename"), "typeTrans", "Video"));
			} else {
				Map<String, Object> b = find(table("blogs"), "id", ref), author = user(b);
				item.putAll(o("mediaPath", site(r.lang) + "/media/forum/" + r.lang + "/" + b.get("postId") + "_w650.png", "sortorder", p.get("sort"),
						"publishDate", b.get("date"), "link", blogUrl(b, r.lang), "blogId", ref, "postId", b.get("postId"), "blogMessage", b.get("message"),
						"blogImagePath", b.get("image"), "avatar", author.get("avatar"), "username", author.get("username"), "typeTrans", "Blog"));
			}
			items.add(item);
		}
		return o("settings", db.get("settings"), "nrFoundRows", items.size(), "items", items);
	}

	static Object article(Req r, int id) {
		Map<String, Object> t = find(table("texts"), "id", id);
		if (t == null) {
			r.status = 404;
			return html("Not found", "<p>This text does not exist.</p>");
		}
		StringBuilder b = new StringBuilder("<h1>").append(esc(t.get("header"))).append("</h1><p><small>").append(TYPES[num(t.get("type"))])
				.append(" &middot; ").append(t.get("date")).append("</small></p><img src=\"").append(image(r.lang, "text/" + id + "_w650.png"))
				.append("\" style=\"width:100%\"><p><b>").append(esc(t.get("intro"))).append("</b></p><p>").append(esc(t.get("body"))).append("</p>");
		List<Map<String, Object>> media = galleryOf(id);
		if (!media.isEmpty()) {
			// TextViewActivity hands androidjs.linkToGallery(textId, mediaId) to the gallery screen
			b.append("<p><a href=\"#\" onclick=\"androidjs.linkToGallery(").append(id).append(", ").append(media.get(0).get("id"))
					.append(");return false;\">Gallery (").append(media.size()).append(")</a></p>");
		}
		return html(str(t.get("header")), b.toString());
	}

	static Object forums(Req r) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> f : table("forums")) {
			List<Object> threads = threads(f, r.lang);
			Map<String, Object> latest = o("lastPostTime", "", "subject", "");
			for (Object t : threads) {
				Map<String, Object> thread = cast(t);
				if (str(thread.get("lastPostTime")).compareTo(str(latest.get("lastPostTime"))) > 0) latest = thread;
			}
			out.add(o("id", f.get("id"), "name", f.get("name"), "description", f.get("description"), "lastPostTime", latest.get("lastPostTime"),
					"subject", latest.get("subject"), "nrThreads", threads.size()));
		}
		return out;
	}

	/** A forum's threads, sticky first, then by latest post; the forum flagged "texts" lists the texts that have comments. */
	static List<Object> threads(Map<String, Object> forum, String lang) {
		List<Object> out = new ArrayList<Object>();
		if (forum == null) return out;
		int fid = num(forum.get("id"));
		boolean texts = is(forum, "texts");
		for (Map<String, Object> t : table(texts ? "texts" : "threads")) {
			List<Map<String, Object>> posts = posts((texts ? "text:" : "forum:") + t.get("id"), false);
			if (posts.isEmpty() || !texts && num(t.get("forumId")) != fid) continue;
			Map<String, Object> thread = texts ? o("textId", t.get("id")) : o("id", t.get("id"));
			thread.putAll(o("forumId", fid, "subject", t.get(texts ? "header" : "subject"), "firstUsername", user(posts.get(posts.size() - 1)).get("username"),
					"lastPostTime", posts.get(0).get("date"), "lastUsername", user(posts.get(0)).get("username")));
			if (texts) {
				thread.putAll(o("textTypeId", t.get("type"), "websiteURL", site(lang) + "/text/" + t.get("id") + "/"));
			} else {
				thread.putAll(o("sticky", num(t.get("sticky")), "closedMotivation", str(t.get("closed")), "websiteURL", site(lang) + "/forum/" + fid + "/" + t.get("id") + "/"));
			}
			out.add(thread);
		}
		Collections.sort(out, new Comparator<Object>() {
			@Override
			public int compare(Object x, Object y) {
				Map<String, Object> a = cast(x), b = cast(y);
				int sticky = num(b.get("sticky")) - num(a.get("sticky"));
				return sticky != 0 ? sticky : str(b.get("lastPostTime")).compareTo(str(a.get("lastPostTime")));
			}
		});
		return out;
	}

	static Object search(Req r, String q) {
		Map<String, Object> out = o();
		String[][] sections = {{"texts", "texts", "text", "header intro body"}, {"grtv", "videos", "video", "title description"},
				{"usertv", "userVideos", "user", "title description tags"}, {"blogs", "blogs", "blog", "subject intro message"}, {"livefeed", "livefeed", "live", "message"}};
		for (String[] s : sections) {
			List<Object> rows = new ArrayList<Object>();
			for (Map<String, Object> m : table(s[1])) {
				boolean shown = !is(m, "sponsored") && (!m.containsKey("status") || num(m.get("status")) == 5);
				if (!q.isEmpty() && shown && matches(q, m, s[3].split(" "))) rows.add(item(s[2], m, r.lang));
			}
			out.put(s[0], rows);
		}
		List<Object> forums = new ArrayList<Object>();
		for (Map<String, Object> f : table("forums")) {
			for (Object t : is(f, "texts") || q.isEmpty() ? new ArrayList<Object>() : threads(f, r.lang)) {
				Map<String, Object> thread = cast(t);
				boolean hit = matches(q, thread, "subject");
				for (Map<String, Object> p : posts("forum:" + thread.get("id"), false)) hit = hit || matches(q, p, "message");
				if (hit) forums.add(thread);
			}
		}
		out.put("forums", forums);
		return out;
	}

	static boolean matches(String q, Map<String, Object> m, String... keys) {
		for (String k : keys) {
			if (str(m.get(k)).toLowerCase(Locale.ROOT).contains(q)) return true;
		}
		return false;
	}

	static List<Map<String, Object>> galleryOf(int textId) {
		Map<String, Object> all = galleries();
		return all.containsKey(String.valueOf(textId)) ? list(all, String.valueOf(textId)) : new ArrayList<Map<String, Object>>();
	}

	static Map<String, Object> galleries() {
		return cast(db.get("galleries"));
	}

	static Object gallery(Req r, int textId) {
		Map<String, Object> t = find(table("texts"), "id", textId);
		List<Object> items = new ArrayList<Object>();
		int images = 0;
		for (Map<String, Object> m : galleryOf(textId)) {
			String base = site(r.lang) + "/media/gallery/" + textId + "/" + m.get("id");
			boolean video = str(m.get("type")).equals("video");
			Map<String, Object> item = o("itemType", video ? "video" : "image", video ? "id" : "mediaId", m.get("id"), "path", base + ".png",
					"thumbPath", base + "_thumb.png", "title", m.get("title"));
			if (video) {
				item.putAll(o("filename", m.get("filename"), "description", m.get("description"), "publishDate", m.get("date")));
			} else {
				images++;
			}
			items.add(item);
		}
		return o("header", t == null ? "" : t.get("header"), "imagesNr", images, "videosNr", items.size() - images, "totalItems", items.size(), "items", items);
	}

	static Object notifications(Req r) {
		Session s = sessions.get(r.get("sid"));
		long now = System.currentTimeMillis();
		List<Object> streams = new ArrayList<Object>(), ready = new ArrayList<Object>();
		for (Map<String, Object> st : table("streams")) {
			if (lng(st.get("startMs")) <= now && now < lng(st.get("endMs"))) {
				streams.add(o("id", st.get("id"), "title", st.get("title"), "startStamp", lng(st.get("startMs")) / 1000, "endStamp", lng(st.get("endMs")) / 1000,
						"embedCode", st.get("embed")));
			}
		}
		// new for a user: the ready videos it uploaded here, oldest first, since the app keeps the latest stamp it has seen
		List<Map<String, Object>> videos = table("userVideos");
		for (int i = videos.size() - 1; s != null && i >= 0; i--) {
			Map<String, Object> v = videos.get(i);
			if (v.containsKey("stamp") && num(v.get("status")) == 5 && num(v.get("userId")) == num(s.user.get("id"))) {
				Map<String, Object> item = item("user", v, r.lang);
				item.put("publishDateStamp", lng(v.get("stamp")) / 1000);
				ready.add(item);
			}
		}
		Map<String, Object> out = o("total", table("arapp").size() + streams.size() + ready.size());
		// the app reads the last element of each array present, so empty arrays are left out
		if (!table("arapp").isEmpty()) out.put("arapp", table("arapp"));
		if (!streams.isEmpty()) out.put("livestream", streams);
		if (!ready.isEmpty()) out.put("uservideos", ready);
		return out;
	}

	// ---- comments and posts

	/** The thread a comment address names: text:ID (an article, also from the forum), forum:ID, blog:ID, grtv:ID, user:ID, or live. */
	static String threadKey(Req r) {
		if (r.name.equals("blogs_app_v15.php")) return "blog:" + num(r.a.get("id2"));
		if (r.name.equals("forum_app_v15.php")) return r.a.containsKey("text") ? "text:" + num(r.a.get("text")) : "forum:" + num(r.a.get("thread"));
		String[][] kinds = {{"blog", "blog", "threadId"}, {"forum", "forum", "threadId"}, {"grtvId", "grtv", "grtvId"}, {"userVideoId", "user", "userVideoId"},
				{"threadId", "text", "threadId"}};
		for (String[] k : kinds) {
			if (r.a.containsKey(k[0])) return k[1] + ":" + num(r.a.get(k[2]));
		}
		return "live";
	}

	/** A thread's posts, newest first. */
	static List<Map<String, Object>> posts(String key, boolean create) {
		Map<String, Object> all = cast(db.get("posts"));
		if (create && !all.containsKey(key)) all.put(key, new ArrayList<Object>());
		return all.containsKey(key) ? list(all, key) : new ArrayList<Map<String, Object>>();
	}

	static Object comments(Req r, String key) {
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> p : posts(key, false)) rows.add(item("comment", p, r.lang));
		return o("token", token(r.get("sid")), "posts", page(r, rows, "posts").get("posts"), "thread", o("nrPosts", rows.size()));
	}

	/** The token a list answer hands out: the session's own, or one any session may use when the list was read logged out. */
	static String token(String sid) {
		Session s = sessions.get(sid);
		String t = s != null ? s.token : hex(8);
		tokens.put(t, s != null ? s.sid : "");
		return t;
	}

	static boolean threadOpen(String key) {
		String[] k = key.split(":");
		int id = k.length > 1 ? Integer.parseInt(k[1]) : 0;
		if (k[0].equals("grtv")) {
			boolean found = find(table("videos"), "id", id) != null;
			for (String text : galleries().keySet()) found = found || find(galleryOf(Integer.parseInt(text)), "id", id) != null;
			return found;
		}
		if (k[0].equals("forum")) {
			Map<String, Object> thread = find(table("threads"), "id", id);
			return thread != null && str(thread.get("closed")).isEmpty();
		}
		String[][] tables = {{"text", "texts"}, {"user", "userVideos"}, {"blog", "blogs"}};
		for (String[] t : tables) {
			if (k[0].equals(t[0])) return find(table(t[1]), "id", id) != null;
		}
		return true;
	}

	static Object newPost(Req r, String key) {
		Session s = sessions.get(r.get("sid"));
		if (s == null) return o("postResult", "0");
		String owner = tokens.get(r.get("token"));
		if (owner == null || !(owner.isEmpty() || owner.equals(s.sid))) return o("postResult", "2", "authkey", token(s.sid));
		String message = r.get("message").trim();
		if (message.isEmpty() || !threadOpen(key)) return o("postResult", "3");
		if (key.equals("livefeed")) {
			table("livefeed").add(0, o("userId", s.user.get("id"), "message", message, "date", TIME.format(new Date())));
		} else {
			List<Map<String, Object>> posts = posts(key, true);
			// the app merges only posts whose modifiedStamp is above the newest one it holds
			long stamp = Math.max(System.currentTimeMillis(), posts.isEmpty() ? 0 : stamp(posts.get(0)) + 1);
			posts.add(0, o("id", nextId++, "userId", s.user.get("id"), "message", message, "date", TIME.format(new Date()), "stamp", stamp));
		}
		return o("postResult", "1");
	}

	static long stamp(Map<String, Object> post) {
		try {
			return post.containsKey("stamp") ? lng(post.get("stamp")) : TIME.parse(str(post.get("date"))).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	// ---- accounts, reports, uploads, files

	static Object account(Req r) {
		if (r.get("do").equals("login")) {
			Map<String, Object> u = userNamed(r.get("username"));
			return o("loginResult", u == null ? "-3" : !str(u.get("password")).equals(r.get("password")) ? "-5" : login(r, u));
		}
		if (r.get("do").equals("register")) {
			String email = r.get("userEmail").trim(), name = r.get("username2").trim(), password = r.get("userNewPassword");
			String code = email.isEmpty() ? "-13" : !EMAIL.matcher(email).matches() ? "-12" : name.isEmpty() ? "-11" : !NAME.matcher(name).matches() ? "-10"
					: userNamed(name) != null ? "-14" : password.isEmpty() ? "-8" : !PASSWORD.matcher(password).matches() ? "-7"
					: !password.equals(r.get("userConfirmPassword")) ? "-9" : !birthDate(r.get("userBirthDate")) ? "-6" : "0";
			if (code.equals("0")) {
				Map<String, Object> u = o("id", nextId++, "username", name, "password", password, "email", email, "birthDate", r.get("userBirthDate"), "avatar", "");
				table("users").add(u);
				login(r, u);
			}
			return o("loginResult", code);
		}
		// log check: only the sid
		return o("loginResult", sessions.containsKey(r.get("sid")) ? "0" : "-2");
	}

	static String login(Req r, Map<String, Object> user) {
		Session s = new Session(user);
		sessions.put(s.sid, s);
		tokens.put(s.token, s.sid);
		r.cookie = "sid=" + s.sid + "; Path=/";
		return "0";
	}

	static boolean birthDate(String date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		f.setLenient(false);
		try {
			Date d = f.parse(date);
			return date.matches("\\d{4}-\\d{2}-\\d{2}") && !d.after(new Date()) && d.after(f.parse("1900-01-01"));
		} catch (ParseException e) {
			return false;
		}
	}

	static Object abuse(Req r) {
		if (!EMAIL.matcher(r.get("email")).matches()) return o("postResult", "2", "message", "Please give a valid e-mail address.");
		if (num(r.a.get("type")) < 1) return o("postResult", "3", "message", "Please choose why you report this video.");
		Session s = sessions.get(r.get("sid"));
		reports.add(o("videoId", num(r.a.get("videoId")), "type", num(r.a.get("type")), "email", r.get("email"), "userId", s == null ? 0 : s.user.get("id")));
		return o("postResult", "1", "message", "Thank you. Our moderators will look at this video.");
	}

	static Object upload(Req r) {
		Session s = sessions.get(r.get("sid"));
		String refused = s == null ? "Please log in again." : !s.authkey.equals(r.get("authkey")) ? "The upload key is not valid: open your videos again."
				: r.file == null || r.file.length == 0 ? "No video file was sent." : r.get("title").trim().isEmpty() ? "A title is needed." : null;
		if (refused != null) return o("postResult", "0", "message", refused);
		int id = nextId++;
		uploads.put(id, r.file);
		table("userVideos").add(0, o("id", id, "userId", s.user.get("id"), "title", r.get("title").trim(), "description", r.get("description"), "tags", r.get("tags"),
				"date", TIME.format(new Date()), "status", 5, "stamp", System.currentTimeMillis(), "original", r.fileName));
		return o("postResult", "1", "id", String.valueOf(id));
	}

	/** Images under /media/ and /lay/ (placeholders), and the video files the content names. */
	static Object media(Req r) {
		String p = r.path.toLowerCase(Locale.ROOT);
		if ((p.startsWith("/media/") || p.startsWith("/lay/")) && p.matches(".*\\.(png|jpe?g|gif)")) {
			r.type = "image/png";
			// Every image path gets one of two fixed PNGs, chosen by whether the path names a
			// small size, whereas the site itself serves each picture.
			return p.matches(".*(thumb|118x87|145x107|w170|avatar).*") ? thumbPng : imagePng;
		}
		r.type = "video/mp4";
		Matcher user = Pattern.compile("/user/(\\d+)\\.mp4").matcher(p);
		if (user.matches()) {
			int id = Integer.parseInt(user.group(1));
			return uploads.containsKey(id) ? uploads.get(id) : find(table("userVideos"), "id", id) != null ? clip : null;
		}
		String file = p.startsWith("/mp4/") ? p.substring(5) : p.substring(1);
		List<Map<String, Object>> named = new ArrayList<Map<String, Object>>(table("videos"));
		for (String text : galleries().keySet()) named.addAll(galleryOf(Integer.parseInt(text)));
		for (Map<String, Object> v : named) {
			// Each known video filename, like each stream embed path below, gets the same clip,
			// whereas the site itself serves each video's own file.
			if (file.equals(v.get("filename"))) return clip;
		}
		for (Map<String, Object> st : table("streams")) {
			if (str(st.get("embed")).endsWith(r.path)) return clip;
		}
		return null;
	}

	// ---- rows as the app reads them

	static String site(String lang) {
		return "https://www.peldatra." + lang;
	}

	static String image(String lang, String path) {
		return "https://www.newssite." + lang + ".example/media/" + path;
	}

	static String blogUrl(Map<String, Object> b, String lang) {
		return site(lang) + "/blogs/" + str(user(b).get("username")).replace(' ', '+') + "/" + b.get("id") + "/";
	}

	static Map<String, Object> item(String kind, Map<String, Object> m, String lang) {
		Object id = m.get("id");
		Map<String, Object> author = user(m);
		if (kind.equals("text")) {
			return o("id", id, "header", m.get("header"), "introduction", m.get("intro"), "startpageText", str(m.get("body")).replaceAll("(?<=\\.) .*", ""),
					"thumbnail", image(lang, "text/" + id + "_118x87.png"), "publishDate", m.get("date"), "websiteURL", site(lang) + "/text/" + id + "/");
		} else if (kind.equals("video")) {
			return o("id", id, "title", m.get("title"), "description", m.get("description"), "publishDate", m.get("date"), "filename", m.get("filename"),
					"thumbnail", image(lang, "grtv/" + id + "_w170.png"), "artImage", image(lang, "grtv/" + id + "_w650.png"));
		} else if (kind.equals("user")) {
			return o("id", id, "jobStatus", m.get("status"), "title", m.get("title"), "description", m.get("description"), "filename", id + ".mp4",
					"publishDate", m.get("date"), "thumb", image(lang, "grtv/user/" + id + "118x87.png"), "artImage", image(lang, "grtv/user/" + id + "_w650.png"),
					"shareUrl", "https://www.gamesite." + lang + ".example/grtv/user/" + id + "/");
		} else if (kind.equals("live")) {
			return o("userId", m.get("userId"), "message", m.get("message"), "created", m.get("date"), "username", author.get("username"), "avatar", author.get("avatar"));
		} else if (kind.equals("comment")) {
			return o("id", id, "userId", m.get("userId"), "username", author.get("username"), "message", m.get("message"), "created", m.get("date"),
					"avatar", author.get("avatar"), "modifiedStamp", stamp(m));
		} else if (kind.equals("blog")) {
			return o("id", id, "subject", m.get("subject"), "username", author.get("username"), "message", m.get("message"), "postId", m.get("postId"),
					"avatar", author.get("avatar"), "image", m.get("image"), "created", m.get("date"), "websiteURL", blogUrl(m, lang));
		}
		// one post of a user's blog (blogs.php): its id is the post, threadId the blog thread
		return o("threadId", id, "subject", m.get("subject"), "introduction", m.get("intro"), "message", m.get("message"), "created", m.get("date"),
				"id", m.get("postId"), "image", m.get("image"), "websiteURL", blogUrl(m, lang));
	}

	static Map<String, Object> user(Map<String, Object> owned) {
		Map<String, Object> u = find(table("users"), "id", num(owned.get("userId")));
		return u != null ? u : o("username", "Guest", "avatar", "");
	}

	static Map<String, Object> userNamed(String name) {
		for (Map<String, Object> u : table("users")) {
			if (str(u.get("username")).equalsIgnoreCase(name.trim())) return u;
		}
		return null;
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>"
				+ esc(title) + "</title></head><body>" + body + "</body></html>";
	}

	static String esc(Object s) {
		return str(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- data helpers, and a small JSON reader and writer

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static Map<String, Object> o(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	static <T> T cast(Object o) {
		return (T) o;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Map<String, Object> m, String key) {
		return (List<Map<String, Object>>) m.get(key);
	}

	static List<Map<String, Object>> table(String name) {
		return list(db, name);
	}

	static Map<String, Object> find(List<Map<String, Object>> rows, String key, int value) {
		for (Map<String, Object> row : rows) {
			if (num(row.get(key)) == value) return row;
		}
		return null;
	}

	static boolean is(Map<String, Object> m, String key) {
		return Boolean.TRUE.equals(m.get(key));
	}

	static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	static int num(Object o) {
		return (int) lng(o);
	}

	static long lng(Object o) {
		if (o instanceof Number) return ((Number) o).longValue();
		try {
			return Long.parseLong(str(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static void write(StringBuilder b, Object v) {
		if (v instanceof Map || v instanceof List) {
			boolean map = v instanceof Map;
			b.append(map ? '{' : '[');
			String sep = "";
			for (Object x : map ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
				b.append(sep);
				if (map) {
					write(b, String.valueOf(((Map.Entry<?, ?>) x).getKey()));
					b.append(':');
					x = ((Map.Entry<?, ?>) x).getValue();
				}
				write(b, x);
				sep = ",";
			}
			b.append(map ? '}' : ']');
		} else if (v == null || v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else {
			b.append('"');
			for (char c : v.toString().toCharArray()) {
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
	}

	static final class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			space();
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				List<Object> l = new ArrayList<Object>();
				i++;
				space();
				if (s.charAt(i) == (c == '{' ? '}' : ']')) {
					i++;
				} else {
					do {
						if (c == '{') {
							space();
							String key = string();
							space();
							i++; // the colon
							m.put(key, value());
						} else {
							l.add(value());
						}
						space();
					} while (s.charAt(i++) == ',');
				}
				return c == '{' ? m : l;
			}
			if (c == '"') return string();
			for (String word : new String[] {"true", "false", "null"}) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(start, i);
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private String string() {
			StringBuilder b = new StringBuilder();
			for (i++; s.charAt(i) != '"'; i++) {
				char c = s.charAt(i);
				if (c == '\\') {
					c = s.charAt(++i);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
						i += 4;
					} else {
						c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
					}
				}
				b.append(c);
			}
			i++;
			return b.toString();
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}
	}
}
