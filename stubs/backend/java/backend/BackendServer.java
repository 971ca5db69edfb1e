package backend;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.json.JSONObject;

/**
 * Backend stand-in (not part of the app): a small replacement of the app's backend for tests and
 * manual runs. Jetty 12 serves plain HTTP and socket.io 0.9 over a websocket on 127.0.0.1, by
 * default on ports 80 and 4321, with one handler; the app's host names point here through
 * stubs/hosts (-Djdk.net.hosts.file). GET paths of the same shape are told apart by Host.
 * State comes from stubs/backend/seed.json; /admin/<action> is the family side's command interface.
 */
public class BackendServer {
	static final String PICTURES = "pictures.senior-app.example";
	static final String BOOKS = "books.example";
	static final String UPDATES = "updates.senior-app.example";
	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
			.withZone(ZoneOffset.UTC);

	/**
	 * HTTPS besides the default ports: each host here has its own address in stubs/hosts (127.0.0.2
	 * on) and its own self-signed certificate in stubs/backend/tls.p12, which the tests trust. Not
	 * one address for all: AndroidAsync names no host in its TLS hello, and checks the name alone.
	 */
	static final String[] TLS_HOSTS = { "client.senior-app.example", "app.backend.example", "primary.host.example",
			"client.backend.example", "server.example" };
	static final int TLS_PORT = 443;
	private static final int[] DEFAULT_PORTS = { 80, 4321 };

	private static volatile BackendServer current;

	public final State state;
	final Events events;
	private final int[] ports;
	private Server jetty;

	public BackendServer(File seed, int... ports) throws Exception {
		this.state = new State(seed);
		this.events = new Events(this, state);
		this.ports = ports.length > 0 ? ports : DEFAULT_PORTS;
	}

	/** The state of the running server, for assertions. */
	public static State state() {
		return current.state;
	}

	/** The running server, or null. */
	public static BackendServer current() {
		return current;
	}

	public void start() throws Exception {
		jetty = new Server();
		for (int port : ports) {
			ServerConnector c = new ServerConnector(jetty);
			c.setHost("127.0.0.1");
			c.setPort(port);
			jetty.addConnector(c);
		}
		for (int i = 0; ports == DEFAULT_PORTS && i < TLS_HOSTS.length; i++) {
			SslContextFactory.Server tls = new SslContextFactory.Server();
			tls.setKeyStorePath("stubs/backend/tls.p12");
			tls.setKeyStorePassword("backend");
			tls.setCertAlias(TLS_HOSTS[i]);
			tls.setIncludeProtocols("TLSv1.2"); // AndroidAsync 2.1.9 loses the connection after a TLS 1.3 handshake
			ServerConnector c = new ServerConnector(jetty, tls);
			c.setHost("127.0.0." + (i + 2));
			c.setPort(TLS_PORT);
			jetty.addConnector(c);
		}
		WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(jetty, container -> {
			container.setMaxTextMessageSize(16 << 20);
			container.setIdleTimeout(Duration.ofMinutes(10));
			container.addMapping("/socket.io/1/websocket/*", (rq, rs, cb) -> {
				String path = rq.getHttpURI().getPath();
				return new Client(this, path.substring(path.lastIndexOf('/') + 1), null);
			});
		});
		ws.setHandler(new Http());
		jetty.setHandler(ws);
		jetty.start();
		current = this;
		log("started on 127.0.0.1 ports " + java.util.Arrays.toString(ports) + (ports == DEFAULT_PORTS ? ", https on 127.0.0.2-" + (TLS_HOSTS.length + 1) + " port " + TLS_PORT : "") + ", seed " + state.dir);
	}

	public void stop() throws Exception {
		jetty.stop();
		if (current == this) {
			current = null;
		}
	}

	/** One line to stdout and to the in-memory log. */
	void log(String line) {
		line = "[backend] " + line;
		System.out.println(line);
		synchronized (state.log) {
			state.log.add(line);
		}
	}

