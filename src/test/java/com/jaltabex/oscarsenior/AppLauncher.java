package com.jaltabex.oscarsenior;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jaltabex.oscarsenior.util.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
 * -Dregistered=USERID starts as a tablet that finished its set-up for that user (else a fresh install);
 * -Duuid=ID sets the device id (the tablet uuid; by default the seed's tablet when registered, else a new one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowBatteryContextImpl.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void run() throws Exception {
		BackendServer.startUnlessRunning();
		String registered = System.getProperty("registered");
		if (registered != null) {
			SettingsManager sm = new SettingsManager(RuntimeEnvironment.getApplication());
			sm.setFirstRun(false);
			sm.setRegistered(registered);
			sm.setRegisterDetails(System.getProperty("primary", "family@example.com"), "Anna", "Senior");
		}
		Host host = Host.start(System.getProperty("uuid", registered != null ? Host.TABLET_UUID : "tablet-new-0001"));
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

	private static void run(Host host, String verb, String arg) throws IOException {
		switch (verb) {
			case "tap":
				int times = arg.contains("*") ? Integer.parseInt(arg.substring(arg.indexOf('*') + 1)) : 1;
				View target = view(host, arg.replaceFirst("\\*.*", ""));
				for (int i = 0; i < times; i++) {
					host.tap(target);
				}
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
			case "back":
				host.back();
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
			throw new IllegalArgumentException("no view " + id + " on the screen");
		}
		return view;
	}
}
