package backend;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend stand-in (not part of the app): one socket.io 0.9 client on a websocket, or a virtual
 * family-side client (no websocket) driven from the command interface, whose packets are only
 * logged. Packets are "type:id:endpoint:data".
 */
public class Client extends Session.Listener.AbstractAutoDemanding {
	/** Sends the connect packet again while a client has not taken it. */
	private static final ScheduledExecutorService LATER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "socket.io connect");
		t.setDaemon(true);
		return t;
	});
	private static final int CONNECT_TRIES = 10;
	private final BackendServer server;
	final String sid;
	/** The uuid this socket sent tablet:connect for, linked or not. */
	String connectUuid;
	/** The user of this socket: the tablet's user once bound, or the virtual client's user. */
	String user;
	private int nextAck = 1;
	private final Map<Integer, Consumer<JSONArray>> acks = new HashMap<Integer, Consumer<JSONArray>>();
	/** Set by the client's first packet that is not a heartbeat: it has taken the connect packet. */
	private volatile boolean connected;

	Client(BackendServer server, String sid, String user) {
		this.server = server;
		this.sid = sid;
		this.user = user;
	}

	boolean isVirtual() {
		return sid == null;
	}

	@Override
	public void onWebSocketOpen(Session session) {
		super.onWebSocketOpen(session);
		server.log("ws open " + sid);
		sendConnect(CONNECT_TRIES);
	}

	/**
	 * Sends the connect packet "1::", and again each second, at most that many times, until the client
	 * sends more than heartbeats. AndroidAsync attaches its socket.io transport on the thread that called
	 * SocketIOClient.connect when the handshake and the upgrade have completed before that thread set its
	 * callbacks: on loopback, not over a network. It then sends its first heartbeat and sets its string
	 * callback only after it, and drops a "1::" that comes in between; its client would wait for good.
	 * A "1::" that a connected client gets again changes nothing for it.
	 */
	private void sendConnect(int tries) {
		Session s = getSession();
		if (connected || tries == 0 || s == null || !s.isOpen()) {
			return;
		}
		if (tries < CONNECT_TRIES) {
			server.log("ws connect packet again " + sid);
		}
		send("1::");
		LATER.schedule(() -> sendConnect(tries - 1), 1, TimeUnit.SECONDS);
	}

	@Override
	public void onWebSocketText(String packet) {
		String[] p = packet.split(":", 4);
		String data = p.length > 3 ? p[3] : "";
		connected |= !p[0].equals("2");
		try {
			switch (p[0]) {
			case "0":
				getSession().close();
				break;
			case "1":
			case "2":
				// connect and heartbeat: nothing to answer (a client answers a server "2::" itself)
				break;
			case "5":
				JSONObject ev = new JSONObject(data);
				JSONArray args = ev.optJSONArray("args");
				final String id = p[1].replace("+", "");
				Consumer<JSONArray> ack = id.isEmpty() ? null : new Consumer<JSONArray>() {
					public void accept(JSONArray a) {
						server.log("-> ack " + id + " " + a + " (" + who() + ")");
						send("6:::" + id + "+" + a);
					}
				};
				server.events.on(this, ev.getString("name"), args == null ? new JSONArray() : args, ack);
				break;
			case "6":
				int plus = data.indexOf('+');
				int n = Integer.parseInt(plus < 0 ? data : data.substring(0, plus));
				Consumer<JSONArray> cb;
				synchronized (acks) {
					cb = acks.remove(n);
				}
				JSONArray a = plus < 0 ? new JSONArray() : new JSONArray(data.substring(plus + 1));
				server.log("<- ack " + n + " " + a + " (" + who() + ")");
				if (cb != null) {
					cb.accept(a);
				}
				break;
			default:
				server.log("<- packet " + packet + " (" + who() + ")");
			}
		} catch (JSONException | RuntimeException e) {
			server.log("bad packet " + packet + ": " + e);
		}
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason, Callback callback) {
		server.log("ws close " + sid + " " + statusCode);
		server.events.closed(this);
		callback.succeed();
	}

	/** Emits an event to this client, with an ack id when ack is given. */
	void emit(String name, JSONArray args, Consumer<JSONArray> ack) {
		String id = "";
		if (ack != null) {
			synchronized (acks) {
				id = (nextAck++) + "+";
				acks.put(nextAck - 1, ack);
			}
		}
		try {
			server.log("-> " + name + " " + args + " (" + who() + ")");
			send("5:" + id + "::" + new JSONObject().put("name", name).put("args", args));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	void emit(String name, JSONArray args) {
		emit(name, args, null);
	}

	private synchronized void send(String packet) {
		Session s = getSession();
		if (s != null && s.isOpen()) {
			s.sendText(packet, Callback.NOOP);
		}
	}

	String who() {
		return isVirtual() ? "family user " + user : (connectUuid != null ? connectUuid + " " : "") + "user " + user + " sid " + sid;
	}
}
