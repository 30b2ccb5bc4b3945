// The content server that stands in for the app's servers (the hosts in stubs/hosts point here).
// Tests and the start command run it in-process on port 80; it answers from its own state and
// from the data files under stubs/server/data, and keeps what the app sends it.
package stubserver;

import cn.tellarel.proto.ProtoVideoInfo;

import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {
	public static final int PORT = 80;
	public static final Path DATA = Paths.get("stubs/server/data");
	private static StubServer instance;

	/** A request: its method, host, path, query parameters and body. */
	public static final class Request {
		public String method, host, path;
		public Map<String, String> query = new LinkedHashMap<String, String>();
		public byte[] body;

		public Map<String, String> form() {
			return parse(new String(body, StandardCharsets.UTF_8));
		}
	}

	/** An answer: status, content type and body. */
	public static final class Response {
		final int status;
		final String type;
		final byte[] body;

		public Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Response text(String s) {
			return new Response(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}
	}

	interface Route {
		Response answer(Request r) throws IOException;
	}

	/** Every request that came in, in order. */
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** The jsondata of each log upload. */
	public final List<String> logBatches = Collections.synchronizedList(new ArrayList<String>());
	/** The body of each crash upload. */
	public final List<String> crashUploads = Collections.synchronizedList(new ArrayList<String>());
	/** What the log upload answers: the level and the batch size the app is to use. */
	public volatile String logLevel = "511";
	public volatile String logLine = "20";
	/** The requests of each play-times, play-error report and fetched play url. */
	public final List<Map<String, String>> playTimes = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<Map<String, String>> playErrors = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<String> playUrlsGiven = Collections.synchronizedList(new ArrayList<String>());
	/** WeChat login: ucodes handed out with a QR code, and the uid of each whose login is confirmed. */
	public final List<String> ucodes = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, String> logins = Collections.synchronizedMap(new HashMap<String, String>());
	/** Paths that answer 500 while listed. */
	public final List<String> failing = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer http;
	private final Map<String, Route> routes = new HashMap<String, Route>();

	private StubServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		routes.put("/report", r -> {
			logBatches.add(r.form().get("jsondata"));
			return Response.text("{\"code\":1,\"level\":\"" + logLevel + "\",\"line\":\"" + logLine + "\"}");
		});
		routes.put("/clientUpload.php", r -> {
			crashUploads.add(new String(r.body, StandardCharsets.UTF_8));
			return Response.text("ok");
		});
		// the carousel's short-video list: shortvideo/<lid>.json, or all.json without a lid
		routes.put("/shortvideo", r -> dataFile("/shortvideo/" + r.query.getOrDefault("lid", "all") + ".json"));
		for (Path file : Files.newDirectoryStream(DATA.resolve("media/episodes"), "*.txtpb")) {
			String meid = file.getFileName().toString().replace(".txtpb", "");
			routes.put("/media/episodes/" + meid, r -> new Response(200, "application/x-protobuf", videoInfo(meid).toByteArray()));
		}
		routes.put("/media/playurl", r -> {
			// A fresh url of the episode numbered by edition: its first definition's, with a new token.
			ProtoVideoInfo.Definition def = null;
			for (ProtoVideoInfo.Episode e : videoInfo(r.query.get("meid")).getEpisodesList()) {
				if (String.valueOf(e.getEpisodeNo()).equals(r.query.get("edition"))) {
					def = e.getSources(0).getDefinitions(0);
				}
			}
			if (def == null || def.getUrl().isEmpty()) {
				return new Response(404, "text/plain", new byte[0]);
			}
			String url = def.getUrl() + "?fresh=" + (playUrlsGiven.size() + 1);
			playUrlsGiven.add(url);
			return Response.text(url);
		});
		routes.put("/media/playtimes", r -> {
			playTimes.add(r.query);
			return Response.text("{\"code\":1}");
		});
		routes.put("/media/playerror", r -> {
			playErrors.add(r.query);
			return Response.text("{\"code\":1}");
		});
		routes.put("/weixintv/loginqrcode", r -> {
			String ucode = r.query.getOrDefault("ucode", "");
			if (ucode.isEmpty()) {
				ucode = "u" + (ucodes.size() + 1) + "-" + r.query.get("bdid");
			}
			ucodes.add(ucode);
			return Response.text("{\"code\":1,\"message\":\"http://api.cloudbox.example/weixintv/qrcode.png?ucode=" + ucode
					+ "\",\"ucode\":\"" + ucode + "\"}");
		});
		routes.put("/user/userInfo", r -> {
			String uid = logins.get(r.query.get("ucode"));
			return Response.text(uid == null ? "{\"code\":0}" : "{\"code\":1,\"result\":{\"uid\":\"" + uid + "\"}}");
		});
		routes.put("/user/heartbeat", r -> Response.text(heartbeatSigned(r) ? "{\"code\":1}" : "{\"code\":0}"));
		routes.put("/live/station", r -> dataFile("/live/station-" + r.query.get("id") + ".json"));
		http.start();
	}

	/** The phone confirms the login of a QR code's ucode; userInfo then answers its uid. */
	public void confirmLogin(String ucode, String uid) {
		logins.put(ucode, uid);
	}

	/** The video info of a meid, from its text-format data file. */
	static ProtoVideoInfo videoInfo(String meid) throws IOException {
		ProtoVideoInfo.Builder b = ProtoVideoInfo.newBuilder();
		TextFormat.merge(Files.readString(DATA.resolve("media/episodes/" + meid + ".txtpb")), b);
		return b.build();
	}

	/** Starts the server once per process and clears what it kept. */
	public static synchronized StubServer start() throws IOException {
		if (instance == null) {
			instance = new StubServer();
		}
		instance.reset();
		return instance;
	}

	void reset() {
		requests.clear();
		logBatches.clear();
		crashUploads.clear();
		failing.clear();
		playTimes.clear();
		playErrors.clear();
		playUrlsGiven.clear();
		ucodes.clear();
		logins.clear();
		logLevel = "511";
		logLine = "20";
	}

	/** The requests made to a path. */
	public List<Request> requestsTo(String path) {
		List<Request> found = new ArrayList<Request>();
		synchronized (requests) {
			for (Request r : requests) {
				if (r.path.equals(path)) {
					found.add(r);
				}
			}
		}
		return found;
	}

	private void handle(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.method = ex.getRequestMethod();
		r.host = ex.getRequestHeaders().getFirst("Host");
		r.path = ex.getRequestURI().getPath();
		if (ex.getRequestURI().getRawQuery() != null) {
			r.query = parse(ex.getRequestURI().getRawQuery());
		}
		r.body = readAll(ex.getRequestBody());
		requests.add(r);
		Response answer;
		try {
			Route route = routes.get(r.path);
			if (failing.contains(r.path)) {
				answer = new Response(500, "text/plain", new byte[0]);
			} else if (route != null) {
				answer = route.answer(r);
			} else {
				answer = dataFile(r.path);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			answer = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", answer.type);
		ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(answer.body);
		out.close();
	}

	/**
	 * Rebuilds a heartbeat's signature as the app makes it, from the device the ucode is bound to
	 * (data/user/devices: "ucode mac deviceId" lines), and tells whether the sent one matches.
	 */
	static boolean heartbeatSigned(Request r) throws IOException {
		for (String line : Files.readAllLines(DATA.resolve("user/devices"))) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 3 && f[0].equals(r.query.get("ucode"))) {
				String signature = md5(md5(f[1]) + "ucode=" + f[0] + "$timestamp=" + r.query.get("timestamp") + f[2]
						+ "<signature-secret>");
				return signature.equals(r.query.get("signature"));
			}
		}
		return false;
	}

	/** MD5 as 32 upper-case hex digits. */
	static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032X", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A file under stubs/server/data named by the path, or 404. */
	static Response dataFile(String path) throws IOException {
		Path file = DATA.resolve(path.substring(1)).normalize();
		if (!file.startsWith(DATA) || !Files.isRegularFile(file)) {
			return new Response(404, "text/plain", new byte[0]);
		}
		return new Response(200, "application/octet-stream", Files.readAllBytes(file));
	}

	static Map<String, String> parse(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}
