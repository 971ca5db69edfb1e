/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), for running the app without the
 * real video-call service. No media travels: sessions with the same session id in one process
 * see each other's streams. Every listener call is posted to the main looper.
 */
package com.opentok.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Session {

	private static final String TAG = "OpenTok stand-in";

	/** Connected sessions by session id; this is how both ends of a call meet. */
	private static final Map<String, List<Session>> connected = new HashMap<String, List<Session>>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private enum State { NEW, CONNECTING, CONNECTED, DISCONNECTED }

	public interface SessionListener {
		void onConnected(Session session);
		void onDisconnected(Session session);
		void onStreamReceived(Session session, Stream stream);
		void onStreamDropped(Session session, Stream stream);
		void onError(Session session, OpentokError error);
	}

	private final String apiKey;
	private final String sessionId;
	private SessionListener listener;
	private State state = State.NEW;
	private Runnable pendingConnect;
	private final List<PublisherKit> publishers = new ArrayList<PublisherKit>();
	private final List<SubscriberKit> subscribers = new ArrayList<SubscriberKit>();

	public Session(Context context, String apiKey, String sessionId) {
		this.apiKey = apiKey;
		this.sessionId = sessionId;
	}

	public void setSessionListener(SessionListener listener) {
		this.listener = listener;
	}

	/**
	 * Connects asynchronously: onConnected, then onStreamReceived for each stream already
	 * published in a session with the same id.
	 */
	public void connect(String token) {
		synchronized (connected) {
			if (state != State.NEW && state != State.DISCONNECTED)
				return;
			// The api key and token are only logged, so any token connects. The real SDK
			// authenticates the connection with them and reports an error when they are not valid.
			Log.d(TAG, "connect " + sessionId + " (api key " + apiKey + ", token " + token + ")");
			state = State.CONNECTING;
			pendingConnect = new Runnable() {
				@Override
				public void run() {
					List<Stream> present = new ArrayList<Stream>();
					synchronized (connected) {
						if (state != State.CONNECTING)
							return;
						pendingConnect = null;
						state = State.CONNECTED;
						// Other participants are found only among Session objects in this process
						// that share the session id. The real SDK finds them through the OpenTok
						// servers, across devices.
						List<Session> peers = connected.get(sessionId);
						if (peers == null) {
							peers = new ArrayList<Session>();
							connected.put(sessionId, peers);
						}
						for (Session peer : peers)
							for (PublisherKit p : peer.publishers)
								present.add(p.stream);
						peers.add(Session.this);
					}
					if (listener != null) {
						listener.onConnected(Session.this);
						for (Stream stream : present)
							deliverStreamReceived(stream);
					}
				}
			};
			mainHandler.post(pendingConnect);
		}
	}

	/**
	 * Creates the publisher's stream, starts its capturer and tells the publisher and the other
	 * sessions with the same id.
	 */
	public void publish(PublisherKit publisher) {
		Stream stream;
		List<Session> peers;
		synchronized (connected) {
			if (state != State.CONNECTED) {
				postError("publish: the session is not connected");
				return;
			}
			stream = new Stream(publisher.name, publisher.publishVideo);
			publisher.stream = stream;
			publishers.add(publisher);
			peers = peers();
		}
		if (publisher.capturer != null) {
			publisher.capturer.init();
			publisher.capturer.startCapture();
		}
		final PublisherKit p = publisher;
		final Stream s = stream;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (p.listener != null)
					p.listener.onStreamCreated(p, s);
			}
		});
		for (Session peer : peers)
			peer.deliverStreamReceived(stream);
	}

	/** A subscriber of a video stream gets onVideoDataReceived once; audio-only never. */
	public void subscribe(SubscriberKit subscriber) {
		synchronized (connected) {
			if (state != State.CONNECTED) {
				postError("subscribe: the session is not connected");
				return;
			}
			subscribers.add(subscriber);
		}
		// The video listener hears onVideoDataReceived right after subscribing, whether or not the
		// publisher's capturer has provided any frame. The real SDK calls it when video data first
		// arrives.
		if (subscriber.stream.video) {
			final SubscriberKit sub = subscriber;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (connected) {
						if (state != State.CONNECTED || !subscribers.contains(sub) || !sub.stream.live)
							return;
					}
					if (sub.videoListener != null)
						sub.videoListener.onVideoDataReceived(sub);
				}
			});
		}
	}

	/**
	 * Idempotent. The first call drops this session's streams (onStreamDropped on the other
	 * sessions, onStreamDestroyed on its own publishers), stops the capturers, then
	 * onDisconnected.
	 */
	public void disconnect() {
		List<PublisherKit> dropped;
		List<Session> peers;
		synchronized (connected) {
			if (state == State.CONNECTING) {
				mainHandler.removeCallbacks(pendingConnect);
				pendingConnect = null;
			}
			else if (state != State.CONNECTED)
				return;
			state = State.DISCONNECTED;
			List<Session> all = connected.get(sessionId);
			if (all != null) {
				all.remove(this);
				if (all.isEmpty())
					connected.remove(sessionId);
			}
			peers = all == null ? new ArrayList<Session>() : new ArrayList<Session>(all);
			dropped = new ArrayList<PublisherKit>(publishers);
			publishers.clear();
			subscribers.clear();
			for (PublisherKit p : dropped) {
				p.stream.live = false;
				for (Session peer : peers)
					peer.forgetSubscribersOf(p.stream);
			}
		}
		for (PublisherKit p : dropped) {
			if (p.capturer != null) {
				if (p.capturer.isCaptureStarted())
					p.capturer.stopCapture();
				p.capturer.destroy();
			}
			for (Session peer : peers)
				peer.deliverStreamDropped(p.stream);
			final PublisherKit pub = p;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (pub.listener != null)
						pub.listener.onStreamDestroyed(pub, pub.stream);
				}
			});
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onDisconnected(Session.this);
			}
		});
	}

	/** The other connected sessions with this id; call holding the lock. */
	private List<Session> peers() {
		List<Session> peers = new ArrayList<Session>();
		List<Session> all = connected.get(sessionId);
		if (all != null)
			for (Session s : all)
				if (s != this)
					peers.add(s);
		return peers;
	}

	private void forgetSubscribersOf(Stream stream) {
		for (int i = subscribers.size() - 1; i >= 0; i--)
			if (subscribers.get(i).stream == stream)
				subscribers.remove(i);
	}

	private void deliverStreamReceived(final Stream stream) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (connected) {
					if (state != State.CONNECTED || !stream.live)
						return;
				}
				if (listener != null)
					listener.onStreamReceived(Session.this, stream);
			}
		});
	}

	private void deliverStreamDropped(final Stream stream) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (connected) {
					if (state != State.CONNECTED)
						return;
				}
				if (listener != null)
					listener.onStreamDropped(Session.this, stream);
			}
		});
	}

	private void postError(final String message) {
		Log.w(TAG, message);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onError(Session.this, new OpentokError(message));
			}
		});
	}

	@Override
	public String toString() {
		return "Session[" + sessionId + ", " + state + "]";
	}
}
