package backend;

import android.content.Context;

import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Backend stand-in (not part of the app): a virtual family client's side of an answered call, as the
 * family member's app takes it. It joins the call's session through the OpenTok stand-in with its
 * token, publishes (video as the call says) and leaves on hangup. The OpenTok stand-in's sessions meet
 * only in one process, so this works only where the backend runs in the app's process on its host
 * (the start command and the tests); a backend started on its own has no Android host and stays out.
 */
class FamilyCall implements Session.SessionListener {
	private final BackendServer server;
	private final Context context;
	private final String user;
	private final String sessionId;
	private final boolean video;
	private final Session session;

	/** Joins the session; null, with a log line, where this process has no Android host. */
	static FamilyCall join(BackendServer server, String user, String sessionId, String token, boolean video) {
		Context context;
		try {
			context = RuntimeEnvironment.getApplication();
		} catch (LinkageError e) {
			context = null;
		}
		if (context == null) {
			server.log("-- family user " + user + " can't join call session " + sessionId
					+ ": no Android host in this process (the backend runs on its own)");
			return null;
		}
		return new FamilyCall(server, context, user, sessionId, token, video);
	}

	private FamilyCall(BackendServer server, Context context, String user, String sessionId, String token, boolean video) {
		this.server = server;
		this.context = context;
		this.user = user;
		this.sessionId = sessionId;
		this.video = video;
		server.log("-- family user " + user + " joins call session " + sessionId + " with " + token);
		session = new Session(context, "family", sessionId);
		session.setSessionListener(this);
		session.connect(token);
	}

	void leave() {
		server.log("-- family user " + user + " leaves call session " + sessionId);
		session.disconnect();
	}

	@Override
	public void onConnected(Session s) {
		Publisher publisher = new Publisher(context, name());
		publisher.setPublishVideo(video);
		s.publish(publisher);
		server.log("-- family user " + user + " publishes " + (video ? "video" : "voice only") + " in " + sessionId);
	}

	/** The user's name, as the family member's app publishes it. */
	private String name() {
		JSONObject u = server.state.user(user);
		return u == null ? "family user " + user : u.optString("first") + " " + u.optString("second");
	}

	@Override
	public void onStreamReceived(Session s, Stream stream) {
		server.log("-- family user " + user + " receives " + stream);
	}

	@Override
	public void onStreamDropped(Session s, Stream stream) {
		server.log("-- family user " + user + " sees " + stream + " dropped");
	}

	@Override
	public void onDisconnected(Session s) {
	}

	@Override
	public void onError(Session s, OpentokError error) {
		server.log("!! family user " + user + " in " + sessionId + ": " + error.getMessage());
	}
}
