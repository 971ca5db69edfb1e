package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend stand-in (not part of the app): what the server does on each socket event (tablet,
 * wizard and virtual family clients alike) and on each command of /admin/<action>.
 * Everything it sends comes from the State and the request.
 */
public class Events {
	private static final String[] MAIN_SETTINGS = { "voice", "volume", "brightness", "screenTimeout", "template", "icons" };

	private final BackendServer server;
	private final State st;
	/** uuid → the socket that most recently sent tablet:connect for that linked uuid. */
	final Map<String, Client> routes = new HashMap<String, Client>();
	/** caller id → the call it invited to and nobody answered yet: {from, to, video}. */
	final Map<String, JSONObject> calls = new HashMap<String, JSONObject>();
	/** "user>peer" → a virtual family client's side of its answered call with peer. */
	private final Map<String, FamilyCall> familyCalls = new HashMap<String, FamilyCall>();

	Events(BackendServer server, State st) {
		this.server = server;
		this.st = st;
	}

	/** The client of a user: its bound tablet socket, else a virtual one when the user is online. */
	Client clientOf(String user) {
		for (Map.Entry<String, Client> e : routes.entrySet()) {
			if (user != null && user.equals(st.userOf(e.getKey()))) {
				return e.getValue();
			}
		}
		JSONObject u = st.user(user);
		return u != null && u.optBoolean("online") ? new Client(server, null, user) : null;
	}

	/** Emits to the user's client; false when the user has none. */
	private boolean emitTo(String user, String name, JSONArray args) {
		Client c = clientOf(user);
		if (c == null) {
			server.log("-- " + name + " not sent: user " + user + " has no client");
			return false;
		}
		c.emit(name, args);
		return c.isVirtual();
	}

	static JSONArray arr(Object... items) {
		JSONArray a = new JSONArray();
		for (Object o : items) {
			a.put(o);
		}
		return a;
	}