	/** The command interface in-process, e.g. admin("message", "from", "2", "to", "1", "text", "Hi"). */
	public JSONObject admin(String action, String... params) throws Exception {
		Map<String, String> p = new LinkedHashMap<>();
		for (int i = 0; i + 1 < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		return events.admin(action, p);
	}

	/** Starts a server with the default seed and ports unless one already answers on port 80. */
	public static void startUnlessRunning() throws Exception {
		try (java.net.Socket probe = new java.net.Socket("127.0.0.1", 80)) {
			return;
		} catch (java.io.IOException e) {
			new BackendServer(new File("stubs/backend/seed.json")).start();
		}
	}

	/** args: [seed file [port...]] */
	public static void main(String[] args) throws Exception {
		int[] ports = new int[Math.max(0, args.length - 1)];
		for (int i = 1; i < args.length; i++) {
			ports[i - 1] = Integer.parseInt(args[i]);
		}
		new BackendServer(new File(args.length > 0 ? args[0] : "stubs/backend/seed.json"), ports).start();
		Thread.currentThread().join();
	}

	/** Every HTTP request that is not a websocket upgrade. */
	public class Http extends Handler.Abstract {
		@Override
		public boolean handle(Request req, Response resp, Callback cb) throws Exception {
			String host = Request.getServerName(req);
			String path = req.getHttpURI().getPath();
			String method = req.getMethod();
			String[] seg = path.substring(1).split("/");
			int status = 200;
			String type = "text/plain";
			byte[] body = new byte[0];
			File file = null;
			if (path.startsWith("/admin/")) {
				Map<String, String> params = new LinkedHashMap<String, String>();
				for (Fields.Field f : Request.getParameters(req)) {
					params.put(f.getName(), f.getValue());
				}
				String action = path.substring(7);
				if (action.equals("log")) {
					synchronized (state.log) {
						body = (String.join("\n", state.log) + "\n").getBytes("UTF-8");
					}
				} else {
					JSONObject res;
					try {
						res = events.admin(action, params);
					} catch (Exception e) {
						res = new JSONObject().put("error", e.toString());
					}
					type = "application/json";
					synchronized (state) {
						body = res.toString(1).getBytes("UTF-8");
					}
				}
			} else if (path.startsWith("/socket.io/1")) {
				body = (UUID.randomUUID().toString().replace("-", "") + ":60:60:websocket").getBytes("UTF-8");
			} else if (path.startsWith("/wizard/") && method.equals("POST")) {
				Fields form = Request.getParameters(req);
				log("HTTP form " + path + " " + form.getNames().stream().map(n -> n + "=" + form.getValue(n)).collect(java.util.stream.Collectors.joining("&")));
				synchronized (state) {
					body = wizardForm(seg[1], form).getBytes("UTF-8");
				}
			} else if (host.equals(PICTURES) && seg.length == 2 && method.equals("POST")) {
				file = state.uploadFile(seg[0], seg[1]);
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), Request.asInputStream(req).readAllBytes());
				file = null;
			} else if (host.equals(PICTURES) && seg.length == 2) {
				file = state.pictureFile(seg[0], seg[1]);
			} else if (host.startsWith("profile-") && seg.length == 2) {
				file = state.profileFile(seg[0]);
				status = file == null ? 404 : 200;
			} else if (host.equals(BOOKS) && state.books.containsKey(seg[0])) {
				body = state.books.get(seg[0]);
				type = "application/epub+zip";
			} else if (host.equals(UPDATES)) {
				file = new File(new File(state.dir, "updates"), seg[0]);
			} else if (path.equals("/")) {
				resp.getHeaders().put(HttpHeader.SET_COOKIE, "io=" + UUID.randomUUID() + "; Path=/");
			} else {
				status = 404;
			}
			if (file != null) {
				if (file.isFile()) {
					body = Files.readAllBytes(file.toPath());
					type = file.getName().endsWith(".png") ? "image/png" : file.getName().endsWith(".jpg") ? "image/jpeg"
							: "application/octet-stream";
					resp.getHeaders().put(HttpHeader.LAST_MODIFIED, HTTP_DATE.format(Instant.ofEpochMilli(file.lastModified())));
				} else {
					status = 404;
				}
			}
			log((req.isSecure() ? "HTTPS " : "HTTP ") + method + " " + host + path + (req.getHttpURI().getQuery() != null ? "?" + req.getHttpURI().getQuery() : "")
					+ " -> " + status + " " + body.length + " bytes");
			resp.setStatus(status);
			resp.getHeaders().put(HttpHeader.CONTENT_TYPE, type);
			resp.getHeaders().put(HttpHeader.CONTENT_LENGTH, body.length);
			resp.write(true, ByteBuffer.wrap(body), cb);
			return true;
		}
	}

	/** POST /wizard/remotecreate and /wizard/register: a plain-text answer. */
	private String wizardForm(String name, Fields f) throws Exception {
		if (name.equals("remotecreate")) {
			String uuid = f.getValue("uuid");
			String email = f.getValue("email");
			if (uuid == null || uuid.isEmpty() || email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
					|| f.getValue("first") == null || f.getValue("first").isEmpty() || f.getValue("second") == null) {
				return "ERR";
			}
			state.tabletOrNew(uuid).put("pending", new JSONObject().put("email", email).put("first", f.getValue("first"))
					.put("second", f.getValue("second")));
			state.lastRemoteUuid = uuid;
			return "OK";
		}
		if (name.equals("register")) {
			String email = f.getValue("user[email]");
			if (email == null || !email.contains("@") || f.getValue("user[first]") == null || f.getValue("user[password]") == null) {
				return "ERR";
			}
			if (state.userByEmail(email) != null) {
				return "EXISTS";
			}
			state.addUser(email, f.getValue("user[password]"), f.getValue("user[first]"), f.getValue("user[second]"), false);
			return "OK";
		}
		return "ERR";
	}
}
