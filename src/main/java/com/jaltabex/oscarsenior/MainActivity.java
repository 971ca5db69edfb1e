/*
 * Runs the launcher's home screen. On first run it hands off to WizardActivity and finishes.
 * Otherwise it inflates the main layout, registers receivers for reminders, settings, new events
 * and calls, starts SocketConnectionService and puts HomeScreenFragment in the container. While
 * the settings report the tablet as unregistered, a Handler loop keeps asking the server about it;
 * once registered, firstInit syncs data and opens the welcome dialog and help tour. The lock mode
 * gates leaving the launcher and opening settings, and answered calls drive an OpenTok session
 * whose callbacks attach video views, run a duration timer and hide the call screen again.
 */
package com.jaltabex.oscarsenior;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ApiUtils;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.jaltabex.oscarsenior.util.CustomVideoCapturer;
import com.jaltabex.oscarsenior.util.IncomingCallDialog;
import com.jaltabex.oscarsenior.util.LoudReader;
import com.jaltabex.oscarsenior.util.NewEventsDialog;
import com.jaltabex.oscarsenior.util.NumPad;
import com.jaltabex.oscarsenior.util.Ringer;
import com.jaltabex.oscarsenior.util.SettingsManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the OpenTok session, publisher and subscriber video listeners itself, so every call
 * callback below works on the shared mSession, mPublisher, mSubscriber and mStreams fields.
 */
