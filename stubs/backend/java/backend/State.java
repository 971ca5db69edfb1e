package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend stand-in (not part of the app): the server's state, seeded from seed.json.
 * The JSON data is kept as is and changed in place; every access runs under the State's lock.
 * Keys: users [{id, email, password, first, second, confirmed, image, online}], tablets {uuid:
 * {user | pending {email, first, second}, settings {...}, apps [...], downloaded [], replies {}}},
 * defaults (settings and apps of a new tablet), friends [[a, b]], frequests [{from, to}],
 * messages [{id, sender, receiver, message, created, delivered}],
 * pictures [{sender, receiver, filename, description, delivered}].
 */
public class State {
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	/** The folder of seed.json: pictures/, profiles/, books/, updates/ are under it. */
	public final File dir;
	public final JSONObject data;
	/** EPUB bytes by file name, zipped at start from books/<name>/. */
	public final Map<String, byte[]> books = new HashMap<String, byte[]>();
	/** Every logged line, in order. */
	public final List<String> log = new ArrayList<String>();
	/** Pictures uploaded in this run. */
	public final File uploads;
	/** The uuid of the last /wizard/remotecreate, for tablet:wizard:login:request_oscar. */
	public String lastRemoteUuid;

	public State(File seed) throws IOException, JSONException {
		dir = seed.getAbsoluteFile().getParentFile();
		data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), "UTF-8"));
		uploads = Files.createTempDirectory("backend-pictures").toFile();
		File[] folders = new File(dir, "books").listFiles();
		if (folders != null) {
			for (File f : folders) {
				if (f.isDirectory()) {
					books.put(f.getName() + ".epub", zipEpub(f));
				}
			}
		}
	}

	/** An EPUB of a folder: "mimetype" first and stored, then every other file. */
	static byte[] zipEpub(File folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		byte[] mime = "application/epub+zip".getBytes("US-ASCII");
		ZipEntry entry = new ZipEntry("mimetype");
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(mime.length);
		CRC32 crc = new CRC32();
		crc.update(mime);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(mime);
		addFiles(zip, folder, "");
		zip.close();
		return bytes.toByteArray();
	}

	private static void addFiles(ZipOutputStream zip, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				addFiles(zip, f, prefix + f.getName() + "/");
			} else if (!(prefix + f.getName()).equals("mimetype")) {
				zip.putNextEntry(new ZipEntry(prefix + f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
			}
		}
	}

	public static String now() {
		return ISO.format(Instant.now());
	}

	public JSONArray users() { return data.optJSONArray("users"); }
	public JSONObject tablets() { return data.optJSONObject("tablets"); }
	public JSONArray messages() { return data.optJSONArray("messages"); }
	public JSONArray pictures() { return data.optJSONArray("pictures"); }
	public JSONArray friendships() { return data.optJSONArray("friends"); }
	public JSONArray frequests() { return data.optJSONArray("frequests"); }

	public JSONObject user(String id) {
		return find(users(), "id", id);
	}

	public JSONObject userByEmail(String email) {
		return find(users(), "email", email);
	}

	public JSONObject tablet(String uuid) {
		return uuid == null ? null : tablets().optJSONObject(uuid);
	}

	/** The uuid of the first tablet linked to the user, or null. */
	public String uuidOf(String userId) {
		for (Iterator<String> it = tablets().keys(); it.hasNext();) {
			String uuid = it.next();
			if (userId != null && userId.equals(tablets().optJSONObject(uuid).optString("user", null))) {
				return uuid;
			}
		}
		return null;
	}

	/** The user id linked to the uuid, or null when unknown or pending. */
	public String userOf(String uuid) {
		JSONObject t = tablet(uuid);
		return t == null ? null : t.optString("user", null);
	}

	static JSONObject find(JSONArray arr, String key, String value) {
		for (int i = 0; value != null && i < arr.length(); i++) {
			if (value.equals(arr.optJSONObject(i).optString(key))) {
				return arr.optJSONObject(i);
			}
		}
		return null;
	}

	/** The next free id of a list (ids are numbers as strings). */
	static String nextId(JSONArray arr) {
		long max = 0;
		for (int i = 0; i < arr.length(); i++) {
			max = Math.max(max, Long.parseLong(arr.optJSONObject(i).optString("id", "0")));
		}
		return String.valueOf(max + 1);
	}

	public JSONObject addUser(String email, String password, String first, String second, boolean confirmed) throws JSONException {
		JSONObject u = new JSONObject().put("id", nextId(users())).put("first", first).put("second", second)
				.put("confirmed", confirmed);
		if (email != null) {
			u.put("email", email);
		}
		if (password != null) {
			u.put("password", password);
		}
		users().put(u);
		return u;
	}

	/** The tablet with that uuid, created from the defaults when new. */
	public JSONObject tabletOrNew(String uuid) throws JSONException {
		JSONObject t = tablet(uuid);
		if (t == null) {
			JSONObject d = data.getJSONObject("defaults");
			t = new JSONObject().put("settings", new JSONObject(d.getJSONObject("settings").toString()))
					.put("apps", new JSONArray(d.getJSONArray("apps").toString()));
			tablets().put(uuid, t);
		}
		return t;
	}

	/** Links the uuid to the user (the tablet is created when new); a pending link is dropped. */
	public JSONObject link(String uuid, String userId) throws JSONException {
		JSONObject t = tabletOrNew(uuid);
		t.put("user", userId);
		t.remove("pending");
		return t;
	}

	public boolean areFriends(String a, String b) {
		return friendIndex(a, b) >= 0;
	}

	int friendIndex(String a, String b) {
		JSONArray f = friendships();
		for (int i = 0; i < f.length(); i++) {
			JSONArray p = f.optJSONArray(i);
			if ((p.optString(0).equals(a) && p.optString(1).equals(b)) || (p.optString(0).equals(b) && p.optString(1).equals(a))) {
				return i;
			}
		}
		return -1;
	}

	public void befriend(String a, String b) {
		if (!areFriends(a, b)) {
			friendships().put(new JSONArray().put(a).put(b));
		}
	}

	public void unfriend(String a, String b) {
		int i = friendIndex(a, b);
		if (i >= 0) {
			friendships().remove(i);
		}
	}

	public List<String> friendIds(String user) {
		List<String> ids = new ArrayList<String>();
		JSONArray f = friendships();
		for (int i = 0; i < f.length(); i++) {
			JSONArray p = f.optJSONArray(i);
			if (p.optString(0).equals(user)) {
				ids.add(p.optString(1));
			} else if (p.optString(1).equals(user)) {
				ids.add(p.optString(0));
			}
		}
		return ids;
	}

	public JSONObject addMessage(String sender, String receiver, String message) throws JSONException {
		JSONObject m = new JSONObject().put("id", nextId(messages())).put("sender", sender).put("receiver", receiver)
				.put("message", message).put("created", now()).put("delivered", false);
		messages().put(m);
		return m;
	}

	/** The file of a stored picture: an upload of this run, else the seed's pictures/<sender>/<filename>. */
	public File pictureFile(String sender, String filename) {
		File upload = uploadFile(sender, filename);
		return upload.isFile() ? upload : new File(new File(new File(dir, "pictures"), sender), filename);
	}

	/** Where an uploaded picture is written: a temporary folder, so the seed stays as it is. */
	public File uploadFile(String sender, String filename) {
		return new File(new File(uploads, sender), filename);
	}

	/** The profile image of a user, profiles/<image>, or null. */
	public File profileFile(String userId) {
		JSONObject u = user(userId);
		return u == null || !u.has("image") ? null : new File(new File(dir, "profiles"), u.optString("image"));
	}
}
