package com.jaltabex.oscarsenior;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Plays Android's part around the app under Robolectric: starts the activities and the service the
 * app asks for, keeps the activity stack, fires due alarms, and lets the main looper and the
 * network threads run. Its tablet has a battery, a back camera, a ringtone, a speech recognition
 * service, a text-to-speech engine and a GPS fix. Used by the start command (AppLauncher) and by the tests.
 */
public class Host {

	/**
	 * Robolectric's runner, except that the Apache HTTP client comes whole from the class path:
	 * android-all holds its own older org.apache.http.conn.ssl classes, which break HTTPS requests.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	public static final String TABLET_UUID = "b0a7d5e3c1f24a68";
	/** Where the tablet stands unless told otherwise (locate). */
	public static final double LATITUDE = 50.0875, LONGITUDE = 14.4213;

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final java.util.Set<Activity> resumed = new java.util.HashSet<>();
	private ServiceController<SocketConnectionService> service;
	private int toasts = 0;
	private int shownImplicit = 0;
	private TextToSpeech tts = null;
	private int spoken = 0;
	/** Activity intents without a component (Android would resolve them, e.g. to ask for the home app). */
	public final List<Intent> implicit = new ArrayList<>();

	/** Gives the device its id (the app's tablet uuid) and starts the launcher activity. */
	public static Host start(String uuid) {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, uuid);
		ShadowBatteryContextImpl.battery = (new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		// A tablet with a back camera.
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
		android.hardware.Camera.CameraInfo camera = new android.hardware.Camera.CameraInfo();
		camera.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, camera);
		// Its default ringtone (an hour long, so that it never ends while ringing).
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app,
				android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE)),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3_600_000, 0));
		// A speech recognition service.
		ComponentName recognizer = new ComponentName("org.example.speech", "org.example.speech.Recognizer");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
		shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		Host host = new Host();
		host.locate(LATITUDE, LONGITUDE);
		host.stack.push(host.launch(MainActivity.class, new Intent(app, MainActivity.class)));
		host.settle(500);
		return host;
	}

	/** Puts the tablet's enabled GPS provider at this position: its last known location, as of now. */
	public void locate(double latitude, double longitude) {
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Answers the speech recognizer that is listening with this text, as its service would; false when none is listening. */
	public boolean say(String text) {
		SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		ShadowSpeechRecognizer recognizer = latest == null ? null : Shadow.extract(latest);
		if (recognizer == null || recognizer.isDestroyed() || recognizer.getLastRecognizerIntent() == null) {
			return false;
		}
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
		recognizer.triggerOnResults(results);
		settle(300);
		return true;
	}

	/** As Android does: an activity that finishes in onCreate is neither started nor resumed. */
	private ActivityController<? extends Activity> launch(Class<? extends Activity> cls, Intent intent) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
			resumed.add(controller.get());
		}
		return controller;
	}

	private void end(ActivityController<? extends Activity> controller) {
		if (resumed.remove(controller.get())) {
			controller.pause().stop();
		}
		if (!controller.get().isDestroyed()) {
			controller.destroy();
		}
	}

	/** The top activity, or null once the app has left. */
	public Activity current() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** Runs the app for the given real time, following what it starts and finishes. */
	public void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			follow();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(50);
			follow();
		} while (System.currentTimeMillis() < end);
	}

	private void follow() {
		Application app = RuntimeEnvironment.getApplication();
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(SocketConnectionService.class.getName()) && service == null) {
				service = Robolectric.buildService(SocketConnectionService.class, next).create();
			}
			if (service != null) {
				service.startCommand(0, 0);
			}
		}
		if (service != null && shadowOf(app).getNextStoppedService() != null) {
			service.destroy();
			service = null;
		}
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() == null) {
				implicit.add(next);
				continue;
			}
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				if (!stack.isEmpty() && resumed.remove(current())) {
					stack.peek().pause().stop();
				}
				stack.push(launch(cls, next));
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		while (!stack.isEmpty() && current().isFinishing()) {
			ActivityController<? extends Activity> done = stack.pop();
			end(done);
			if (!stack.isEmpty() && !current().isFinishing()) {
				stack.peek().restart().resume();
				resumed.add(current());
			}
		}
		fireDueAlarms(app);
		// A text-to-speech engine the app creates starts as a device's does: its init listener hears SUCCESS.
		TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (last != null && last != tts) {
			tts = last;
			spoken = 0;
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		}
	}

	private void fireDueAlarms(Application app) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
			long now = alarm.getType() == AlarmManager.RTC_WAKEUP || alarm.getType() == AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
			if (alarm.getTriggerAtMs() <= now) {
				alarms.fireAlarm(alarm);
			}
		}
	}

	/** Ends the app: its activities and its service, so that nothing reconnects after a test. */
	public void stop() {
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> done = stack.pop();
			end(done);
		}
		if (service != null) {
			service.destroy();
			service = null;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public SocketConnectionService service() {
		return service == null ? null : service.get();
	}

	/** The window roots, topmost first: shown dialogs, then the activity. */
	public List<View> roots() {
		List<View> roots = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				roots.add(dialog.getWindow().getDecorView());
			}
		}
		Collections.reverse(roots);
		if (!stack.isEmpty()) {
			roots.add(current().getWindow().getDecorView());
		}
		return roots;
	}

	/** The first shown view with that resource id name, in the topmost window that has one. */
	public View find(String idName) {
		Context ctx = RuntimeEnvironment.getApplication();
		int id = ctx.getResources().getIdentifier(idName, "id", ctx.getPackageName());
		for (View root : roots()) {
			View view = find(root, id);
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	/** The first shown TextView showing exactly this text (for views without an id), in the topmost window that has one. */
	public TextView findText(String text) {
		for (View root : roots()) {
			TextView view = findText(root, text);
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	private static TextView findText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View find(View view, int id) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view.getId() == id) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View found = find(group.getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A tap as a finger gives it: down and up on the middle of the view, through its window. */
	public void tap(View view) {
		touch(view, 60);
	}

	/**
	 * Taps in quick succession, e.g. a double tap, or seven on a heading that opens a hidden dialog:
	 * by the events' times each is held 60 ms and the next comes 50 ms later; they are sent at once,
	 * so a slow host can't stretch the gaps.
	 */
	public void tap(View view, int times) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		View root = view.getRootView();
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < times; i++, t += 110) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
		}
		settle(300);
	}

	public void longPress(View view) {
		touch(view, 1500);
	}

	private void touch(View view, long holdMillis) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		View root = view.getRootView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		settle(300);
	}

	public void type(View view, String text) {
		((TextView) view).setText(text);
		settle(100);
	}

	public void back() {
		current().onBackPressed();
		settle(300);
	}

	/** What the screen shows: the texts and ids of the visible views, top to bottom. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		for (View root : roots()) {
			List<String[]> lines = new ArrayList<>();
			collect(root, lines);
			lines.sort((a, b) -> Integer.compare(Integer.parseInt(a[0]), Integer.parseInt(b[0])) != 0
					? Integer.compare(Integer.parseInt(a[0]), Integer.parseInt(b[0]))
					: Integer.compare(Integer.parseInt(a[1]), Integer.parseInt(b[1])));
			out.append(current() != null && root == roots().get(roots().size() - 1) ? "== " + current().getClass().getSimpleName() + " ==\n" : "== dialog ==\n");
			for (String[] line : lines) {
				out.append(line[2]).append('\n');
			}
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		for (List<String> texts = tts == null ? List.of() : shadowOf(tts).getSpokenTextList(); spoken < texts.size(); spoken++) {
			out.append("speaks: ").append(texts.get(spoken)).append('\n');
		}
		for (; shownImplicit < implicit.size(); shownImplicit++) {
			Intent intent = implicit.get(shownImplicit);
			out.append("android: ").append(intent.getAction())
					.append(intent.getCategories() == null ? "" : " " + String.join(" ", intent.getCategories())).append('\n');
		}
		return out.toString();
	}

	private static void collect(View view, List<String[]> lines) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 && view.getResources() != null ? idName(view) : null;
		String text = view instanceof TextView ? ((TextView) view).getText().toString().trim().replace('\n', ' ') : "";
		if (view instanceof EditText && text.isEmpty() && ((EditText) view).getHint() != null) {
			text = "(" + ((EditText) view).getHint() + ")";
		}
		if (view instanceof WebView) {
			// A web view shows the text of the page it was given, by loadData or loadDataWithBaseURL
			// (without head, styles and tags), or its URL.
			ShadowWebView web = shadowOf((WebView) view);
			String shown = web.getLastLoadData() != null ? web.getLastLoadData().data
					: web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : web.getLastLoadedUrl();
			text = shown == null ? "" : shown.replaceAll("(?s)<head>.*?</head>|<style>.*|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
			text = text.length() > 160 ? text.substring(0, 160) + "..." : text;
		}
		if (!text.isEmpty() || (id != null && !(view instanceof ViewGroup))) {
			int[] at = new int[2];
			view.getLocationInWindow(at);
			lines.add(new String[] {String.valueOf(at[1]), String.valueOf(at[0]),
					(id == null ? "" : "[" + id + "] ") + view.getClass().getSimpleName() + (text.isEmpty() ? "" : " \"" + text + "\"")
					+ (view.isEnabled() ? "" : " (disabled)")});
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), lines);
			}
		}
	}

	private static String idName(View view) {
		try {
			String name = view.getResources().getResourceName(view.getId());
			return name.startsWith("android:") ? null : name.substring(name.indexOf('/') + 1);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