public class MainActivity extends Activity implements
Session.SessionListener, PublisherKit.PublisherListener,
SubscriberKit.VideoListener {

	/**
	 * Opacity that dimView applies on API 11 and up; 0.1 leaves a view at a tenth of its full
	 * opacity.
	 */
	private final static float ALPHA_DIM_VALUE = 0.1f;

	/**
	 * Tile margin in pixels, read from R.dimen.tile_margin in onCreate; it is static, so code
	 * outside the instance reads the last value loaded.
	 */
	static int margin;
	/**
	 * Code of an empty marker message queued beside each post of oscarCheckRunnable. Callers test
	 * handler.hasMessages with it before posting the runnable again, and onPause and the runnable
	 * remove it.
	 */
	private final static int CHECK_REGISTERED_LOOP_CALLBACK = 42;

	public static Integer topPanelHeight = null;
	/**
	 * The height of one home screen tile.
	 */
	public static Integer homeTileHeight = null;
	/**
	 * Alias of the activity so anonymous listeners and callbacks can pass it where a Context is
	 * needed.
	 */
	private Context ctx = this;


	// OpenTok call
	private RelativeLayout callScreenOpenTok;
	private Session mSession;
	private Publisher mPublisher;
	private Subscriber mSubscriber;
	/**
	 * Remote streams in arrival order. Only one is subscribed at a time; when the subscribed
	 * stream is dropped, unsubscribeFromStream moves on to the first entry still listed.
	 */
	private ArrayList<Stream> mStreams;
	private RelativeLayout mPublisherViewContainer;
	private RelativeLayout mSubscriberViewContainer;
	/**
	 * Spinner shown by subscribeToStream for video calls and hidden when the first video frame
	 * arrives.
	 */
	private ProgressBar mLoadingSub;
	/**
	 * Created on the first touch of the touch layer, then reused for every beep and released in
	 * onDestroy.
	 */
	private ToneGenerator toneGenerator;
	/**
	 * Picks which stream is subscribed: false means remote streams from onStreamReceived, true
	 * means the publisher's own stream from onStreamCreated. Nothing in this class assigns it
	 * after this line.
	 */
	private boolean SUBSCRIBE_TO_SELF = false;
	/**
	 * Whether the answered call carries video; set from the callAnswered intent and read when
	 * creating the publisher, when subscribing and when deciding when the duration timer starts.
	 */
	private boolean video = false;

	private final ApiUtils apiUtils = new ApiUtils();

	private ShowcaseView.Builder svBuilder = null;
	private ShowcaseView sv = null;
	/**
	 * Step counter of the help tour. onShowcaseViewHide adds one, then onShowcaseViewDidHide picks
	 * the next target from the new value; for example 0 becomes 1 and the tasks list is shown as
	 * "2/3".
	 */
	private int help_screen_num = 0;
	private TextView helpTextView;

	private boolean resumeHasRun = false;
	/**
	 * Kept from onCreate so onDestroy can skip unregistering receivers that were never registered
	 * because the activity went straight to the wizard.
	 */
	private boolean firstRun;


	/**
	 * Shared-preferences key of the year-mode exit code; NumPadDialog reads it with -1 standing
	 * for no code stored.
	 */
	static final private String KEY_EXIT_PASSWORD = "exitPassword";

	/**
	 * Mode where the exit button leaves the home screen without any check.
	 */
	private static final int UNLOCKED_MODE = 2;

	/**
	 * Mode where the exit button asks for the unlock password.
	 */
	private static final int LOCKED_MODE_PW = 1;

	/**
	 * Mode where the exit button asks for the year on the number pad.
	 */
	private static final int LOCKED_MODE_YEAR = 0;

	/**
	 * Builds and shows the unlock password dialog. The exit flag decides what a correct password
	 * does: clear this package's home defaults and finish, or open SettingsActivity. Callers set
	 * the flag right before run(), since the single shared instance keeps whatever value was set
	 * last.
	 */
	private class MasterRunnable implements Runnable
	{
		private boolean exit = false;

		public void setExit(boolean exit) {
			this.exit = exit;
		}

		@Override
		public void run() {
			// Password protection of the settings, or of the exit when exit is set
			final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			// dialog_password supplies the unlock_password field that the OK handler reads back.
			View view = getLayoutInflater().inflate(R.layout.dialog_password, null);
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			builder.setView(view);

			builder.setTitle(R.string.unlock_dialog_title);

			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					EditText pwInput = (EditText) ((AlertDialog) dialog)
							.findViewById(R.id.unlock_password);
					// The stored password is read again on every click, so a change made in
					// settings takes effect at once. When none is stored, equals(null) is false
					// and only the default password matches; a mismatch clears the field and shows
					// a toast.
					String userPassword = pwInput.getText().toString();
					// Also accept the default password while no password is set
					if (!userPassword.equals(sm.getUnlockPassword())
							&& !(sm.getUnlockPassword() == null && userPassword.equals(DEFAULT_UNLOCK_PASSWORD))) {
						pwInput.setText("");
						Toast.makeText(ctx, R.string.settings_password_wrong,
								Toast.LENGTH_SHORT).show();
					} else {
						dialog.dismiss();
						if (exit)
						{
							// Reset so the next run opens settings unless a caller sets the flag
							// again.
							exit = false;
							Log.d("here","here");
							Log.d("here","here");
							// Clearing this package's preferred activities removes it as the
							// default home app, so a home press no longer resolves straight back
							// here after finish().
							getPackageManager().clearPackagePreferredActivities(getPackageName());
							finish();
						}
						else
						{
							Intent settingsIntent = new Intent(MainActivity.this,
									SettingsActivity.class);
							startActivity(settingsIntent);
						}
					}
				}
			});

			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog dialog = builder.create();
			// Outside touches do not cancel the dialog; only its buttons close it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			// The event is sent each time the dialog opens, whatever the user enters afterwards.
			EasyTracker
			.getInstance(MainActivity.this)
			.send(MapBuilder
					.createEvent("UI action", "Gesture performed",
							"Unlock senior mode", null).build());
		}
	}

	/**
	 * One instance shared by the exit button and both unlock gestures, which is why setExit must
	 * precede every run().
	 */
	private MasterRunnable showMasterRunnable = new MasterRunnable();

	/**
	 * Accepted by the password dialog only while no unlock password is stored.
	 */
	private static final String DEFAULT_UNLOCK_PASSWORD = "6020060200";
	/**
	 * Delay in milliseconds between registration checks, that is 15 seconds.
	 */
	private static final int CHECK_OK_DELAY = 15000;
	private ConfigManager cm;
	private SettingsManager sm;
	private String email;
	private String first;
	private String second;
	private Handler handler;
	/**
	 * Registration poll. While unregistered it emits tablet:check with the device's ANDROID_ID and
	 * posts itself again CHECK_OK_DELAY ms later. Once sm.isRegistered() turns true it calls
	 * firstInit and hides the wait overlay, and it is not posted again. onPause removes both the
	 * runnable and the marker message.
	 */
	private Runnable oscarCheckRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d("handler", "isReg: " + sm.isRegistered());
			if (!sm.isRegistered()) {
				// The old marker is removed before a new one is queued, so the hasMessages test
				// below decides whether this run schedules the next check.
				handler.removeMessages(CHECK_REGISTERED_LOOP_CALLBACK);
				String uuid = Settings.Secure.getString(
						ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
				JSONObject obj = new JSONObject();
				try {
					obj.put("uuid", uuid);
				} catch (JSONException e) {
					e.printStackTrace();
					// If the payload cannot be built, the loop stops without rescheduling itself.
					return;
				}
				JSONArray payload = new JSONArray();
				payload.put(obj);
				SocketConnectionService.safeEmit("tablet:check", payload);
				// Keep checking for oscar.
				if (!handler.hasMessages(CHECK_REGISTERED_LOOP_CALLBACK)) {
					handler.postDelayed(oscarCheckRunnable, CHECK_OK_DELAY);
					handler.sendEmptyMessage(CHECK_REGISTERED_LOOP_CALLBACK);
				}
			} else {
				// firstInit runs here when registration is discovered by polling. It is called
				// directly only from the wizard branch of onCreate, for a tablet already
				// registered.
				firstInit();
				// Hides the overlay that blocks the home screen while the tablet waits for its
				// primary contact.
				findViewById(R.id.wait_primary).setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Builds the whole screen, but only when not on first run. Order matters: the layout must
	 * exist before views are looked up, receivers are registered before the socket service starts,
	 * and handler is created before the help tour and the registration loop post to it. The
	 * registration overlay, launcher-default check, lock setup, help tour and wizard follow-up are
	 * all wired here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cm = new ConfigManager(this);
		sm = new SettingsManager(this);

		email = sm.getPrimaryEmail();
		first = sm.getFirstName();
		second = sm.getSecondName();
		margin = getResources().getDimensionPixelSize(R.dimen.tile_margin);

		mStreams = new ArrayList<Stream>();

		// On first run nothing below runs, so no layout, receivers or handler exist; onDestroy
		// checks firstRun for the same reason.
		firstRun = sm.isFirstRun();
		Log.d("MainAct", "firstRun: " + firstRun);
		if (firstRun) {
			Intent wizardIntent = new Intent(this, WizardActivity.class);
			startActivity(wizardIntent);
			finish();
		}else
		{

			// Called before setContentView, so any locale it applies is already in force when the
			// layout is inflated.
			sm.loadLocale();
			
			// With dry run on, the analytics library builds hits but does not send them.
			GoogleAnalytics.getInstance(this).setDryRun(cm.isGADryRun());
			setContentView(R.layout.activity_main);

			this.callScreenOpenTok = (RelativeLayout) findViewById(R.id.call_screen_opentok);
			mPublisherViewContainer = (RelativeLayout) findViewById(R.id.publisherview);
			mSubscriberViewContainer = (RelativeLayout) findViewById(R.id.subscriberview);
			mLoadingSub = (ProgressBar) findViewById(R.id.loadingSpinner);

			// Register listeners.
			registerReceiver(taskAlarmReceiver, new IntentFilter("taskReminder"));
			// taskAlarmReceiver above uses the context-wide registerReceiver; all the others go
			// through LocalBroadcastManager, which delivers only broadcasts sent inside this
			// process. onDestroy must unregister each one with the same manager.
			LocalBroadcastManager.getInstance(this).registerReceiver(adjustBrightnessReceiver,
					new IntentFilter("adjustBrightness"));
			LocalBroadcastManager.getInstance(this).registerReceiver(adjustLocaleReceiver,
					new IntentFilter("adjustLocale"));
			LocalBroadcastManager.getInstance(this).registerReceiver(viewEventReceiver,
					new IntentFilter("viewNewEvent"));
			LocalBroadcastManager.getInstance(this).registerReceiver(restartOscarReceiver,
					new IntentFilter("restartOscar"));
			LocalBroadcastManager.getInstance(this).registerReceiver(resetOscarReceiver,
					new IntentFilter("resetOscar"));
			LocalBroadcastManager.getInstance(this).registerReceiver(exitOscarReceiver,
					new IntentFilter("exitOscar"));

			LocalBroadcastManager.getInstance(this).registerReceiver(friendRequestReceiver,
					new IntentFilter("friendRequest"));
			LocalBroadcastManager.getInstance(this).registerReceiver(incomingMessageReceiver,
					new IntentFilter("incomingMessage"));
			LocalBroadcastManager.getInstance(this).registerReceiver(incomingPictureReceiver,
					new IntentFilter("incomingPicture"));

			LocalBroadcastManager.getInstance(this).registerReceiver(incomingCallReceiver,
					new IntentFilter("callIncoming"));
			LocalBroadcastManager.getInstance(this).registerReceiver(rejectedCallReceiver,
					new IntentFilter("callRejected"));
			LocalBroadcastManager.getInstance(this).registerReceiver(answeredCallReceiver,
					new IntentFilter("callAnswered"));
			LocalBroadcastManager.getInstance(this).registerReceiver(hungupCallReceiver,
					new IntentFilter("callHungup"));
			// Unregistered tablet: show the wait overlay with the primary contact's email and wire
			// its buttons. unknownUuidReceiver is registered only in the else branch, that is only
			// for a tablet already registered.
			if (!sm.isRegistered()) {
				findViewById(R.id.wait_primary).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.contact_email)).setText(getResources()
						.getString(R.string.wizard_primary_contact)
						+ ": "
						+ email);
				// Consumes every touch so the home screen underneath cannot be used while the
				// overlay is visible.
				findViewById(R.id.wait_primary).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				// EmailDialog changes only the email field and its label, which the resend request
				// below then uses.
				findViewById(R.id.change_email).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new EmailDialog().show(getFragmentManager(), null);
					}
				});
				findViewById(R.id.resend_email).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Resend the registration request.
						String url = "https://server.example:443";
						// The base address switches to the local server when sm.isLocalServer() is
						// true; the path is appended below.
						if (sm.isLocalServer()) {
							url = "http://local-server.example:4321";
						}
						// Posts the current email, names and ANDROID_ID as form fields. Reading
						// the email field at click time means an address changed through
						// EmailDialog is what gets resent.
						Ion.with(ctx)
						.load(url + "/wizard/remotecreate")
						.setBodyParameter("email", email)
						.setBodyParameter("first", first)
						.setBodyParameter("second", second)
						.setBodyParameter(
								"uuid",
								Settings.Secure.getString(ctx.getContentResolver(),
										Settings.Secure.ANDROID_ID)).asString()
										.setCallback(new FutureCallback<String>() {
											@Override
											public void onCompleted(Exception e, String result) {
												// Only the exact strings "OK" and "ERR" produce a
												// toast; any other body, or a null result after a
												// failed request, shows nothing.
												if ("OK".equals(result)) {
													Toast.makeText(
															ctx,
															getResources().getString(
																	R.string.email_sent_succ),
																	Toast.LENGTH_LONG).show();
												} else if ("ERR".equals(result)) {
													Toast.makeText(
															ctx,
															getResources().getString(
																	R.string.email_sending_error),
																	Toast.LENGTH_LONG).show();
												}
											}
										});
					}
				});
			} else {
				// Lets a registered tablet react when the server no longer knows its uuid.
				LocalBroadcastManager.getInstance(this).registerReceiver(unknownUuidReceiver,
						new IntentFilter("unknownUuid"));
			}

			// Start the service for socket.io
			Intent intent = new Intent(this, SocketConnectionService.class);
			// Started on every non-first-run creation and stopped in onDestroy.
			startService(intent);

			// Bound to the main looper, so every runnable posted on it (registration checks, sync
			// emits, help steps, reminder dismissals) runs on the UI thread.
			handler = new Handler();

			// Apply settings on startup.
			sm.onStartup();


			// FLAG_DISMISS_KEYGUARD lets the window show over a keyguard that has no security;
			// FLAG_FULLSCREEN hides the status bar.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


			// Check if the the launcher is default
			ComponentName componentName = new ComponentName(this,
					OscarLauncherSelectActivity.class);
			// When no preferred home activity of this package exists, the disabled
			// OscarLauncherSelectActivity component is enabled just long enough to fire a HOME
			// intent, then disabled again. DONT_KILL_APP keeps this process alive through both
			// changes.
			if (!isMyLauncherDefault()) {
				PackageManager pm = getPackageManager();
				// enable the launcher select activity
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

				Intent selector = new Intent(Intent.ACTION_MAIN);
				selector.addCategory(Intent.CATEGORY_HOME);
				this.startActivity(selector);

				//disable again
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}



			// Puts the home screen in the container; other screens later replace it through the
			// same container id.
			HomeScreenFragment home = new HomeScreenFragment();
			Log.d("MainAct container", "height:" + findViewById(R.id.container).getHeight());


			getFragmentManager().beginTransaction().replace(R.id.container, home).commit();

			// Set the logout on exit to be password protected.
			OnClickListener exitOnClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// UNLOCKED_MODE leaves at once, LOCKED_MODE_YEAR opens the number pad, and any
					// other value, LOCKED_MODE_PW included, runs the password dialog in exit mode.
					if (sm.getLockMode() == UNLOCKED_MODE) {
						getPackageManager().clearPackagePreferredActivities(getPackageName());
						finish();
					} else if (sm.getLockMode() == LOCKED_MODE_YEAR) {
						// Looking the fragment up by tag avoids adding a second NumPadDialog. One
						// that is already added is shown again through its Dialog rather than
						// being added again.
						numPadDialog = (NumPadDialog) MainActivity.this
								.getFragmentManager().findFragmentByTag(
										"numPadDialog");
						if (numPadDialog == null) {
							Log.d("numPadDialog", "new");
							numPadDialog = new NumPadDialog();
							numPadDialog.show(MainActivity.this
									.getFragmentManager(), "numPadDialog");
						} else {
							Log.d("numPadDialog", "re use");
							numPadDialog.getDialog().show();
						}
					} else {
						showMasterRunnable.setExit(true);
						showMasterRunnable.run();
					}
				}
			};


			// The logout icon and its text label share one listener, so both lead through the same
			// lock check.
			findViewById(R.id.logout).setOnClickListener(exitOnClickListener);
			findViewById(R.id.logout_text).setOnClickListener(exitOnClickListener);


			// Set up senior mode.
			if (cm.isLite()) {
				// Lite mode keeps system UI in low profile and lets a logo gesture open settings.
				// Other modes schedule the daily update alarm when updates are manual and hide the
				// system bar through a root shell.
				lockSeniorMode();
				setupUnlockGesture(sm.getUnlockGesture());
			} else {
				if (cm.isUpdatedManually()) {
					// 4 is the hour of day, so the update alarm fires daily at 04:00 local time.
					scheduleUpdates(4);
				}
				toggleSystemBar(false);
			}


			// Set the Wi-Fi sleep policy.
			int wifiSleepSet = Settings.Global.WIFI_SLEEP_POLICY_DEFAULT;
			// Writes the default policy and then WIFI_SLEEP_POLICY_NEVER, so the value left stored
			// is NEVER.
			Settings.System.putInt(getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
					wifiSleepSet);
			wifiSleepSet = Settings.Global.WIFI_SLEEP_POLICY_NEVER;
			Settings.System.putInt(getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
					wifiSleepSet);

			// Initialize the LoudReader.
			LoudReader.initialize(this);

			// Re-arms alarms for future tasks on a background thread, so the query does not block
			// onCreate.
			scheduleTasks();

			RelativeLayout touchLayer = (RelativeLayout) findViewById(R.id.touch_layer);
			// Sits over the screen to beep on each finger down; it never consumes the touch.
			touchLayer.setOnTouchListener( new OnTouchListener() {

				public boolean onTouch(View view, MotionEvent event) {
					switch(MotionEventCompat.getActionMasked(event)) {
					case MotionEvent.ACTION_DOWN:
						// Skipped during a call so the beep does not sound over call audio.
						if (!SocketConnectionService.callInProgress) {
							if ( toneGenerator == null ) { 
								// Plays on the ring stream at the generator's maximum volume; the
								// 200 in startTone is the beep length in milliseconds.
								toneGenerator = new ToneGenerator(AudioManager.STREAM_RING,
										ToneGenerator.MAX_VOLUME); 
							}
							toneGenerator
							.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
						}
						break;

					}
					// Returning false lets the touch go on to the views underneath.
					return false;
				}

			});

			//Help: button creation
			final RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// 12 dp converted to pixels and truncated; at density 2.0 every margin of the help
			// button is 24 px.
			int padding = Float.valueOf(getResources().getDisplayMetrics().density * 12).intValue();
			lps.setMargins(padding, padding, padding, padding);

			// Tutorial to be shown as an overlay
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			// Overlay added into the showcase on first use. Its title, description and "n/m"
			// counter texts are rewritten at each tour step.
			final View helpLayout = View.inflate(ctx, R.layout.help_screen_layout, null);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			helpLayout.setLayoutParams(params);
			// The first tour step always points at the logout button.
			final ViewTarget target_exit = new ViewTarget(R.id.logout, this);

			// Used as side padding to push the overlay text off its target: the tasks step pads on
			// the right, the contacts step on the left. A 1200 px wide screen gives 400 px.
			final int widthThird = getResources().getDisplayMetrics().widthPixels/3;


			// hideOnTouchOutside means a touch outside also hides the showcase, which fires the
			// hide callbacks and so advances the tour.
			svBuilder = new ShowcaseView.Builder(this, true)
			.setStyle(R.style.CustomShowcaseTheme2)
			.hideOnTouchOutside()
			.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set to 99 so the increment in onShowcaseViewHide gives 100; no case matches
					// it, so the default branch resets the tour instead of moving on.
					help_screen_num = 99;
					sv.hide();
				}
			})
			.setShowcaseEventListener(new OnShowcaseEventListener() {
				@Override
				public void onShowcaseViewShow(ShowcaseView showcaseView) {

				}

				@Override
				public void onShowcaseViewHide(ShowcaseView showcaseView) {
					// Runs before onShowcaseViewDidHide, so the switch there sees the step that
					// follows the one just hidden.
					help_screen_num++;
				}

				@Override
				public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

					// Home tour: 1 is the tasks list and 2 the contacts grid. Contact detail tour,
					// started at 3: 4 messages, 5 pictures, 6 home button. Other screens, started
					// at 7: 8 is the first present target, then 9 is the home button. Values 3, 7
					// and 10 or more fall to default.
					switch (help_screen_num) {

					// Home screens - same for each possible viewer screen
						case 1: {
							View tasksList = findViewById(R.id.tasks_list);
							View contactsGrid = findViewById(R.id.contacts_grid);
							Log.d("sv task btn", "" + tasksList);
							Log.d("sv contacts_grid", "" + contactsGrid);

							// Each step appears only when its target view is on screen; otherwise
							// nothing is shown and the counter stays on this step.
							if (findViewById(R.id.tasks_list) != null) {
								((TextView) helpLayout.findViewById(R.id.help_title)).setText(R.string.heading_app_tasks);
								((TextView) helpLayout.findViewById(R.id.help_description)).setText(R.string.help_reminder_desc);
								((TextView) helpLayout.findViewById(R.id.help_screen_count)).setText("2/3");
								helpLayout.setPadding(0, 0, widthThird, 0);
								sv.setTarget(new ViewTarget(R.id.tasks_list, (MainActivity) ctx));

								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										sv.show();
									}
								}, 200);
							}
							break;
						}
						case 2:
							if (findViewById(R.id.contacts_grid) != null) {
								((TextView) helpLayout.findViewById(R.id.help_title)).setText(R.string.help_contact);
								((TextView) helpLayout.findViewById(R.id.help_description)).setText(R.string.help_contact_desc);
								((TextView) helpLayout.findViewById(R.id.help_screen_count)).setText("3/3");
								helpLayout.setPadding(widthThird, 0, 0, 0);
								sv.setTarget(new ViewTarget(R.id.contacts_grid, (MainActivity) ctx));

								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										sv.show();
									}
								}, 200);
							}
							break;

						case 4:
							if (findViewById(R.id.button_message_write) != null) {
								((TextView) helpLayout.findViewById(R.id.help_title)).setText(R.string.help_messages);
								((TextView) helpLayout.findViewById(R.id.help_description)).setText(R.string.help_messages_desc);
								((TextView) helpLayout.findViewById(R.id.help_screen_count)).setText("2/4");
								sv.setTarget(new ViewTarget(R.id.button_message_write, (MainActivity) ctx));
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										sv.show();
									}
								}, 200);
							}
							break;

						case 5:
							if (findViewById(R.id.button_picture_view) != null) {
								((TextView) helpLayout.findViewById(R.id.help_title)).setText(R.string.help_pictures);
								((TextView) helpLayout.findViewById(R.id.help_description)).setText(R.string.help_pictures_desc);
								((TextView) helpLayout.findViewById(R.id.help_screen_count)).setText("3/4");
								sv.setTarget(new ViewTarget(R.id.button_picture_view, (MainActivity) ctx));
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										sv.show();
									}
								}, 200);
							}
							break;


						case 6:
							if (findViewById(R.id.button_home) != null) {
								((TextView) helpLayout.findViewById(R.id.help_title)).setText(R.string.help_home_btn);
								((TextView) helpLayout.findViewById(R.id.help_description)).setText(R.string.help_home_btn_desc);
								((TextView) helpLayout.findViewById(R.id.help_screen_count)).setText("4/4");
								helpLayout.setPadding(0, 0, 0, 0);
								sv.setTarget(new ViewTarget(R.id.button_home, (MainActivity) ctx));
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										sv.show();
									}
								}, 200);
							}
							break;

						// Tries contact_thumbnail, app_slot_4, button_tasks_add, apps_thumbnail
						// and books_list in that order; the first one found becomes the target,
						// and every variant is labelled "2/3".
						case 8:

							if (findViewById(R.id.contact_thumbnail) != null) {
								((TextView) helpLayout.findViewById(R.id.help_title)).setText(R.string.help_contact);
								((TextView) helpLayout.findViewById(R.id.help_description)).setText(R.string.help_contact_back_desc);
								((TextView) helpLayout.findViewById(R.id.help_screen_count)).setText("2/3");
								helpLayout.setPadding(0, 0, 0, 0);
								sv.setTarget(new ViewTarget(R.id.contact_thumbnail, (MainActivity) ctx));
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										sv.show();
									}
								}, 200);
							} else if (findViewById(R.id.app_slot_4) != null) {
								((TextView) helpLayout.findViewById(R.id.help_title)).setText(R.string.heading_apps);
								((TextView) helpLayout.findViewById(R.id.help_description)).setText(R.string.help_applications);
								((TextView) helpLayout.findViewById(R.id.help_screen_count)).setText("2/3");
								helpLayout.setPadding(0, 0, 0, 0);
								sv.setTarget(new ViewTarget(R.id.app_slot_4, (MainActivity) ctx));
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										sv.show();
									}
								}, 200);

							} else if (findViewById(R.id.button_tasks_add) != null) {
								((TextView) helpLayout.findViewById(R.id.help_title)).setText(R.string.task_add);
								((TextView) helpLayout.findViewById(R.id.help_description)).setText(R.string.help_task_add_desc);
								((TextView) helpLayout.findViewById(R.id.help_screen_count)).setText("2/3");
								helpLayout.setPadding(0, 0, 0, 0);
								sv.setTarget(new ViewTarget(R.id.button_tasks_add, (MainActivity) ctx));
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										sv.show();
									}
								}, 200);

							} else if (findViewById(R.id.apps_thumbnail) != null) {
								((TextView) helpLayout.findViewById(R.id.help_title)).setText(R.string.help_apps_btn);
								((TextView) helpLayout.findViewById(R.id.help_description)).setText(R.string.help_apps_btn_desc);
								((TextView) helpLayout.findViewById(R.id.help_screen_count)).setText("2/3");
								helpLayout.setPadding(0, 0, 0, 0);
								sv.setTarget(new ViewTarget(R.id.apps_thumbnail, (MainActivity) ctx));
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										sv.show();
									}
								}, 200);

							} else if (findViewById(R.id.books_list) != null) {
								((TextView) helpLayout.findViewById(R.id.help_title)).setText(R.string.heading_books);
								((TextView) helpLayout.findViewById(R.id.help_description)).setText(R.string.help_books_desc);
								((TextView) helpLayout.findViewById(R.id.help_screen_count)).setText("2/3");
								helpLayout.setPadding(0, 0, 0, 0);
								sv.setTarget(new ViewTarget(R.id.books_list, (MainActivity) ctx));
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										sv.show();
									}
								}, 200);

							}

							break;


						case 9:
							if (findViewById(R.id.button_home) != null) {
								((TextView) helpLayout.findViewById(R.id.help_title)).setText(R.string.help_home_btn);
								((TextView) helpLayout.findViewById(R.id.help_description)).setText(R.string.help_home_btn_desc);
								((TextView) helpLayout.findViewById(R.id.help_screen_count)).setText("3/3");
								helpLayout.setPadding(0, 0, 0, 0);
								sv.setTarget(new ViewTarget(R.id.button_home, (MainActivity) ctx));
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										sv.show();
									}
								}, 200);
							}
							break;



						default:
							// Reset the tour to the first screen.
							sv.setTarget(target_exit);
							// Back at step 0 with the exit target, but nothing is shown here; the
							// next tap on help shows the tour from its start.
							help_screen_num = 0;
							helpLayout.setPadding(0, 0, 0, 0);
							((TextView) helpLayout.findViewById(R.id.help_title)).setText(R.string.help_exit);
							((TextView) helpLayout.findViewById(R.id.help_description)).setText(R.string.help_exit_desc);
							((TextView) helpLayout.findViewById(R.id.help_screen_count)).setText("1/3");
					}
				}
			});


			// Builds the showcase on the first tap, targeted at the exit button, with its close
			// button at bottom left and the overlay added. It then picks the starting step from
			// which views are present. If none match, the counter keeps its value, 0 after a
			// reset, and the current target is shown.
			OnClickListener helpOnClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (sv == null) {
						// The builder is created in onCreate, so this return only matters if a tap
						// arrives without it.
						if (svBuilder == null) {return;}
						svBuilder.setTarget(target_exit);
						sv = svBuilder.build();

						sv.setButtonPosition(lps);
						sv.addView(helpLayout, params);

					}
					// For these screens the counter starts at 7, so the first hide moves the tour
					// to the case-8 targets.
					if (findViewById(R.id.pictures_slideshow) != null){
						help_screen_num = 7;
					} else if ( findViewById(R.id.messages_list) != null){
						help_screen_num = 7;
					} else if ( findViewById(R.id.apps_thumbnail) != null){
						help_screen_num = 7;
					} else if ( findViewById(R.id.books_list) != null){
						help_screen_num = 7;
					} else if ( findViewById(R.id.button_tasks_add) != null){
						help_screen_num = 7;
						} else if ( findViewById(R.id.app_slot_4) != null){
							help_screen_num = 7;
						} else if (findViewById(R.id.contact_thumbnail) != null ){
						// On a contact's detail screen the tour starts at the voice-call button
						// and the counter is 3, so the next hide goes to step 4.
						help_screen_num = 3;
						sv.setTarget(new ViewTarget(R.id.button_call_voice, (MainActivity) ctx));
						((TextView) helpLayout.findViewById(R.id.help_title)).setText(R.string.help_calls);
						((TextView) helpLayout.findViewById(R.id.help_description)).setText(R.string.help_calls_desc);
						((TextView) helpLayout.findViewById(R.id.help_screen_count)).setText("1/4");
						helpLayout.setPadding(0, 0, widthThird+30, 0);
					}

					// Showing only when hidden keeps a second tap from re-showing an active
					// showcase.
					if (!sv.isShown()) {
						sv.show();
					}
				}
			};

			// Kept as a field so WelcomeDialog can click it when dismissed, which opens the help
			// tour.
			helpTextView = (TextView) findViewById(R.id.help_text);
			findViewById(R.id.help).setOnClickListener(helpOnClickListener);
			helpTextView.setOnClickListener(helpOnClickListener);


			Intent i = getIntent();
			if (i != null) {
				// Extra set when the wizard starts this activity; without it the unregistered
				// polling starts from onResume instead.
				boolean fromWizard = i.getBooleanExtra("fromWizard", false);
				// Wait for primary - only if we are just done with installation.
				if (fromWizard) {

					// Still unregistered after the wizard: the overlay is wired again and polling
					// starts at once. Already registered: firstInit runs here directly.
					if (!sm.isRegistered()) {
						findViewById(R.id.wait_primary).setVisibility(View.VISIBLE);
						findViewById(R.id.wait_primary).setOnTouchListener(
								new View.OnTouchListener() {
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										// Do nothing, just block out touches while the
										// screen is faded
										return true;
									}
								});

						findViewById(R.id.change_email).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										new EmailDialog().show(getFragmentManager(), null);
									}
								});

						findViewById(R.id.resend_email).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Resend the registration request.
										String url = "https://server.example:443";
										if (sm.isLocalServer()) {
											url = "http://local-server.example:4321";
										}
										Ion.with(ctx)
										.load(url + "/wizard/remotecreate")
										.setBodyParameter("email", email)
										.setBodyParameter("first", first)
										.setBodyParameter("second", second)
										.setBodyParameter(
												"uuid",
												Settings.Secure.getString(
														ctx.getContentResolver(),
														Settings.Secure.ANDROID_ID)).asString()
														.setCallback(new FutureCallback<String>() {
															@Override
															public void onCompleted(Exception e, String result) {
																if ("OK".equals(result)) {
																	Toast.makeText(
																			ctx,
																			getResources().getString(
																					R.string.email_sent_succ),
																					Toast.LENGTH_LONG)
																					.show();
																} else if ("ERR".equals(result)) {
																	Toast.makeText(
																			ctx,
																			getResources()
																			.getString(
																					R.string.email_sending_error),
																					Toast.LENGTH_LONG)
																					.show();
																}
															}
														});
									}
								});

						// post runs the first check on the next loop pass rather than after
						// CHECK_OK_DELAY.
						if (!handler.hasMessages(CHECK_REGISTERED_LOOP_CALLBACK)) {
							handler.post(oscarCheckRunnable);
							handler.sendEmptyMessage(CHECK_REGISTERED_LOOP_CALLBACK);
						}
					} else {
						firstInit();
					}
				}
			}
		}
	}


	/**
	 * setAlpha exists from API 11 (Honeycomb); on older versions the view is left unchanged.
	 */
	@TargetApi(11)
	private void dimView(View view) {
		if (apiUtils.isCompatWithHoneycomb()) {
			view.setAlpha(ALPHA_DIM_VALUE);
		}
	}

	/**
	 * One-time setup after registration is confirmed. It sends the unlock password keyed by
	 * ANDROID_ID, asks for a message sync after 1 s and a picture sync after 4 s, shows
	 * WelcomeDialog, whose dismissal opens the help tour, and downloads a demo ebook into the
	 * app's external files under ebooks.
	 */
	private void firstInit() {
		// Send the tablet unlock password.
		try {
			JSONObject obj = new JSONObject();
			obj.put("id",
					Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
			// When no password is stored, org.json's put with a null value removes the key, so the
			// payload carries only the id.
			obj.put("pwd", sm.getUnlockPassword());
			JSONArray payload = new JSONArray();
			payload.put(obj);
			SocketConnectionService.safeEmit("set:unlockpwd", payload);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Sync messages and pictures.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SocketConnectionService.safeEmit("tablet:message:sync", new JSONArray());
			}
		}, 1000);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SocketConnectionService.safeEmit("tablet:picture:sync", new JSONArray());
			}
		}, 4000);

		// Show the welcome dialog; dismissing it opens the help screen.
		new WelcomeDialog().show(getFragmentManager(), "WelcomeFragment");

		String url = "http://books.example/demo-holmes.epub";
		String saveDirPath = getApplicationContext().getExternalFilesDir(null).getAbsolutePath()
				+ "/ebooks";
		File mysaveDir = new File(saveDirPath);
		// mkdirs creates missing parent folders and does nothing when the folder already exists.
		mysaveDir.mkdirs();

		String filename = "demo-holmes.epub";

		// The download runs asynchronously; nothing here waits for it or reports its result.
		Ion.with(getApplicationContext())
		.load(url)
		.write(new File(mysaveDir, filename));
	}

	/**
	 * Forwards a number pad key to numPadDialog, which NumPadDialog.onAttach sets, so a dialog
	 * must be attached before any key press arrives.
	 */
	public void keyPressed(View v) {
		numPadDialog.keyPressed(v);
	}


	private NumPadDialog numPadDialog=null;

	// Dialog for entering the year on a number pad.
	public static class NumPadDialog extends DialogFragment {
		/**
		 * Fields filled in onCreateView and read by keyPressed on every key.
		 */
		private TextView yearView=null;
		private View setUpView=null;
		private String year=null;
		/**
		 * Stored exit code, or -1 when none is stored; -1 makes the set_up view visible.
		 */
		private int pw = 0;
		@Override
		public void onAttach(Activity activity) {
			Log.d("NumPadDialog onAttach", "" + activity);
			super.onAttach(activity);
			((MainActivity) activity).numPadDialog = this;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {


			// Read each time the view is created, so a code saved since the last showing is picked
			// up.
			pw = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(KEY_EXIT_PASSWORD, -1);

			@SuppressLint("InflateParams")
			View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_numpad, container);

			yearView = (TextView)v.findViewById(R.id.year);
			setUpView = v.findViewById(R.id.set_up);
			if (pw == -1){
				v.findViewById(R.id.set_up).setVisibility(View.VISIBLE);
			}
			return v;
		}
		
		// Forwards a key press to NumPad.keyHandler.
		public void keyPressed(View v){
			// Reads the current text, lets NumPad.keyHandler compute the new text from the pressed
			// key's id, and writes it back. setUpView is passed in so the handler can act on the
			// set-up view as well.
			year = yearView.getText().toString();
			year = NumPad.keyHandler(v.getId(),year,getActivity(),setUpView);
			yearView.setText(year);

		}				
	}


	/**
	 * Welcome dialog whose Start button only relies on the default dismissal; onDismiss then
	 * starts the help tour.
	 */
	public static class WelcomeDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(getActivity().getLayoutInflater().inflate(R.layout.welcome_dialog_layout,null))
			.setPositiveButton(R.string.start,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			return builder.create();
		}
		@Override
	    public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
	        // helpTextView is assigned only on the non-first-run path of onCreate, hence the null
	        // check.
	        if (((MainActivity) getActivity()).helpTextView != null) {
	        	((MainActivity) getActivity()).helpTextView.performClick();
	        }
	    }
	}

	/* In case we come back from configuration screen. */
	@Override
	protected void onResume() {
		// Runs on every return to the screen, for example from SettingsActivity. It reapplies
		// settings, restarts registration polling while unregistered or while the wait overlay is
		// still up, and reasserts the system UI hiding and the chosen unlock gesture.
		super.onResume();

		Log.d("homescreen", "resumed:");

		sm.applySettings();

		if (!sm.isRegistered()) {
			try {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(unknownUuidReceiver);
			} catch (IllegalArgumentException e) {
				// Already not registered, do nothing.
			}
			if (!handler.hasMessages(CHECK_REGISTERED_LOOP_CALLBACK)) {
				handler.post(oscarCheckRunnable);
				handler.sendEmptyMessage(CHECK_REGISTERED_LOOP_CALLBACK);
			}
		} else if (findViewById(R.id.wait_primary).getVisibility() == View.VISIBLE) {
			// Registered, but the overlay is still up: one poll sees the registered state, runs
			// firstInit and hides the overlay.
			if (!handler.hasMessages(CHECK_REGISTERED_LOOP_CALLBACK)) {
				handler.post(oscarCheckRunnable);
				handler.sendEmptyMessage(CHECK_REGISTERED_LOOP_CALLBACK);
			}
		}

		// A gesture changed in settings takes effect here, because setupUnlockGesture drops the
		// old listener first.
		if (cm.isLite()) {
			// Set again - just in case.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			// Refresh unlock gesture.
			setupUnlockGesture(sm.getUnlockGesture());
		} else {
			// Hide the system bar again, just in case.
			toggleSystemBar(false);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while paused; removing the marker too lets onResume start the loop again.
		handler.removeCallbacks(oscarCheckRunnable);
		handler.removeMessages(CHECK_REGISTERED_LOOP_CALLBACK);
	}

	/**
	 * Start Google Analytics tracking.
	 * */
	@Override
	public void onStart() {
		super.onStart();
		// activityStart here and activityStop in onStop bracket the tracked visible period.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();

		// Only when the activity is really closing: the call session is dropped, the call screen
		// hidden and the flag cleared, which lets the touch beep play again.
		if (isFinishing()) {
			//Reset the status
			if (mSession != null)
				mSession.disconnect();

			((ImageView) findViewById(R.id.button_hangup)).setOnClickListener(null);
			callScreenOpenTok.setVisibility(View.GONE);
			SocketConnectionService.callInProgress = false;
		}

	}

	@Override
	public void onDestroy() {
		// Full mode hid the system bar in onCreate, so it is brought back before leaving.
		if (!cm.isLite()) {
			toggleSystemBar(true);
		}

		// Stop the socket.
		Intent intent = new Intent(this, SocketConnectionService.class);
		stopService(intent);

		// On first run nothing was registered and the tone generator was never created, so the
		// whole block is skipped.
		if (!firstRun) {
			// Unregister listeners.
			unregisterReceiver(taskAlarmReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(adjustBrightnessReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(adjustLocaleReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(viewEventReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(unknownUuidReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(restartOscarReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(resetOscarReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(exitOscarReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(friendRequestReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(incomingMessageReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(incomingPictureReceiver);

			LocalBroadcastManager.getInstance(this).unregisterReceiver(incomingCallReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(rejectedCallReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(answeredCallReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(hungupCallReceiver);

			// Close the loud speaker client.
			LoudReader.shutdown();
			if (toneGenerator != null) {
				toneGenerator.release();
			}
		}

		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Focus regained: low profile is set again if anything cleared it.
			if (cm.isLite()) {
				View decorView = getWindow().getDecorView();
				if (decorView.getSystemUiVisibility() != View.SYSTEM_UI_FLAG_LOW_PROFILE) {
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}
			}
		} else {
			// Focus lost in lite mode: StatusBarManager.collapse is called through reflection to
			// close a pulled-down notification shade; any failure is printed and ignored.
			if (cm.isLite()) {
				try {
					Object statusBarService = getSystemService("statusbar");
					Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
					Method hideStatusBar = statusBarManager.getMethod("collapse");
					hideStatusBar.invoke(statusBarService);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Disable hardware back key.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the back key's ACTION_DOWN is swallowed, and only in lite mode; every other key and
		// action goes to the normal dispatch.
		if (cm.isLite() && event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			return true;
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Shows a reminder dialog with the task description and plays the alarm. The dialog closes
	 * itself after ten minutes if nobody taps close, and any dismissal stops the alarm through the
	 * dismiss listener. Task URI observers are notified afterwards.
	 */
	private BroadcastReceiver taskAlarmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Dialog dialog = new Dialog(context);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(false);

			View layout = dialog.getWindow().getDecorView();
			layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

			dialog.setContentView(R.layout.dialog_task_reminder);

			final Runnable autoDismiss = new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			};

			TextView description = (TextView) dialog.findViewById(R.id.task_description);
			description.setText(intent.getStringExtra("description"));

			TextView closeButton = (TextView) dialog.findViewById(R.id.task_close);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing the timeout keeps it from firing later on a dialog already closed.
					handler.removeCallbacks(autoDismiss);
					dialog.dismiss();
				}
			});

			// Every dismissal path (close button, timeout or otherwise) goes through here, so the
			// alarm never outlives the dialog.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Ringer.stopAlarm();
				}
			});

			dialog.show();
			// 10 * 60 * 1000 = 600000 ms, that is ten minutes.
			handler.postDelayed(autoDismiss, 10 * 60 * 1000);
			Ringer.playAlarm(context);

			// Task database changed as a consequence of this intent, notify all parties.
			getContentResolver().notifyChange(DatabaseContentProvider.CONTENT_URI_TASKS, null);
		}
	};

	/**
	 * Maps a 0 to 10 scale to window brightness. A missing or negative value hands control back to
	 * the system setting, 0 becomes 0.05 rather than 0, and other values are divided by ten: 7
	 * gives 0.7, 10 gives 1.0.
	 */
	private BroadcastReceiver adjustBrightnessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int value = intent.getIntExtra("value", -1);

			float valueToSet = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			if (value < 0) {
				valueToSet = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			} else if (value == 0) {
				valueToSet = 0.05f;
			} else {
				valueToSet = value / 10f;
			}

			WindowManager.LayoutParams layout = getWindow().getAttributes();
			layout.screenBrightness = valueToSet;
			getWindow().setAttributes(layout);
		}
	};


	private BroadcastReceiver adjustLocaleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	private BroadcastReceiver restartOscarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			restartActivity();
		}
	};

	/**
	 * Swaps the container back to a fresh home screen.
	 */
	private BroadcastReceiver resetOscarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A commit after the activity's state is saved throws IllegalStateException; it is
				// printed and the screen stays as it is.
				getFragmentManager().beginTransaction().replace(R.id.container, new HomeScreenFragment()).commit();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Same exit as UNLOCKED_MODE; restartActivity also sends this broadcast after arming its
	 * relaunch alarm.
	 */
	private BroadcastReceiver exitOscarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getPackageManager().clearPackagePreferredActivities(getPackageName());
			finish();
		}
	};

	private BroadcastReceiver viewEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("type", -1);
			String contactId = intent.getStringExtra("contactId");

			// Both extras are required; the type picks the detail layout, and any type other than
			// messages or pictures opens the contact's main layout.
			if (type != -1 && contactId != null) {
				ContactDetailFragment fragment;
				switch (type) {
				case NewEventsDialog.TYPE_MESSAGES:
					fragment = ContactDetailFragment.newInstance(contactId, ContactDetailFragment.LAYOUT_MESSAGES);
					break;
				case NewEventsDialog.TYPE_PICTURES:
					fragment = ContactDetailFragment.newInstance(contactId, ContactDetailFragment.LAYOUT_PICTURES);
					break;
				default:
					fragment = ContactDetailFragment.newInstance(contactId, ContactDetailFragment.LAYOUT_MAIN);
				}

				getFragmentManager().beginTransaction().replace(R.id.container, fragment)
				.commit();
			}
		}
	};

	/**
	 * The server no longer knows this tablet: the registration is cleared and the wizard started.
	 * This activity is not finished here.
	 */
	private BroadcastReceiver unknownUuidReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (sm.isRegistered()) {
				Log.d("MainAct", "userId:"
						+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
						.getString("userId", null));
				sm.setUnregistered();
				// The tablet is no longer known, run the wizard again.
				Intent wizardIntent = new Intent(ctx, WizardActivity.class);
				startActivity(wizardIntent);
			}
		}
	};

	/**
	 * Plays a notification sound and adds the request to the shared new-events dialog.
	 */
	private BroadcastReceiver friendRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra("id");
			String first = intent.getStringExtra("first");
			String second = intent.getStringExtra("second");
			Ringer.playNotification(context);
			updateNewFriendRequestDialog(id, first, second);
		}
	};

	private BroadcastReceiver incomingMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sender = intent.getStringExtra("sender");
			String message = intent.getStringExtra("message");

			// If we are looking at sender's dialog now, do nothing.
			Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
			// The message is added to the events dialog unless the container shows a
			// ContactDetailFragment for this same sender.
			if (fragment == null || !fragment.getClass().equals(ContactDetailFragment.class)
					|| !((ContactDetailFragment) fragment).getContactId().equals(sender)) {
				updateNewMessageDialog(sender, message);
			}
		}
	};

	private BroadcastReceiver incomingPictureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sender = intent.getStringExtra("sender");
			String filename = intent.getStringExtra("filename");
			String description = intent.getStringExtra("description");

			// If we are looking at sender's dialog now, do nothing.
			Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
			if (fragment == null || !fragment.getClass().equals(ContactDetailFragment.class)
					|| !((ContactDetailFragment) fragment).getContactId().equals(sender)) {
				updateNewPictureDialog(sender, filename, description);
			}
		}
	};

	/**
	 * The incoming-call dialog now on screen, or null; rejectedCallReceiver reads the caller from
	 * it.
	 */
	private IncomingCallDialog incomingCallDialog = null;

	/**
	 * Opens the incoming-call dialog, closing the camera first when the contact screen is taking a
	 * photo.
	 */
	private BroadcastReceiver incomingCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String from = intent.getStringExtra("from");
			boolean video = intent.getBooleanExtra("video", false);
			Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
			if (fragment != null && fragment.getClass().equals(ContactDetailFragment.class)) {
				// The open camera is closed by clicking its exit_camera view before the call
				// dialog appears.
				if (((ContactDetailFragment) fragment).isPhotographing()) {
					View v = getWindow().getDecorView().getRootView().findViewById(R.id.exit_camera);
					v.performClick();
				}
			}
			incomingCallDialog = new IncomingCallDialog(MainActivity.this, from, video);
			// Dismissal in any form stops the ringtone and clears the field, so a later rejection
			// finds no dialog.
			incomingCallDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Ringer.stopRingtone();
					incomingCallDialog = null;
				}
			});
			incomingCallDialog.show();
		}
	};

	private BroadcastReceiver rejectedCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only while an incoming dialog exists. The missed call is added to the events
			// dialog and the contact's missed counter goes up by one, for example 2 stored becomes
			// 3.
			if (incomingCallDialog != null) {
				boolean video = intent.getBooleanExtra("video", false);
				String from = incomingCallDialog.getCaller();
				incomingCallDialog.dismiss();
				updateNewMissedCallDialog(from, video);
				Cursor cursor = context.getContentResolver().query(
						DatabaseContentProvider.CONTENT_URI_CONTACTS,
						new String[] { "_id", "missed" }, "userid = ?",
								new String[] { from }, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// Column 1 is "missed" in the projection above; only the first matching
						// contact row is read.
						int missedCalls = cursor.getInt(1);
						ContentValues values = new ContentValues();
						values.put("missed", ++missedCalls);
						getContentResolver().update(DatabaseContentProvider.CONTENT_URI_CONTACTS,
								values, "userid = ?", new String[] { from });
					}
					cursor.close();
				}

			}
		}
	};

	/**
	 * Without the opentok flag the call is refused with a toast and a call:hangup. Otherwise the
	 * call screen is shown and the OpenTok session connected.
	 */
	private BroadcastReceiver answeredCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getBooleanExtra("opentok", false)) {
				Toast.makeText(context, R.string.no_opentok, Toast.LENGTH_LONG).show();
				try {
					JSONObject obj = new JSONObject();
					obj.put("id", intent.getStringExtra("callerId"));
					JSONArray payload = new JSONArray();
					payload.put(obj);
					SocketConnectionService.safeEmit("call:hangup", payload);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Stored in the field so onConnected, subscribeToStream and the timer start all
				// see whether this call carries video.
				video = intent.getBooleanExtra("video", false);
				final String callerId = intent.getStringExtra("callerId");
				final String session = intent.getStringExtra("session");
				final String token = intent.getStringExtra("token");

				final TextView callInfo = (TextView) findViewById(R.id.call_info);
				callInfo.setText(R.string.call_establishing);
				RelativeLayout.LayoutParams lp =
						(RelativeLayout.LayoutParams) callInfo.getLayoutParams();
				// Centers the status text while connecting; addRule with 0 removes a rule.
				// onConnected moves the text back to the top.
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				callInfo.setLayoutParams(lp);

				// The call screen consumes every touch so nothing underneath reacts during a call.
				callScreenOpenTok.setOnTouchListener( new OnTouchListener() {
					public boolean onTouch(View view, MotionEvent event) { return true; }
				});
				callScreenOpenTok.setVisibility(View.VISIBLE);
				// Set true here and back to false on every teardown path; the touch beep checks
				// it.
				SocketConnectionService.callInProgress = true;

				ImageView hangupButton = (ImageView) findViewById(R.id.button_hangup);

				// Give them ability to terminate the call.
				hangupButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// Tells the server first, then disconnects locally and resets the call
						// screen, the same reset that hungupCallReceiver does when the other side
						// hangs up.
						try {
							JSONObject obj = new JSONObject();
							obj.put("id", callerId);
							JSONArray payload = new JSONArray();
							payload.put(obj);
							SocketConnectionService.safeEmit("call:hangup", payload);
							Log.d("hangupButton", "call:hangup send");
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (mSession != null) {
							mSession.disconnect();
						}

						((ImageView) findViewById(R.id.button_hangup)).setOnClickListener(null);
						callScreenOpenTok.setVisibility(View.GONE);
						SocketConnectionService.callInProgress = false;
					}

				});

				// Connect to the OpenTok session.
				sessionConnect(session, token);
			}
		}
	};

	/**
	 * The other side hung up: disconnect and hide the call screen, leaving onDisconnected to clear
	 * the call fields.
	 */
	private BroadcastReceiver hungupCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mSession != null) {
				mSession.disconnect();
			}
			((ImageView) findViewById(R.id.button_hangup)).setOnClickListener(null);
			callScreenOpenTok.setVisibility(View.GONE);
			SocketConnectionService.callInProgress = false;
		}
	};

	/**
	 * Lets the user correct the primary email on the wait overlay. The address is applied only to
	 * this activity's field and label, and resend then uses it.
	 */
	public static class EmailDialog extends DialogFragment {
		private EditText emailView;
		private Button okButton;
		private Button cancelButton;

		@Override
		public void onResume() {
			// Looked up in onResume because the dialog's content views exist only once the dialog
			// has been shown, which happens in the fragment's onStart.
			emailView = (EditText) getDialog().findViewById(R.id.email);
			okButton = (Button) getDialog().findViewById(R.id.ok);
			cancelButton = (Button) getDialog().findViewById(R.id.cancel);
			okButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Validate email.
					String emailText = emailView.getText().toString().trim();
					boolean valid = emailText.matches(".+@.+[.][a-z]+");
					if (valid) {
						((MainActivity) getActivity()).email = emailText;
						((TextView) getActivity().findViewById(R.id.contact_email)).setText(getResources()
								.getString(R.string.wizard_primary_contact)
								+ ": " + emailText);
						getDialog().dismiss();
					} else {
						emailView.setError(getResources().getString(R.string.email_valid));
					}
				}
			});

			cancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					getDialog().dismiss();
				}
			});
			super.onResume();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(getActivity().getLayoutInflater().inflate(
					R.layout.change_email_dialog_layout, null));
			return builder.create();
		}
	}

	// Schedules a relaunch and exits the current instance.
	private void restartActivity() {
		// Arms a relaunch of a copy of the launching intent two seconds ahead, then sends
		// exitOscar so the current instance finishes. RTC does not wake the device, so a sleeping
		// tablet relaunches when it next wakes.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getIntent()), 0);
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingIntent);
		Intent intent = new Intent("exitOscar");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Get system bar away or get it back.
	 *
	 * @param show
	 *            Whether it should occupy the top of screen or not
	 */
	private void toggleSystemBar(boolean show) {
		// show restarts SystemUIService through am; hiding runs a service call through su with a
		// fixed transaction code. Both wait for the command to exit on the calling thread, and
		// failures are only logged.
		if (show) {
			try {
				// This part should force system bar to occupy its spot on
				// top of screen.
				Process proc = Runtime.getRuntime().exec(
						new String[] { "am", "startservice", "-n",
						"com.android.systemui/.SystemUIService" });
				proc.waitFor();
			} catch (Exception ex) {
				Log.d("Oscar", "Failed to restore system bar.");
				ex.printStackTrace();
			}
		} else {
			try {
				String transactionCode = "42";
				Process proc = Runtime
						.getRuntime()
						.exec(new String[] {
								"su",
								"-c",
								"service call activity "
										+ transactionCode
										+ " s16 com.android.systemui"
						});
				proc.waitFor();
			} catch (Exception ex) {
				Log.d("Oscar", "Failed to hide system bar and get fullscreen view.");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Check if the launcher is default or not
	 */
		 boolean isMyLauncherDefault() {
			// Matches the filter a home app registers (MAIN with HOME and DEFAULT); true if any
			// preferred activity for it belongs to this package.
			final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_HOME);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			List<IntentFilter> filters = new ArrayList<IntentFilter>();
			filters.add(filter);

			final String myPackageName = getPackageName();
			List<ComponentName> activities = new ArrayList<ComponentName>();

			final PackageManager packageManager = getPackageManager();

			// Fills activities with the components set as preferred for the given filters.
			packageManager.getPreferredActivities(filters, activities, null);

			for (ComponentName activity : activities) {
				if (myPackageName.equals(activity.getPackageName())) {
					return true;
				}
			}
			return false;
		}


	/**
	 * Puts system UI in low profile and, on any change away from exactly
	 * SYSTEM_UI_FLAG_LOW_PROFILE, sets it again 50 ms later.
	 */
	private void lockSeniorMode() {
		final View rootView = getWindow().getDecorView();

		rootView.setFocusable(false);

		// Hide the system bar.
		rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		rootView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Detect when we get out of fullscreen mode so that we can hide the Android system
				// bar again.
				if (visibility != View.SYSTEM_UI_FLAG_LOW_PROFILE) {
					// Add a delayed hide system bar to make sure it actually happens.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
						}
					}, 50);
				}
			}
		});
	}

	/**
	 * Schedules a new alarm that will fire up a new automatic update on predetermined hour of each
	 * day.
	 *
	 * @param hourOfDay
	 *            Hour of each day when this update should be started.
	 */
	@SuppressLint("InlinedApi")
	public void scheduleUpdates(int hourOfDay) {
		// An hour outside 0..23 falls back to 0: 25 becomes midnight and 4 stays 4.
		int hour = hourOfDay >= 0 && hourOfDay <= 23 ? hourOfDay : 0;
		Calendar calendar = Calendar.getInstance();
		// Today's date at that hour; if the time has already passed, AlarmManager fires the first
		// alarm at once and then repeats daily.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		// Always fire update in the :00, no need to be super accurate here.
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		// Same request code, intent and flags each time, so scheduling again replaces the earlier
		// alarm instead of adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0,
				new Intent(this, UpdateCheckReceiver.class), 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
	}


	/**
	 * The single aggregated dialog of new events; each update method adds to it and creates it
	 * first when needed.
	 */
	private NewEventsDialog newEventsDialog = null;
	/**
	 * Create new events dialog if needed by the user in any way.
	 */
	private void createEventsDialog() {
		// Cleared on dismiss so the next event builds a fresh dialog instead of adding to a closed
		// one.
		if (newEventsDialog == null) {
			newEventsDialog = new NewEventsDialog(this);
			newEventsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					newEventsDialog = null;
				}
			});
		}
	}

	private void updateNewFriendRequestDialog(String id, String first, String second) {
		createEventsDialog();
		newEventsDialog.addFriendRequest(id, first, second);
	}

	private void updateNewMissedCallDialog(String from, boolean video) {
		createEventsDialog();
		newEventsDialog.addMissedCall(from, video);
	}

	private void updateNewMessageDialog(String sender, String message) {
		createEventsDialog();
		newEventsDialog.addMessage(sender, message);
	}

	private void updateNewPictureDialog(String sender, String filename, String description) {
		createEventsDialog();
		newEventsDialog.addPicture(sender, filename, description);
	}

	/**
	 * Attaches to the logo the gesture of this index of R.array.gestures (0 long press, 1 double
	 * tap); it opens the password dialog, then the settings. It replaces the previous gesture.
	 */
	private void setupUnlockGesture(int gesture) {
		// Gesture 0 is a long press and 1 a double tap on the logo, both opening the password
		// dialog for settings. Other values leave no gesture.
		ImageView oscarLogo = (ImageView) findViewById(R.id.oscar_logo);
		// Both listeners are removed first, so switching gestures never leaves the old one active.
		oscarLogo.setOnLongClickListener(null);
		oscarLogo.setOnTouchListener(null);
		switch (gesture) {
		case 0:
			oscarLogo.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showMasterRunnable.setExit(false);
					showMasterRunnable.run();
					return true;
				}
			});
			break;
		case 1:
			final GestureDetector detector = new GestureDetector(this,
					new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					// Returning true from onDown makes the touch listener claim ACTION_DOWN, so
					// the logo keeps receiving the events needed to detect a double tap.
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					showMasterRunnable.setExit(false);
					showMasterRunnable.run();
					return true;
				}
			});
			oscarLogo.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return detector.onTouchEvent(event);
				}
			});
			break;
		}
	}

	/**
	 * Queries tasks whose timestamp is after now and asks SocketConnectionService to schedule each
	 * one with its time and description.
	 */
	private void scheduleTasks() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String now = String.valueOf(System.currentTimeMillis());
				Cursor cursor = getContentResolver().query(DatabaseContentProvider.CONTENT_URI_TASKS,
						new String[] { "_id", "timestamp", "description" },
						"timestamp > ?",
						new String[] { now }, null);

				while (cursor.moveToNext()) {
					SocketConnectionService.scheduleTask(getApplicationContext(),
							cursor.getLong(1), cursor.getString(2));
				}
				cursor.close();
			}
		}).start();
	}

	/**
	 * Two lowercase hex digits per byte: 0x0A gives "0a", -1 gives "ff", so {1, -1} becomes
	 * "01ff".
	 */
	private static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xFF turns a negative byte into 0..255 before conversion.
			String hex = Integer.toHexString(0xFF & b);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}


	/*
	 *
	 * TASKS SETTINGS
	 */


	public void editTask(View v) {
		// The view must carry the id, description and time under these tag keys, and the container
		// must hold a TasksFragment.
		String task_id = v.getTag(R.string.oscar_id).toString();
		String description = v.getTag(R.string.task_add_description).toString();
		long time = Long.parseLong(v.getTag(R.string.info_uptime).toString());
		((TasksFragment) getFragmentManager().findFragmentById(R.id.container)).addTask(description,time,task_id);
	};

	/**
	 * Asks for confirmation, then deletes the task row, cancels its alarm and sends the updated
	 * task list.
	 */
	public void deleteTask(View v) {
		final String task_id = v.getTag(R.string.oscar_id).toString();
		final String description = v.getTag(R.string.task_add_description).toString();
		final long timestamp = Long.parseLong(v.getTag(R.string.info_uptime).toString());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Add the buttons
		builder.setMessage(getResources().getText(R.string.delete_task) + " " + description + "?")
		.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Deleting by id alone; cancelTask then uses the timestamp and description read
				// from the view's tags.
				getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_TASKS,
						"_id=?",
						new String[] {task_id});
				SocketConnectionService.cancelTask(ctx, timestamp, description);
				SocketConnectionService.emitTasks(ctx,true);

			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private static final String TAG = "OpenTok";
	// OpenTok API key
	static final String OT_API_KEY = "YOUR_OPENTOK_API_KEY";



	/**
	 * Connects only when no session exists; onDisconnected nulls mSession so the next answered
	 * call can connect.
	 */
	private void sessionConnect(String sessionId, String token) {
		if (mSession == null) {
			Log.d("OpenTok connecting", "session:" + sessionId + " token" + token);

			mSession = new Session(this, OT_API_KEY, sessionId);
			mSession.setSessionListener(this);
			mSession.connect(token);

				Log.d(TAG, "session:"+mSession);
		}
	}

	/**
	 * Teardown used by errors and stream loss: clears streams, disconnects, and removes views,
	 * hides the call screen and stops the timer. runOnUiThread runs that view work at once when
	 * already on the UI thread and posts it otherwise.
	 */
	private void closeCall() {
		Log.d("Call", "CloseScreen");
		mStreams.clear();
		if (mSession != null)
			mSession.disconnect();
		runOnUiThread(new Runnable() {
			public void run() {
				((ImageView) findViewById(R.id.button_hangup)).setOnClickListener(null);
				if (mPublisher!=null) {
					mPublisher.getView().setVisibility(View.GONE);
					mPublisherViewContainer.removeView(mPublisher.getView());
					mPublisherViewContainer.invalidate();
				}
				if (mSubscriber!=null) {
					mSubscriber.getView().setVisibility(View.GONE);
					mSubscriberViewContainer.removeView(mSubscriber.getView());
					mSubscriberViewContainer.invalidate();
				}
				callScreenOpenTok.setVisibility(View.GONE);
				SocketConnectionService.callInProgress = false;
				if (updateCallDurationTimer != null)
					updateCallDurationTimer.cancel();
			}
		});
		mPublisher = null;
		mSubscriber = null;
	}

	private Timer updateCallDurationTimer;
	private TimerTask updateCallDuration;

	/**
	 * Creates and publishes the local publisher once per session, moves the status text to the
	 * top, and prepares a one-second timer that shows call duration and presses hang-up after an
	 * hour.
	 */
	@Override
	public void onConnected(Session session) {
		Log.i(TAG, "Connected to the session.");
		if (mPublisher == null) {
			mPublisher = new Publisher(this, "publisher");
			mPublisher.setPublishVideo(video);
			mPublisher.setPublisherListener(this);
			mPublisher.setCapturer(new CustomVideoCapturer(this));
			attachPublisherView(mPublisher);
			mSession.publish(mPublisher);
		}


		final TextView callInfo = (TextView) findViewById(R.id.call_info);
		runOnUiThread(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) callInfo.getLayoutParams();
				lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				callInfo.setLayoutParams(lp);
			}
		});

		updateCallDurationTimer = new Timer();
		updateCallDuration = new TimerTask() {
			int callDurationTime=0;
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						// callDurationTime counts seconds: 125 shows "2:05", and seconds below 10
						// get a leading zero.
						String minutes = String.valueOf(callDurationTime/60);

						String seconds = String.valueOf(callDurationTime%60);
						if (Integer.valueOf(seconds) <10) {
							seconds = '0' + seconds;
						}
						callInfo.setText(getResources().getString(R.string.call_duration)+ ": "+ minutes + ":" + seconds);
					}
				});

				//Call ends automatically after one hour
				callDurationTime++;
				// After 3600 increments the hang-up button is clicked on the UI thread.
				if (callDurationTime>3600) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageView hangupButton = (ImageView) findViewById(R.id.button_hangup);
							hangupButton.performClick();
						}
					});
				}

			}
		};
		// Audio calls start the timer now; video calls start it on the first received frame.
		if (!video) {
			updateCallDurationTimer.schedule(updateCallDuration, 0, 1000);
		}
	}

	/**
	 * Runs when the session ends for any reason: removes the video views, clears the call fields
	 * including mSession, hides the call screen and stops the duration timer.
	 */
	@Override
	public void onDisconnected(Session session) {
		Log.i(TAG, "Disconnected from the session.");

		if (mPublisher != null) {
			if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
				Log.e("Not UI Thread", "removeView() should be called from UI Thread");
			}
			mPublisher.getView().setVisibility(View.GONE);
			mPublisherViewContainer.removeView(mPublisher.getView());
			mPublisherViewContainer.invalidate();
		}

		if (mSubscriber != null) {
			if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
				Log.e("Not UI Thread", "removeView() should be called from UI Thread");
			}
			mSubscriber.getView().setVisibility(View.GONE);
			mSubscriberViewContainer.removeView(mSubscriber.getView());
			mPublisherViewContainer.invalidate();
		}

		mPublisher=null;
		mSubscriber=null;
		mStreams.clear();
		mSession = null;
		ImageView hangupButton = (ImageView) findViewById(R.id.button_hangup);
		hangupButton.setOnClickListener(null);
		callScreenOpenTok.setVisibility(View.GONE);
		SocketConnectionService.callInProgress = false;

		if (updateCallDurationTimer != null)
			updateCallDurationTimer.cancel();
	}

	/**
	 * Subscribes to one stream; the view is attached only when the first video frame arrives,
	 * while the spinner shows for video calls.
	 */
	private void subscribeToStream(Stream stream) {
		mSubscriber = new Subscriber(this, stream);
		mSubscriber.setVideoListener(this);
		mSession.subscribe(mSubscriber);
		if (video)
			mLoadingSub.setVisibility(View.VISIBLE);
	}

	/**
	 * Removes the stream from the list; if it is the subscribed one, its view is removed and the
	 * first remaining stream, if any, is subscribed.
	 */
	private void unsubscribeFromStream(Stream stream) {
		mStreams.remove(stream);
		if (mSubscriber.getStream().getStreamId().equals(stream.getStreamId())) {
			Log.d("unsubscribeFromStream", "removeView");
			mSubscriber.getView().setVisibility(View.GONE);
			mSubscriberViewContainer.removeView(mSubscriber.getView());
			if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
				Log.e("Not UI Thread", "removeView() should be called from UI Thread");
			}
			mSubscriber.getView().setVisibility(View.GONE);
			mSubscriberViewContainer.removeView(mSubscriber.getView());
			mPublisherViewContainer.invalidate();
			mSubscriber = null;
			if (!mStreams.isEmpty()) {
				subscribeToStream(mStreams.get(0));
			}
		}
	}

	/**
	 * Sizes the subscriber view to the full screen. When the container already holds more than one
	 * child, every child but the loading spinner is removed first.
	 */
	private void attachSubscriberView(Subscriber subscriber) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels);

				int subscriberViewsCount = mSubscriberViewContainer.getChildCount();
				if (subscriberViewsCount>1) {
					for (int i=subscriberViewsCount-1; i>=0; i--) {
						Log.d("unsubscribeFromStream", "i:"+i);
						View v = mSubscriberViewContainer.getChildAt(i);
						if (v.getId() != R.id.loadingSpinner) {
							v.setVisibility(View.GONE);
							mSubscriberViewContainer.removeView(v);
						}
					}
				}

				mSubscriberViewContainer.addView(mSubscriber.getView(), layoutParams);
				subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
						BaseVideoRenderer.STYLE_VIDEO_FILL);
	}

	/**
	 * Fixed 320x240 px preview in the bottom-right corner, with 8 dp margins from the edges.
	 */
	private void attachPublisherView(Publisher publisher) {
		mPublisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE,
				BaseVideoRenderer.STYLE_VIDEO_FILL);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(320, 240);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		layoutParams.bottomMargin = dpToPx(8);
		layoutParams.rightMargin = dpToPx(8);
		mPublisherViewContainer.addView(mPublisher.getView(), layoutParams);
	}

	@Override
	public void onError(Session session, OpentokError exception) {
		Log.i("OpentokError", "Session exception: " + exception.getMessage());
		Log.i("OpentokError", "onError");
		closeCall();
	}

	/**
	 * Each remote stream is recorded, but a new subscription is made only when none exists yet.
	 */
	@Override
	public void onStreamReceived(Session session, Stream stream) {
		if (!SUBSCRIBE_TO_SELF){
			mStreams.add(stream);
			if (mSubscriber == null) {
				subscribeToStream(stream);
			}
		}
	}

	@Override
	public void onStreamDropped(Session session, Stream stream) {
		// Even after switching to another stream, closeCall below ends the whole call.
		Log.i("OpentokError", "onStreamDropped");
		if (!SUBSCRIBE_TO_SELF) {
			if (mSubscriber != null) {
				unsubscribeFromStream(stream);
			}
		}
		// When the stream ends, close the call screen.
		closeCall();
	}

	@Override
	public void onStreamCreated(PublisherKit publisher, Stream stream) {
		try {
			if (SUBSCRIBE_TO_SELF)
			{
				mStreams.add(stream);
				if (mSubscriber == null) {
					subscribeToStream(stream);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fires when this side's published stream goes away; the call is closed in every case.
	 */
	@Override
	public void onStreamDestroyed(PublisherKit publisher, Stream stream) {
		Log.i("OpentokError", "onStreamDestroyed");

		if (SUBSCRIBE_TO_SELF){
			if (mSubscriber != null) {
				unsubscribeFromStream(stream);
			}
		}
		closeCall();
	}

	@Override
	public void onError(PublisherKit publisher, OpentokError exception) {
		Log.i("OpentokError", "Publisher exception: " + exception.getMessage());
		Log.i("OpentokError", "onError");
		closeCall();
	}

	/**
	 * First video frame: starts the duration timer, hides the spinner and attaches the subscriber
	 * view.
	 */
	@Override
	public void onVideoDataReceived(SubscriberKit subscriber) {
		Log.i(TAG, "First frame received");

		updateCallDurationTimer.schedule(updateCallDuration, 0, 1000);
		mLoadingSub.setVisibility(View.GONE);
		attachSubscriberView(mSubscriber);

	}

	@Override
	public void onVideoDisabled(SubscriberKit subscriber, String reason) {
		Log.i("OpentokError","Video quality changed. It is disabled for the subscriber.");
	}

	@Override
	public void onVideoDisableWarning(SubscriberKit subscriber) {
		Log.i("OpentokError", "onVideoDisableWarning");
	}

	@Override
	public void onVideoDisableWarningLifted(SubscriberKit subscriber) {
		Log.i("OpentokError", "onVideoDisableWarningLifted");
	}

	@Override
	public void onVideoEnabled(SubscriberKit subscriber, String reason) {
	}

	/**
	 * Converts dp to pixels and truncates: 8 dp at density 1.5 is 12 px, and at 2.625 it is 21 px.
	 */
	private int dpToPx(int dp) {
		double screenDensity = this.getResources().getDisplayMetrics().density;
		return (int)(screenDensity * dp);
	}

}
