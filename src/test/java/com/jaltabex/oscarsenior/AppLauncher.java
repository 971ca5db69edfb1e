package com.jaltabex.oscarsenior;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jaltabex.oscarsenior.util.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import backend.BackendServer;

/**
 * The start command: runs the app on Robolectric, its host, as a user would, against the backend
 * stand-in (started here when it isn't running). The user's part comes from the command line:
 *
 *   mvn -B test -Dtest=AppLauncher -Dactions="tap:next;type:first_name=Anna;back;wait:5;shot:screen.png"
 *
 * Actions, run in order (the screen is printed after each): tap:ID (tap:ID*7 taps quickly 7 times),
 * longpress:ID, type:ID=TEXT, done:ID (the keyboard's Done), back, wait:SECONDS, shot:FILE.png.
 * Where no view has that id, ID may be the exact text a view shows (e.g. tap:Books, tap:Part 1).
 * admin:ACTION?K=V&K=V sends a family-side command to the backend stand-in (/admin/ACTION, see
 * stubs/backend/README.md; values are URL-encoded here), e.g. admin:settings?uuid=b0a7d5e3c1f24a68&template=1.
 * backend:stop and backend:start stop the backend stand-in started here and start it again (fresh from its seed).
 * say:TEXT answers the speech recognizer that is listening (after tap:button_message_speak) with TEXT.
 * The print shows, besides the views, each new toast (toast:), each text read aloud (speaks:) and each
 * intent without a component handed to Android (android: action and categories).
 * -Dregistered=USERID starts as a tablet that finished its set-up for that user (else a fresh install);
 * -Dprimary=EMAIL alone starts as a tablet whose wizard finished with that primary e-mail, not yet known to the backend;
 * -Duuid=ID sets the device id (the tablet uuid; by default the seed's tablet when registered, else a new one).
 * -Dlocation=LAT,LON puts the tablet's GPS fix there (by default at Host.LATITUDE, Host.LONGITUDE).
 */
@RunWith(Host.Runner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowBatteryContextImpl.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void run() throws Exception {
		BackendServer.startUnlessRunning();
		String registered = System.getProperty("registered");
		if (registered != null || System.getProperty("primary") != null) {
			SettingsManager sm = new SettingsManager(RuntimeEnvironment.getApplication());
			sm.setFirstRun(false);
			sm.setRegistered(registered);
			sm.setRegisterDetails(System.getProperty("primary", "family@example.com"), "Anna", "Senior");
		}
		Host host = Host.start(System.getProperty("uuid", registered != null ? Host.TABLET_UUID : "tablet-new-0001"));
		if (System.getProperty("location") != null) {
			String[] at = System.getProperty("location").split(",");
			host.locate(Double.parseDouble(at[0].trim()), Double.parseDouble(at[1].trim()));
		}
		host.settle(3000);
		System.out.println(host.screen());
		String actions = System.getProperty("actions", "");
		for (String action : actions.split(";")) {
			action = action.trim();
			if (action.isEmpty()) {
				continue;
			}
			System.out.println("> " + action);
			String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
			String arg = action.substring(verb.length()).replaceFirst("^:", "");
			run(host, verb, arg);
			host.settle(1000);
			System.out.println(host.screen());
		}
	}

	private static void run(Host host, String verb, String arg) throws Exception {
		switch (verb) {
			case "tap":
				int times = arg.contains("*") ? Integer.parseInt(arg.substring(arg.indexOf('*') + 1)) : 1;
				View target = view(host, arg.replaceFirst("\\*.*", ""));
				host.tap(target, times);
				break;
			case "longpress":
				host.longPress(view(host, arg));
				break;
			case "type":
				host.type(view(host, arg.substring(0, arg.indexOf('='))), arg.substring(arg.indexOf('=') + 1));
				break;
			case "done":
				((TextView) view(host, arg)).onEditorAction(EditorInfo.IME_ACTION_DONE);
				break;
			case "say":
				if (!host.say(arg)) {
					System.out.println("say: no speech recognizer is listening");
				}
				break;
			case "back":
				host.back();
				break;
			case "admin":
				String[] command = arg.split("\\?", 2);
				StringBuilder query = new StringBuilder();
				for (String param : command.length > 1 ? command[1].split("&") : new String[0]) {
					String[] kv = param.split("=", 2);
					query.append(query.length() == 0 ? "?" : "&").append(kv[0]).append('=').append(java.net.URLEncoder.encode(kv.length > 1 ? kv[1] : "", "UTF-8"));
				}
				try (java.io.InputStream in = new java.net.URL("http://127.0.0.1/admin/" + command[0] + query).openStream()) {
					String answer = new String(in.readAllBytes(), "UTF-8");
					System.out.println("backend: " + (answer.length() > 300 ? answer.substring(0, 300) + "..." : answer));
				}
				break;
			case "backend":
				if (arg.equals("stop")) {
					BackendServer.current().stop();
				} else {
					BackendServer.startUnlessRunning();
				}
				break;
			case "wait":
				host.settle((long) (Double.parseDouble(arg) * 1000));
				break;
			case "shot":
				View root = host.roots().get(0);
				Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				try (FileOutputStream out = new FileOutputStream(arg)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			default:
				throw new IllegalArgumentException("unknown action " + verb);
		}
	}

	private static View view(Host host, String id) {
		View view = host.find(id);
		if (view == null) {
			view = host.findText(id);
		}
		if (view == null) {
			throw new IllegalArgumentException("no view " + id + " on the screen");
		}
		return view;
	}
}