	static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : keys) {
			o.put(k, from.opt(k));
		}
		return o;
	}

	void closed(Client c) {
		synchronized (st) {
			if (c.connectUuid != null && routes.get(c.connectUuid) == c) {
				routes.remove(c.connectUuid);
				sendStatus(c.user, clientOf(c.user) != null);
			}
		}
	}

	/** set:status to every connected friend of the user. */
	private void sendStatus(String user, boolean status) {
		for (String f : st.friendIds(user)) {
			Client fc = clientOf(f);
			if (fc != null) {
				try {
					fc.emit("set:status", arr(new JSONObject().put("id", user).put("status", status)));
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	private void bind(Client c, String uuid, String user) {
		c.user = user;
		routes.put(uuid, c);
		c.emit("tablet:connected", arr(user));
		sendStatus(user, true);
	}

	private JSONArray friendsOf(String user) throws JSONException {
		JSONArray friends = new JSONArray();
		for (String id : st.friendIds(user)) {
			JSONObject u = st.user(id);
			friends.put(pick(u, "id", "first", "second").put("active", clientOf(id) != null));
		}
		return friends;
	}

	private JSONObject settingsOf(String user) {
		JSONObject t = st.tablet(st.uuidOf(user));
		return t == null ? null : t.optJSONObject("settings");
	}

	/** One socket event from client c; ack is null when the client wants none. */
	void on(Client c, String name, JSONArray args, Consumer<JSONArray> ack) {
		server.log("<- " + name + " " + args + (ack != null ? " +ack" : "") + " (" + c.who() + ")");
		synchronized (st) {
			try {
				handle(c, name, args, ack);
			} catch (JSONException | RuntimeException e) {
				server.log("!! " + name + ": " + e);
			}
		}
	}

	private void handle(Client c, String name, JSONArray args, Consumer<JSONArray> ack) throws JSONException {
		JSONObject o = args.optJSONObject(0);
		String u = c.user;
		JSONObject t = st.tablet(c.connectUuid);
		JSONArray list = new JSONArray();
		switch (name) {
		case "tablet:connect":
			c.connectUuid = o.getString("uuid");
			if (st.userOf(c.connectUuid) != null) {
				bind(c, c.connectUuid, st.userOf(c.connectUuid));
			} else {
				c.emit("tablet:connected:unknown", new JSONArray());
			}
			break;
		case "tablet:check":
			String uuid = o.getString("uuid");
			if (st.userOf(uuid) != null) {
				c.emit("tablet:check:ok", arr(st.userOf(uuid)));
				if (uuid.equals(c.connectUuid)) {
					bind(c, uuid, st.userOf(uuid));
				}
			} else {
				c.emit("tablet:check:unknown", new JSONArray());
			}
			break;
		case "tablet:friends:load":
			JSONObject load = new JSONObject().put("friends", friendsOf(u));
			if (t != null && t.getJSONObject("settings").has("order")) {
				load.put("order", t.getJSONObject("settings").getString("order"));
			}
			for (int i = 0; i < st.messages().length(); i++) {
				JSONObject m = st.messages().getJSONObject(i);
				if (m.getString("receiver").equals(u) && !m.optBoolean("delivered")) {
					list.put(pick(m, "id", "sender", "receiver", "message", "created"));
					m.put("delivered", true);
				}
			}
			load.put("unread", list);
			JSONArray unseen = new JSONArray();
			for (int i = 0; i < st.pictures().length(); i++) {
				JSONObject p = st.pictures().getJSONObject(i);
				if (p.getString("receiver").equals(u) && !p.optBoolean("delivered")) {
					unseen.put(pick(p, "sender", "receiver", "filename", "description"));
				}
			}
			load.put("unseen", unseen);
			JSONArray requests = new JSONArray();
			for (int i = 0; i < st.frequests().length(); i++) {
				JSONObject r = st.frequests().getJSONObject(i);
				if (r.getString("to").equals(u)) {
					requests.put(pick(st.user(r.getString("from")), "id", "first", "second"));
				}
			}
			c.emit(name, arr(load.put("frequests", requests)));
			break;
		case "tablet:settings:load":
			pushSettings(c, t.getJSONObject("settings"), t.getJSONArray("apps"), "settings", "iconsAnimated", "locale", "apps");
			break;
		case "chat:message:received":
			State.find(st.messages(), "id", o.getString("id")).put("delivered", true);
			break;
		case "picture:received":
			for (int i = 0; i < st.pictures().length(); i++) {
				JSONObject p = st.pictures().getJSONObject(i);
				if (p.getString("receiver").equals(u) && p.getString("filename").equals(o.getString("filename"))) {
					p.put("delivered", true);
				}
			}
			break;
		case "tablet:message":
			JSONObject m = st.addMessage(u, o.getString("id"), o.getString("message"));
			if (emitTo(m.getString("receiver"), "chat:message", arr(pick(m, "id", "sender", "receiver", "message", "created")))) {
				m.put("delivered", true);
			}
			break;
		case "picture:send":
			JSONObject p = pick(o, "sender", "receiver", "filename", "description");
			st.pictures().put(p.put("delivered", emitTo(o.getString("receiver"), name, args)));
			break;
		case "call:invite":
			if (clientOf(o.getString("to")) != null) {
				emitTo(o.getString("to"), name, arr(pick(o, "from", "video")));
				calls.put(o.getString("from"), pick(o, "from", "to", "video"));
			} else {
				c.emit("call:reject", arr(pick(o, "video")));
			}
			break;
		case "call:accept":
			String session = "session-" + UUID.randomUUID();
			String caller = o.getString("from");
			calls.remove(caller);
			c.emit(name, arr(pick(o, "from", "video").put("session", session).put("token", token(session, u)).put("opentok", true)));
			if (c.isVirtual()) {
				joinCall(u, caller, session, o.getBoolean("video"));
			}
			if (emitTo(caller, "call:answer", arr(new JSONObject().put("to", u).put("video", o.get("video"))
					.put("session", session).put("token", token(session, caller)).put("opentok", true)))) {
				joinCall(caller, u, session, o.getBoolean("video"));
			}
			break;
		case "call:reject":
			calls.remove(o.getString("from"));
			emitTo(o.getString("from"), name, arr(pick(o, "video")));
			break;
		case "call:hangup":
			JSONObject call = calls.get(u);
			if (call != null && call.getString("to").equals(o.getString("id"))) {
				calls.remove(u);
				emitTo(o.getString("id"), "call:reject", arr(pick(call, "video")));
			} else {
				emitTo(o.getString("id"), name, new JSONArray());
				leaveCall(u, o.getString("id"));
				leaveCall(o.getString("id"), u);
			}
			break;
		case "tablet:book:downloaded":
			t.put("downloaded", t.optJSONArray("downloaded") == null ? new JSONArray() : t.getJSONArray("downloaded"));
			t.getJSONArray("downloaded").put(args.get(0));
			break;
		case "tablet:book:list":
		case "tablet:location:get":
		case "oscar:screen:get:reply":
			t.put("replies", t.optJSONObject("replies") == null ? new JSONObject() : t.getJSONObject("replies"));
			t.getJSONObject("replies").put(name, args);
			emitTo(o.getString("requester"), name, args);
			break;
		case "set:app:tasks:tablet":
			JSONArray apps = st.tablet(c.connectUuid != null ? c.connectUuid : st.uuidOf(o.getString("id"))).getJSONArray("apps");
			JSONObject entry = new JSONObject().put("appid", "tasks").put("prefs", o.getJSONObject("prefs"));
			int index = o.optInt("index", appIndex(apps, "tasks"));
			apps.put(index >= 0 ? index : appIndex(apps, "none") >= 0 ? appIndex(apps, "none") : apps.length(), entry);
			break;
		case "tablet:message:sync":
			for (int i = 0; i < st.messages().length(); i++) {
				JSONObject s = st.messages().getJSONObject(i);
				if (s.getString("sender").equals(u) || s.getString("receiver").equals(u)) {
					list.put(new JSONObject().put("i", s.get("id")).put("s", s.get("sender")).put("r", s.get("receiver"))
							.put("m", s.get("message")).put("c", s.get("created")));
				}
			}
			c.emit(name, arr(list));
			break;
		case "tablet:picture:sync":
			for (int i = 0; i < st.pictures().length(); i++) {
				JSONObject s = st.pictures().getJSONObject(i);
				if (s.getString("sender").equals(u) || s.getString("receiver").equals(u)) {
					list.put(pick(s, "sender", "receiver", "filename", "description"));
				}
			}
			c.emit(name, arr(list));
			break;
		case "set:unlockpwd":
			st.tablet(o.getString("id")).getJSONObject("settings").put("unlockpwd", o.opt("pwd"));
			break;
		case "set:voice":
		case "set:volume":
		case "set:brightness":
		case "set:locale":
		case "set:icons":
			String key = name.substring(4);
			settingsOf(o.getString("id")).put(key, o.get(key));
			break;
		case "set:screentimeout":
			settingsOf(o.getString("id")).put("screenTimeout", o.get("screenTimeout"));
			break;
		case "set:template":
			settingsOf(o.getString("id")).put("template", o.get("temp"));
			break;
		case "picture:delete":
			break;
		default:
			wizard(c, name, o, ack);
		}
	}

	private static int appIndex(JSONArray apps, String appId) {
		for (int i = 0; i < apps.length(); i++) {
			JSONObject a = apps.optJSONObject(i);
			if (a != null && appId.equals(a.optString("appid"))) {
				return i;
			}
		}
		return -1;
	}

	/** The user's virtual family client takes its part in the answered call with peer, as the family's app would. */
	private void joinCall(String user, String peer, String session, boolean video) {
		FamilyCall call = FamilyCall.join(server, user, session, token(session, user), video);
		if (call != null) {
			familyCalls.put(user + ">" + peer, call);
		}
	}

	private void leaveCall(String user, String peer) {
		FamilyCall call = familyCalls.remove(user + ">" + peer);
		if (call != null) {
			call.leave();
		}
	}

	private static String token(String session, String user) {
		return "token-" + user + "-" + Integer.toHexString((session + user).hashCode());
	}

	/** The wizard sockets' events. */
	private void wizard(Client c, String name, JSONObject o, Consumer<JSONArray> ack) throws JSONException {
		JSONObject error = new JSONObject().put("result", "error");
		JSONObject u;
		switch (name) {
		case "tablet:wizard:login:facebook":
		case "tablet:wizard:login:google":
			if (o.optString("email").isEmpty()) {
				ack.accept(arr(error));
				break;
			}
			u = st.userByEmail(o.getString("email"));
			if (u == null) {
				u = st.addUser(o.getString("email"), null, o.optString("first"), o.optString("second"), true);
			}
			ack.accept(arr(new JSONObject().put("result", "ok").put("id", u.getString("id"))));
			break;
		case "auth:login:oscarsenior":
			u = st.userByEmail(o.optString("email"));
			boolean match = u != null && u.has("password") && u.getString("password").equals(o.optString("password"));
			ack.accept(arr(match ? pick(u, "id") : new JSONObject()));
			break;
		case "tablet:wizard:register:check":
			u = st.userByEmail(o.optString("email"));
			ack.accept(arr(u == null ? error : new JSONObject().put("result", "ok")
					.put("completed", u.optBoolean("confirmed")).put("id", u.getString("id"))));
			break;
		case "tablet:wizard:create":
			if (st.user(o.optString("owner")) == null || o.optString("uuid").isEmpty() || o.optString("first").isEmpty()) {
				ack.accept(arr(error));
				break;
			}
			u = createSenior(o.getString("uuid"), o.getString("first"), o.optString("second"), o.getString("owner"));
			ack.accept(arr(new JSONObject().put("result", "ok").put("insertId", u.getString("id"))));
			break;
		case "auth:register:oscarsenior":
			boolean valid = !o.optString("name").isEmpty() && o.optString("email").contains("@") && !o.optString("password").isEmpty()
					&& o.optString("password").equals(o.optString("passwordConfirm")) && st.userByEmail(o.optString("email")) == null;
			if (valid) {
				st.addUser(o.getString("email"), o.getString("password"), o.getString("name"), o.optString("surname"), false);
			}
			ack.accept(arr(valid ? new JSONObject().put("result", "ok") : error));
			break;
		case "oscar-senior":
			if (o.has("uuid")) {
				if (st.user(o.optString("linked_to")) == null || o.optString("name").isEmpty()) {
					c.emit("error:login", new JSONArray());
				} else {
					createSenior(o.getString("uuid"), o.getString("name"), o.optString("surname"), o.getString("linked_to"));
					c.emit("tablet:link:code:accepted", new JSONArray());
				}
			} else {
				u = st.userByEmail(o.optString("email"));
				c.emit(u == null ? "error:login" : u.optBoolean("confirmed") ? "users:pending:primary:registered"
						: "users:pending:primary:unregistered", new JSONArray());
			}
			break;
		case "tablet:wizard:login:request_oscar":
			String user = st.userOf(st.lastRemoteUuid);
			ack.accept(arr(user == null ? error : new JSONObject().put("result", "ok")));
			if (user != null) {
				c.emit("tablet:wizard:oscar", arr(user), a -> { });
			}
			break;
		default:
			server.log("-- " + name + " not handled");
		}
	}

	private JSONObject createSenior(String uuid, String first, String second, String friend) throws JSONException {
		JSONObject u = st.addUser(null, null, first, second, true);
		st.link(uuid, u.getString("id"));
		if (friend != null) {
			st.befriend(u.getString("id"), friend);
		}
		return u;
	}

	/** Sends the named parts of a tablet's settings: "settings" (the six main keys), "iconsAnimated", "locale", "unlockpwd", "order", "apps". */
	private void pushSettings(Client c, JSONObject s, JSONArray apps, String... parts) throws JSONException {
		for (String part : parts) {
			switch (part) {
			case "settings":
				c.emit("tablet:settings", arr(pick(s, MAIN_SETTINGS)));
				break;
			case "iconsAnimated":
				c.emit("tablet:settings:icons:animation", arr(pick(s, part)));
				break;
			case "locale":
				c.emit("tablet:settings:locale", arr(pick(s, part)));
				break;
			case "unlockpwd":
				c.emit("tablet:settings:unlockpwd", arr(new JSONObject().put("pwd", s.opt(part))));
				break;
			case "order":
				c.emit("tablet:friends:order", arr(pick(s, part)));
				break;
			case "apps":
				c.emit("tablet:settings:apps", arr(new JSONObject().put("apps", apps)));
				break;
			}
		}
	}

	/** A value of a command parameter: a number, true/false, or the string. */
	private static Object value(String v) {
		if (v.matches("-?\\d+")) {
			return Integer.parseInt(v);
		}
		return v.equals("true") || v.equals("false") ? (Object) Boolean.parseBoolean(v) : v;
	}

	/** One command of the family side / tester (/admin/<action>); answers a JSON object. */
	JSONObject admin(String action, Map<String, String> p) throws JSONException {
		server.log("admin " + action + " " + p);
		String uuid = p.get("uuid");
		String from = p.get("from");
		String to = p.get("to");
		JSONObject res = new JSONObject();
		switch (action) {
		case "emit":
			Client tc;
			synchronized (st) {
				tc = routes.get(uuid);
			}
			if (tc != null) {
				tc.emit(p.get("event"), new JSONArray(p.containsKey("args") ? p.get("args") : "[]"));
			}
			return res.put("sent", tc != null);
		case "as":
			on(new Client(server, null, p.get("user")), p.get("event"), new JSONArray(p.containsKey("args") ? p.get("args") : "[]"), null);
			return res.put("done", true);
		case "message":
			return admin("as", Map.of("user", from, "event", "tablet:message",
					"args", arr(new JSONObject().put("message", p.get("text")).put("id", to)).toString()));
		case "picture":
			if (!st.pictureFile(from, p.get("file")).isFile()) {
				return res.put("error", "no file " + st.pictureFile(from, p.get("file")));
			}
			return admin("as", Map.of("user", from, "event", "picture:send", "args", arr(new JSONObject().put("sender", from)
					.put("receiver", to).put("filename", p.get("file")).put("description", p.getOrDefault("description", ""))).toString()));
		case "call":
			return admin("as", Map.of("user", from, "event", "call:invite", "args", arr(new JSONObject().put("from", from)
					.put("to", to).put("video", Boolean.parseBoolean(p.getOrDefault("video", "true"))).put("opentok", true)).toString()));
		}
		synchronized (st) {
			switch (action) {
			case "confirm":
				if (p.containsKey("email")) {
					JSONObject u = st.userByEmail(p.get("email"));
					return u == null ? res.put("error", "no user") : res.put("user", u.put("confirmed", true));
				}
				JSONObject pending = st.tablet(uuid) == null ? null : st.tablet(uuid).optJSONObject("pending");
				if (pending == null) {
					return res.put("error", "no pending link for " + uuid);
				}
				JSONObject primary = st.userByEmail(pending.getString("email"));
				return res.put("user", createSenior(uuid, pending.getString("first"), pending.getString("second"),
						primary == null ? null : primary.getString("id")));
			case "link":
				if (st.user(p.get("user")) == null) {
					return res.put("error", "no user " + p.get("user"));
				}
				return res.put("tablet", st.link(uuid, p.get("user")));
			case "friend":
				String user = p.get("user");
				String friend = p.get("friend");
				boolean remove = Boolean.parseBoolean(p.get("remove"));
				if (st.user(user) == null || st.user(friend) == null) {
					return res.put("error", "unknown user");
				}
				if (remove) {
					st.unfriend(user, friend);
				} else {
					st.befriend(user, friend);
					for (int i = st.frequests().length() - 1; i >= 0; i--) {
						String a = st.frequests().getJSONObject(i).getString("from");
						String b = st.frequests().getJSONObject(i).getString("to");
						if ((a.equals(user) && b.equals(friend)) || (a.equals(friend) && b.equals(user))) {
							st.frequests().remove(i);
						}
					}
				}
				for (String id : new String[] { user, friend }) {
					Client fc = clientOf(id);
					if (fc != null) {
						fc.emit(remove ? "tablet:friends:remove" : "tablet:friends:add", arr(new JSONObject().put("friends", friendsOf(id))));
					}
				}
				return res.put("friends", friendsOf(user));
			case "online":
				st.user(p.get("user")).put("online", Boolean.parseBoolean(p.get("status")));
				sendStatus(p.get("user"), clientOf(p.get("user")) != null);
				return res.put("online", clientOf(p.get("user")) != null);
			case "settings":
				JSONObject t = st.tablet(uuid);
				if (t == null) {
					return res.put("error", "no tablet " + uuid);
				}
				JSONObject s = t.getJSONObject("settings");
				List<String> parts = new ArrayList<String>();
				for (Map.Entry<String, String> e : p.entrySet()) {
					if (e.getKey().equals("apps")) {
						t.put("apps", new JSONArray(e.getValue()));
					} else if (!e.getKey().equals("uuid")) {
						boolean text = e.getKey().equals("locale") || e.getKey().equals("unlockpwd") || e.getKey().equals("order");
						s.put(e.getKey(), text ? e.getValue() : value(e.getValue()));
					}
					String part = java.util.Arrays.asList(MAIN_SETTINGS).contains(e.getKey()) ? "settings" : e.getKey();
					if (!parts.contains(part) && !part.equals("uuid")) {
						parts.add(part);
					}
				}
				if (routes.get(uuid) != null) {
					pushSettings(routes.get(uuid), s, t.getJSONArray("apps"), parts.toArray(new String[0]));
				}
				return res.put("tablet", t).put("pushed", routes.get(uuid) != null);
			case "state":
				return st.data;
			default:
				return res.put("error", "unknown action " + action);
			}
		}
	}
}
