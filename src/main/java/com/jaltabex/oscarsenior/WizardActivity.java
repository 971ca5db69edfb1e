/*
 * Runs a tablet setup wizard as a chain of fragments that replace one another in R.id.container,
 * starting with a welcome step and moving through connection, role, terms, sign-in,
 * personalization, lock and final steps. Every server exchange goes through socketIORequest. It
 * first fetches a session cookie with an HTTP HEAD request on a worker thread, then opens a
 * Socket.IO client that carries that cookie. The server's callbacks arrive off the UI thread, so
 * screen changes are posted back with runOnUiThread. Fragments share state through the activity's
 * fields (role, names, email, server user id, lock settings), and the final step writes these into
 * SettingsManager. A tablet registration check runs on create and on every resume, and it gates
 * the connection step's next button.
 */
package com.jaltabex.oscarsenior;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;
import com.jaltabex.oscarsenior.util.NumPadFragment;
import com.jaltabex.oscarsenior.util.SettingsManager;

import java.util.Arrays;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts every wizard step and receives the Play services callbacks for the Google+ client built in
 * onCreate, because that client is given this activity as both its connection and its failure
 * listener.
 */
public class WizardActivity extends Activity 
						    implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	
	/**
	 * Intent extra key that the finish step sets to true on the LoginActivity intent when the
	 * junior role was chosen.
	 */
	public final static String FROM_WIZARD = "fromWizard";

	/**
	 * Defaults to junior. The role step sets it, and the final step reads it to choose the
	 * heading, move the finish button and add the FROM_WIZARD extra.
	 */
	boolean isJuniorUser = true;
	/**
	 * Set to true only by the tablet:check:ok answer. Once it is true, checkOscarRegistered
	 * returns at once without contacting the server.
	 */
	boolean isOscarRegistered = false;
	/**
	 * Starts true and is cleared by either check answer (ok or unknown). The connection step
	 * enables its next button only when the tablet is registered or this flag is false.
	 */
	private boolean isOscarRegisteredPending = true;

	/**
	 * One connection fragment per activity. It is handed to the welcome step and is also used by
	 * checkOscarRegisteredDone, so the answer to the check updates the view that is actually on
	 * screen.
	 */
	WizardConnectionFragment connFragment = null;
	
	/**
	 * The name step fills firstName and secondName, and the login step and email step fill email.
	 * The final step saves all three only when email is non-null.
	 */
	String firstName = null;
	String secondName = null;
	String email = null;
	
	/**
	 * Position in R.array.gestures chosen on the lock step. The default 0 selects the first entry,
	 * and the final step stores it as the unlock gesture.
	 */
	int gestureSpinnerItem = 0;
	
	/**
	 * Set from the lock step's first password field and stored by the final step.
	 */
	String unlockPassword = null;
	
	/**
	 * Account id taken from the server's reply to a password, Facebook or Google login. The
	 * personalize step sends it as linked_to.
	 */
	String registratorUserId = null;

	String oscarId = null;
	
	/**
	 * Static, so it is shared by every instance of the activity. keyPressed forwards each key view
	 * to it.
	 */
	static NumPadFragment numPad = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before the welcome fragment, which receives this exact instance, so both the
		// welcome step and checkOscarRegisteredDone work on the same fragment.
		connFragment = new WizardConnectionFragment();
		
		// onResume repeats this check right after onCreate. A first launch can therefore open two
		// tablet:check connections, each on its own thread, until one answer marks the tablet
		// registered.
		checkOscarRegistered();
		
        // Initialize social APIs..
		facebookUiHelper = new UiLifecycleHelper(this, facebookSessionCallback);
		// The helper must see every lifecycle call (create, resume, activity result, save state,
		// pause, destroy) for facebookSessionCallback to fire. Each of these overrides forwards to
		// it.
		facebookUiHelper.onCreate(savedInstanceState);
		// Built with this activity as both the connection and the failure listener. It connects in
		// onStart and disconnects in onStop, so onConnected and onConnectionFailed only arrive
		// while the activity is started.
		googlePlusClient = new PlusClient.Builder(this, this, this)
                .setActions("http://schemas.google.com/AddActivity")
                .setScopes("https://www.googleapis.com/auth/plus.login") 
                .build(); 
		
		// Initialize Google Analytics.
		GoogleAnalytics.getInstance(this).setDryRun(new ConfigManager(this).isGADryRun());
		
		// The content view must be set before the transaction below, because R.id.container has to
		// exist when the welcome fragment is added.
		setContentView(R.layout.activity_wizard);
		
		// Shown only by the Google+ sign-in button. onConnectionFailed uses its showing state to
		// tell that the user asked to sign in, and onConnected dismisses it.
		googlePlusProgressDialog = new ProgressDialog(this);
        googlePlusProgressDialog.setMessage("Signing in...");
        googlePlusProgressDialog.setIndeterminate(true);
		
		// Show first wizard fragment.
		this.getFragmentManager().beginTransaction()
				.add(R.id.container, new WizardWelcomeFragment(connFragment))
				.commit();
	}

	@Override
	public void onStart() {
	    super.onStart();
        // onConnected sends the Google login to the server whenever this connect succeeds. An
        // account that was authorized earlier is therefore posted on each start, not only after
        // the sign-in button is pressed.
        googlePlusClient.connect(); 
	}
	
	@Override
    public void onResume() {
        Log.d("wizard", "onResume");
        
		super.onResume();
		// Runs the registration check again on every resume, for example after returning from the
		// Wi-Fi settings screen that the connection step opens. It returns at once when the tablet
		// is already known to be registered.
		checkOscarRegistered();
		facebookUiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook helper gets every result first, so a login dialog result reaches its
		// session. The Google branch below reacts only to its own request code.
		facebookUiHelper.onActivityResult(requestCode, resultCode, data);
		
		// The user finished the Google resolution activity successfully. The stored failure is
		// dropped so the sign-in button will not start the same resolution again, and the client
		// reconnects.
		if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
			googlePlusConnectionResult = null;
			googlePlusClient.connect();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		facebookUiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		// The Facebook helper is paused before the activity, which mirrors onResume, where it is
		// resumed after super.
		facebookUiHelper.onPause();
		super.onPause();
	}
	
	@Override
	public void onStop() {
        // Disconnecting in onStop pairs with the connect in onStart, so each start opens exactly
        // one fresh connection attempt.
        googlePlusClient.disconnect(); 
		super.onStop();
	}
	
	@Override 
    protected void onDestroy() {
		facebookUiHelper.onDestroy();
        super.onDestroy();
    }
	
	/**
	 * Opens a Socket.IO connection on a new thread and reports the result to callback, either as
	 * (exception, null) or as (null, client). The callback runs off the UI thread, and each caller
	 * disconnects the client itself once its exchange ends.
	 */
	final void socketIORequest(final ConnectCallback callback) {
		new Thread (
			new Runnable() {
				@Override
				public void run() {
					// Production endpoint by default. SettingsManager can switch to a local server
					// chosen in the server selection dialog.
					String url = "https://app.backend.example:443"; 
					SettingsManager settings = new SettingsManager(WizardActivity.this);
					// In local mode the stored URL is used, and when none is stored the code falls
					// back to the fixed development URL.
					if (settings.isLocalServer()) {
						url = settings.getLocalServerUrl() != null ? settings.getLocalServerUrl() : "http://dev.backend.example:4321";
					}
					
					String cookie = "";
					// The HEAD request exists only to obtain a session cookie from the same URL
					// that the socket will use. Its client is created and shut down for each call.
					try {						
						HttpClient httpclient = new DefaultHttpClient();
						HttpHead httpRequest = new HttpHead(url);
						org.apache.http.HttpResponse response = httpclient.execute(httpRequest);
						httpclient.getConnectionManager().shutdown();
						
						// Keeps only the name=value part before the first semicolon. For example,
						// "sid=abc123; Path=/; HttpOnly" becomes "sid=abc123".
						cookie = response.getFirstHeader("Set-Cookie").getValue();
						// If the header is missing (getFirstHeader returns null) or has no
						// semicolon (indexOf gives -1), this line throws. The catch then reports
						// the error instead of connecting.
						cookie = cookie.substring(0, cookie.indexOf(';'));
					} catch (Exception e) {
						e.printStackTrace();
						// The callback gets a null client here, which is why every caller checks
						// ex before it uses the client.
						callback.onConnectCompleted(e, null);
						return;
					}

					SocketIORequest sir = new SocketIORequest(url);
					// The same cookie goes on the socket handshake, so the socket and the HEAD
					// request share one server session.
					sir.addHeader("Cookie", cookie);
	
					// Uses the shared default AsyncHttpClient, so all socket connections in the
					// wizard run on its event loop.
					SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), sir, callback);
				}
			}
		).start();
	}
	
	/*** FACEBOOK 'SIGN IN' ***/

	private UiLifecycleHelper facebookUiHelper;

	/**
	 * Registered through UiLifecycleHelper and called on every Facebook session state change,
	 * opened or closed, including changes triggered by the login button on the login/register
	 * step.
	 */
	private Session.StatusCallback facebookSessionCallback = 
			new Session.StatusCallback() {
				@Override
	            public void call(Session session, SessionState state,
				        Exception exception) {
					onSessionStateChange(session, state, exception);
				}
	};
	
	/**
	 * When the session opens, asks Facebook for the current user, packs id, first, second and
	 * email into a one-object JSON array and emits tablet:wizard:login:facebook with an
	 * acknowledgement. An ok result stores the returned id and shows the personalize step, an
	 * error result shows a toast, and any other result changes nothing.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
        	Log.i("TEST", "FB Logged in...");

        	// The Graph request runs asynchronously. The server call starts only inside its
        	// completion, once user data is available.
        	Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                	
                    if (user != null) {
                    	String id = user.getId();
                    	String first = user.getFirstName();
                    	String second = user.getLastName();
                    	// The email property is available only when the email read permission was
                    	// granted. The login/register step requests it on the Facebook button.
                    	String email = user.getProperty("email").toString();
                    	
                    	JSONObject obj = new JSONObject();
                		try {
							obj.put("id", id);
							obj.put("first", first);
							obj.put("second", second);
							obj.put("email", email);
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
                		
                		// The server receives its data as an array holding one object. Every emit
                		// in the wizard uses this same shape.
                		final JSONArray payload = new JSONArray();
                		payload.put(obj);
                    	
                		socketIORequest(new ConnectCallback() {
							@Override
							public void onConnectCompleted(Exception ex,
									final SocketIOClient client) {
								if (ex != null) {
									ex.printStackTrace();
								}
								else {
									client.emit("tablet:wizard:login:facebook", payload, new Acknowledge() {
										@Override
										public void acknowledge(JSONArray arguments) {
											// The server's reply is read from the first
											// acknowledgement argument. If that argument is not a
											// JSON object, no branch runs and the client is still
											// disconnected below.
											JSONObject receivedPayload = arguments.optJSONObject(0);
											if (receivedPayload != null) {
												String result = receivedPayload.optString("result", "");
												if (result.equals("ok")) {
													// Becomes null when the reply has no id. The
													// personalize step then sends a null linked_to.
													registratorUserId = receivedPayload.optString("id", null);
													
													// Acknowledgements arrive on the socket thread, so
													// the fragment swap is posted to the UI thread. No
													// back stack entry is added, so back does not return
													// to the sign-in step.
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															getFragmentManager().beginTransaction()
																	.replace(R.id.container, new WizardPersonalizeFragment())
																	.commit();
														}
													});
												}
												else if (result.equals("error")) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(WizardActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
														}
													});
												}											
											}
											// Disconnects after every acknowledgement, whatever
											// the result, so each login attempt uses exactly one
											// connection.
											client.disconnect();
										}
									});
								}
							}
    					});
                    }
                }                
        	}).executeAsync();
        } 
        else if (state.isClosed()) {
        	Log.i("TEST", "FB Logged out...");
        }
		
		if (exception != null)
			Log.d("TEST", exception.getMessage());
	}


	/*** GOOGLE + 'SIGN IN ***/

    ProgressDialog googlePlusProgressDialog;
    /**
     * Identifies the Google resolution activity in onActivityResult. The sign-in button on the
     * login/register step uses the same code.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    PlusClient googlePlusClient;
    /**
     * Last Google connection failure. It is kept so the sign-in button can start its resolution
     * later, and it is cleared when a resolution succeeds or cannot be started.
     */
    ConnectionResult googlePlusConnectionResult = null;
    

    //Performed when connection fails
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A resolution is started only while the progress dialog is showing, which means only
		// after the sign-in button was pressed. Failures from the automatic connect in onStart are
		// just stored below.
		if (googlePlusProgressDialog.isShowing()) {
	         // The user clicked the sign-in button already. Start to resolve
	         // connection errors. Wait until onConnected() to dismiss the
	         // connection dialog.
	         if (result.hasResolution()) {
	            try {
	            	 // ask for user intervention to try and fix the problem with authentication (failure dialog with yes/no needs to 
	            	 // appear to get a new token from google)
	               result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
	            } catch (IntentSender.SendIntentException e) {
	               // If the resolution intent cannot be sent, the code simply tries to connect
	               // again and waits for the next callback.
	               googlePlusClient.connect();
	            }
	         }
		}
		
		// Always stored, even when a resolution was just started, so a later button press can
		// reuse it.
		googlePlusConnectionResult = result;
	}
	

	//Performed when successfully connected
	@Override
	public void onConnected(Bundle connectionHint) {
		// Dismissing has no effect when the dialog is not showing, which is the case when the
		// connect from onStart succeeds on its own.
		googlePlusProgressDialog.dismiss();
        Log.d("TEST", "G+ Connected");
        
		// When no profile is available this returns null and nothing is sent to the server.
		Person googlePerson = googlePlusClient.getCurrentPerson();
		
		if (googlePerson != null) {
	    	String id = googlePerson.getId();
	    	Person.Name fullName = googlePerson.getName();
	    	String first = fullName.getGivenName();
	    	String second = fullName.getFamilyName();
	    	// The email comes from the signed-in account name, not from the profile.
	    	String email = googlePlusClient.getAccountName();

        	JSONObject obj = new JSONObject();
    		try {
				obj.put("id", id);
				obj.put("first", first);
				obj.put("second", second);
				obj.put("email", email);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
    		
    		final JSONArray payload = new JSONArray();
    		payload.put(obj);
        	
    		socketIORequest(new ConnectCallback() {
					@Override
					public void onConnectCompleted(Exception ex,
							final SocketIOClient client) {
						if (ex != null) {
							ex.printStackTrace();
						}
						else {
							// Same exchange as the Facebook login but under the
							// tablet:wizard:login:google event: ok stores the id and opens the
							// personalize step, error shows a toast.
							client.emit("tablet:wizard:login:google", payload, new Acknowledge() {
								@Override
								public void acknowledge(JSONArray arguments) {
									JSONObject receivedPayload = arguments.optJSONObject(0);
									if (receivedPayload != null) {
										String result = receivedPayload.optString("result", "");
										if (result.equals("ok")) {
											registratorUserId = receivedPayload.optString("id", null);

											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													getFragmentManager().beginTransaction()
															.replace(R.id.container, new WizardPersonalizeFragment())
															.commit();
												}
											});
										}
										else if (result.equals("error")) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(WizardActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
												}
											});
										}
									}
									client.disconnect();
								}
							});
						}
					}
			});
		}
	}
	
	@Override
	public void onDisconnected() {
		Log.d("TEST", "G+ Disconnected");
	}
	
	
	/*** OSCAR REGISTERED CHECK ***/
	
	void checkOscarRegistered () {
		// A tablet already known as registered skips the network, and the connection step's button
		// is enabled at once. Otherwise the tablet's ANDROID_ID is sent as tablet:check, and one
		// of two listener events answers it.
		if (isOscarRegistered) {
			checkOscarRegisteredDone();
			return;
		}
		
		this.getApplicationContext();
		
		socketIORequest(new ConnectCallback() {
			@Override
			public void onConnectCompleted(Exception ex, final SocketIOClient client) {
				// On a connection failure the pending flag stays true and the next button stays
				// disabled until a later resume or the server dialog runs the check again.
				if (ex != null) {
					ex.printStackTrace();
					return;
				}
				
				// The ANDROID_ID setting identifies this tablet to the server. The personalize
				// step sends the same value as uuid.
				String uuid = Settings.Secure.getString(
		    	         getContentResolver(), Settings.Secure.ANDROID_ID);

				JSONObject obj = new JSONObject();
				try {
					obj.put("uuid", uuid);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				JSONArray payload = new JSONArray();
				payload.put(obj);
				// Emitted without an acknowledgement. The answer comes back as one of the events
				// whose listeners are registered on this client just below.
				client.emit("tablet:check", payload);

				// SECTION: Handlers for requests from tablet.
				// The user is already registered.
				client.addListener("tablet:check:ok", new EventCallback() {
					@Override
					public void onEvent(JSONArray arguments,	Acknowledge acknowledge) {
						// Both flags change before the UI update, so a connection step view
						// created later enables its button in prepareView as well.
						isOscarRegistered = true;
						isOscarRegisteredPending = false;
						// Stores the first argument as a string. optString gives an empty string
						// when the server sent no arguments.
						new SettingsManager(WizardActivity.this).setRegistered(arguments.optString(0));
						
						checkOscarRegisteredDone();
						
						client.disconnect();
					}
				});
				
				// Tablet is unknown, should be auto-added as an curators tablet.
				client.addListener("tablet:check:unknown", new EventCallback() {
					@Override
					public void onEvent(JSONArray arguments,	Acknowledge acknowledge) {
						// Only the pending flag is cleared, so the button is enabled but the
						// tablet is not marked registered, and the next resume asks again.
						isOscarRegisteredPending = false;
						
						checkOscarRegisteredDone();
						
						client.disconnect();
					}
				});
			}
		});
	}
	
	/**
	 * Enables the connection step's next button on the UI thread. When the fragment has no view
	 * yet, nothing happens, and prepareView applies the same state once the view exists.
	 */
	void checkOscarRegisteredDone() {
		if (connFragment != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					View v = connFragment.getView();
					if (v != null) {
						((ProgressBar) v.findViewById(R.id.login_progress)).setVisibility(View.GONE);
						((TextView) v.findViewById(R.id.login_progress_text)).setVisibility(View.GONE);
						
						Button nextButton = (Button) v.findViewById(R.id.next);
						nextButton.setAlpha(1.0f);
						nextButton.setEnabled(true);
					}
				}
			});
		}
	}
	
	
	/*** NUM PAD HANDLER **/
	
	public void keyPressed(View view) {
		// Takes a View, so it can be named by an onClick attribute. Every key view is handed to
		// the static numPad.
		numPad.keyPressed(view);
	}
	
	
	/*** WIZARD FRAGMENTS ***/
	
	// Initial connection fragment.
	public static class WizardConnectionFragment extends Fragment {
		
		/**
		 * Kept so prepareView can refresh the same inflated layout from onResume.
		 */
		View root;
		
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
			root = inflater.inflate(R.layout.fragment_wizard_connection, container, false);
				
			// The result of the Wi-Fi settings screen is not read. On return, onResume refreshes
			// the network status shown here, and the activity runs its registration check again.
			root.findViewById(R.id.wifi_settings).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
				}
			});
			
			TextView connectionHeading = (TextView) root.findViewById(R.id.heading_connection);
			connectionHeading.setOnTouchListener(new View.OnTouchListener() {

				Handler handler = new Handler();
				int counter = 1;
				
				Runnable reset = new Runnable() {
					@Override
					public void run() {
						counter = 1;
					}
				};
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						handler.removeCallbacks(reset);
						handler.postDelayed(reset, 5000);
						counter++;
						if (counter == 5) {
							counter = 1;
							handler.removeCallbacks(reset);
							
							showSecretDialog();
						}
					}
					return true;
				}
			});
			connectionHeading.setOnTouchListener(new SecretDialogTouchListener(this));
			
			// Runs on view creation and again on every resume, so the network status reflects
			// changes made in system settings.
			prepareView();
				
            return root;
        }
		
		@Override
		public void onResume() {
			super.onResume();
			
			prepareView();
		}
		
		/**
		 * Enables the next button only when the tablet is registered or its check has been
		 * answered, and otherwise leaves that to checkOscarRegisteredDone. It also shows the Wi-Fi
		 * state, whether mobile data is connected, and whether a local server is in use.
		 */
		private void prepareView() {
			// If oscar registration is pending delay setting state of the button (handled from Activity).
			if (((WizardActivity)getActivity()).isOscarRegistered || (!((WizardActivity)getActivity()).isOscarRegisteredPending)) {
				((ProgressBar) root.findViewById(R.id.login_progress)).setVisibility(View.GONE);
				((TextView) root.findViewById(R.id.login_progress_text)).setVisibility(View.GONE);
				
				Button nextButton = (Button) root.findViewById(R.id.next);
				nextButton.setAlpha(1.0f);
				nextButton.setEnabled(true);
			}
			
			root.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().beginTransaction()
							.replace(R.id.container, new WizardRoleSelectFragment())
							.addToBackStack(null)
							.commit();
				}
			});
			root.findViewById(R.id.next).setOnClickListener(new ConnectionNextClickListener(this));
			
			TextView wifiStatus = (TextView) root.findViewById(R.id.wifi_status);
			WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
			// Three outcomes: Wi-Fi disabled, enabled without a network name, or connected, which
			// shows the "connected to" label followed by ": " and the network name.
			if (wifiManager.isWifiEnabled()) {
				if (wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getSSID() != null && !wifiManager.getConnectionInfo().getSSID().isEmpty()) {
					wifiStatus.setText(getResources().getString(R.string.wizard_wifi_connected_to) + ": " + wifiManager.getConnectionInfo().getSSID());
				}
				else {
					wifiStatus.setText(R.string.wizard_wifi_not_connected);
				}
			}
			else {
				wifiStatus.setText(R.string.wizard_wifi_disabled);
			}

			
			TextView mobileNetworkConnected = (TextView) root.findViewById(R.id.mobile_network_connected);
			ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			// The network info is null on devices without a mobile radio, and the indicator stays
			// hidden.
			if (connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null) {
				mobileNetworkConnected.setVisibility(View.GONE);
			}
			else {
	        	if (connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) { // Should use isAvailable() instead?
	        		mobileNetworkConnected.setVisibility(View.VISIBLE);
	        	}
	        	else {
	        		mobileNetworkConnected.setVisibility(View.GONE);
	        	}
			}
			
			SettingsManager sm = new SettingsManager(getActivity());
			TextView localIndicator = (TextView) root.findViewById(R.id.local_indicator);
			// Shown whenever SettingsManager reports local server mode, matching the URL choice in
			// socketIORequest.
			if (sm.isLocalServer()) {
				localIndicator.setVisibility(View.VISIBLE);
			}
			else {
				localIndicator.setVisibility(View.GONE);
			}
		}
	
		/**
		 * Builds the server selection dialog from dialog_local_server with Apply and Cancel
		 * buttons.
		 */
		final void showSecretDialog() {
			LayoutInflater inflater = getActivity().getLayoutInflater();
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        
	        builder.setTitle("Server selection");
	        
	        builder.setView(inflater.inflate(R.layout.dialog_local_server, null));

	    	builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {				
	    		@Override
	    		public void onClick(DialogInterface d, int which) {
	    			Dialog dlg = (Dialog) d;
	    			
	    			if (((CheckBox) dlg.findViewById(R.id.local)).isChecked()) {
	    				new SettingsManager(getActivity()).setLocalServerUrl(
	    						((EditText) dlg.findViewById(R.id.server_ip)).getText().toString());
	    				
	    				// Clear the cookis to get the correct one from localhost.
	    				CookieSyncManager.createInstance(getActivity().getBaseContext()); 
	    				CookieManager.getInstance().removeAllCookie();
	    				
	    				Toast.makeText(getActivity().getBaseContext(), 
	    					"Using local server: " + new SettingsManager(getActivity()).getLocalServerUrl(), 
	    					Toast.LENGTH_SHORT).show();
	    			}
	    			else {
	    				CookieSyncManager.createInstance(getActivity().getBaseContext()); 
	    				CookieManager.getInstance().removeAllCookie();
	    				new SettingsManager(getActivity()).setLocalServerUrl(null);
	    				
	    				Toast.makeText(getActivity().getBaseContext(), 
	    					"Using production server: " + "https://app.backend.example:443", 
	    					Toast.LENGTH_SHORT).show();
	    			}
	    			
	    			((WizardActivity) getActivity()).checkOscarRegisteredDone();
	    			((WizardActivity) getActivity()).checkOscarRegistered();
	    		}
	    	});
	    	builder.setPositiveButton("Apply", new ServerDialogApplyClickListener(this));
	    	  	
	    	// A null listener means Cancel only dismisses the dialog and leaves the settings
	    	// unchanged.
	    	builder.setNegativeButton("Cancel", null);
			
	    	AlertDialog dlg = builder.create();
	    	
	    	// Taps outside do not close the dialog, so it can only be left through its buttons or
	    	// back.
	    	dlg.setCanceledOnTouchOutside(false);
	    	
	    	dlg.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					
					((CheckBox) ((Dialog) dialog).findViewById(R.id.local)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							final Dialog dlg = (Dialog) dialog;
							dlg.findViewById(R.id.server_ip).setEnabled(isChecked);
							dlg.findViewById(R.id.server_ip_text).setEnabled(isChecked);
						}					
					});
					
					
					String server = new SettingsManager(getActivity()).getLocalServerUrl();
					if (server != null) {
						((CheckBox) ((Dialog) dialog).findViewById(R.id.local)).setChecked(true);
						((EditText) ((Dialog) dialog).findViewById(R.id.server_ip)).setText(server);
					}
				}
			});
			dlg.setOnShowListener(new ServerDialogShowListener(this));
	    	
	    	dlg.show();
		}		
	}
	
	// Wizard welcome fragment.
	public static class WizardWelcomeFragment extends Fragment {
		
		/**
		 * Runs on the main thread and carries the Oscar ID runnable posted by the logo's touch
		 * listener.
		 */
		Handler handler;
		/**
		 * Given by the activity when it creates this step. It stays null when the framework
		 * recreates the fragment with the no-argument constructor.
		 */
		WizardConnectionFragment connectionFragment;
		
		/**
		 * The framework uses this constructor when it recreates the fragment. onCreateView then
		 * takes the connection fragment from the activity instead.
		 */
		public WizardWelcomeFragment() {
		}
		
		public WizardWelcomeFragment(WizardConnectionFragment connFragment) {
			connectionFragment = connFragment;
		}
		
		private View root;
		
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
			
			root = inflater.inflate(R.layout.fragment_wizard_welcome, container, false);
			
			handler = new Handler();
			// Replaces the field's initial runnable before any touch can post it.
			showOscarIDRunnable = new OscarIdDialogRunnable(this);
			
			// Looked up in the activity's views rather than in root, because the logo is found
			// through the activity and root is not attached yet.
			ImageView imageView = (ImageView) getActivity().findViewById(R.id.oscar_logo);
			
			// Covers the recreated case so the start button always replaces the container with the
			// activity's shared connection fragment.
			if (connectionFragment == null) {
				connectionFragment = ((WizardActivity) getActivity()).connFragment;
			}
			Button startButton = (Button) root.findViewById(R.id.next);
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Added to the back stack, so back on the connection step returns to this
					// welcome step.
					getFragmentManager().beginTransaction()
							.replace(R.id.container, connectionFragment)
							.addToBackStack(null)
							.commit();	
				}
			});
			
			TextView terms = (TextView) root.findViewById(R.id.terms);
			terms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showOscarIdDialog();					
				}
			});
			terms.setOnClickListener(new TermsClickListener(this));
			
			 // Opens the Oscar ID dialog after a quick series of taps on the logo. Every touch is
			 // consumed because onTouch returns true.
			 imageView.setOnTouchListener(new View.OnTouchListener() {    
				 Handler handler = new Handler();    
				 // Starts at 1, so the dialog opens on the fourth tap, when the counter reaches 5,
				 // and each tap must come less than 5 seconds after the previous one.
				 int counter = 1;    
				 
				 Runnable reset = new Runnable() {
					 @Override
					 public void run() {
						 counter = 1;
					 }    
				 };    
				
				
				 @Override    
				 public boolean onTouch(View v, MotionEvent event) {
					
					 // Only finger-down events count. Each one pushes the reset back by 5000 ms.
					 // For example, taps at 0, 1, 2 and 3 seconds move the counter from 1 to 2, 3,
					 // 4 and 5.
					 if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						 handler.removeCallbacks(reset);
						 handler.postDelayed(reset, 5000);
						 counter++;
						 // After the fourth tap the counter restarts and the pending reset is
						 // cancelled, so the next series starts cleanly.
						 if (counter == 5) {
							 counter = 1;
							 handler.removeCallbacks(reset);
							 // Posted through the fragment's own handler, not the listener's, so
							 // the dialog opens on a later main-thread pass.
							 WizardWelcomeFragment.this.handler.post(showOscarIDRunnable);
						 }
					 }
					 return true;        
				 }
			 });
			 
			 return root;
		}

		Runnable showOscarIDRunnable = new Runnable() {
			@Override
			public void run() {
				
			}
		};
		
		/**
		 * Shows the Oscar ID dialog. Its OK button only shows a toast and does not read anything
		 * entered in the dialog's layout.
		 */
		final void showOscarIdDialog() {
			
			LayoutInflater inflater = getActivity().getLayoutInflater();
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        
	        builder.setTitle("Oscar ID");
	        
	        builder.setView(inflater.inflate(R.layout.dialog_oscarid, null));
	    	  	
	    	builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    		// Just show the toast and dismiss.
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			Toast.makeText(getActivity().getBaseContext(), 
							"Well done! I am not telling what happens, when you enter correct ID though ;)", 
							Toast.LENGTH_SHORT).show();	
	    		}
			});
			
	    	AlertDialog dlg = builder.create();
	    	
	    	dlg.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
				}
			});
	    	
	    	dlg.show();
		}
	}

	public static class WizardTermsConditionsFragment extends Fragment {

		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
			final View root = inflater.inflate(R.layout.fragment_wizard_terms, container, false);
			
			
			WebView termsWebView = (WebView) root.findViewById(R.id.terms_webview);
			// The terms page is shown with scripting, zoom, database and DOM storage turned off.
			termsWebView.getSettings().setJavaScriptEnabled(false);
			termsWebView.getSettings().setSupportZoom(false);
			termsWebView.getSettings().setBuiltInZoomControls(false);
			termsWebView.getSettings().setDatabaseEnabled(false);
			termsWebView.getSettings().setDomStorageEnabled(false);
			
			
			termsWebView.setWebViewClient(new WebViewClient() {
				@Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        // returning true causes the current WebView to abort loading the URL,
			        // while returning false causes the WebView to continue loading the URL as usual.
					return false;
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				}
			});
			termsWebView.setWebViewClient(new TermsWebViewClient(this));
			
			// Loaded from the app's bundled assets, so no network is needed to show the terms.
			termsWebView.loadUrl("file:///android_asset/terms_conditions.html");
			
			
			root.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Pops back to the role step that pushed this page.
					getFragmentManager().popBackStack();
				}
			});

			 return root;
		}
	}
	
	// Wizard role select fragment.
	public static class WizardRoleSelectFragment extends Fragment {
		@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
		
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
			final View root = inflater.inflate(R.layout.fragment_wizard_role_select, container, false);
			
			// Choosing senior clears the junior flag. Both role buttons then open the terms page
			// with a back stack entry.
			root.findViewById(R.id.button_senior).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((WizardActivity) getActivity()).isJuniorUser = false;				

					showTermsConditions();
				}
			});
			
			
			// Junior is also the default, but the flag is set again in case the user came back and
			// changed the choice.
			root.findViewById(R.id.button_junior).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((WizardActivity) getActivity()).isJuniorUser = true;

					showTermsConditions();
				}
			});
			
			
			
			 return root;
		}
		
		/**
		 * Added to the back stack, so the terms page's back button pops back to this role step.
		 */
		final void showTermsConditions() {
			getFragmentManager().beginTransaction()
					.replace(R.id.container, new WizardTermsConditionsFragment())
					.addToBackStack(null)
					.commit();			
		}
	}

 
	   
	// Wizard name entering fragment.
	public static class WizardSeniorNameFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			final View view = inflater.inflate(R.layout.fragment_wizard_name, container, false);

			// Both fields, along with this fragment, are handed to the SeniorNameClickListener
			// installed below.
			final EditText editFirst = (EditText) view.findViewById(R.id.first_name);
			final EditText editSecond = (EditText) view.findViewById(R.id.second_name);
			
			final Button button = (Button) view.findViewById(R.id.next);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editFirst.getText().length() > 0 || editSecond.getText().length() > 0) {
						((WizardActivity) getActivity()).firstName = editFirst.getText().toString();
						((WizardActivity) getActivity()).secondName = editSecond.getText().toString();
	
						getFragmentManager().beginTransaction()
								.replace(R.id.container, getActivity().getFragmentManager().findFragmentById(R.id.nums_pad).getView().getVisibility() == View.VISIBLE ? 
											new WizardPrimaryEmailFragment() : 
											new WizardPersonalizeFragment())
								.addToBackStack(null)
								.commit();
					
						getActivity().findViewById(R.id.nums_pad).setVisibility(View.GONE);
					}
				}
			});
			button.setOnClickListener(new SeniorNameClickListener(this, editFirst, editSecond));
			
			return view;
		}
	}
	

	public static class WizardRegisterFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View root = inflater.inflate(R.layout.fragment_wizard_register, container, false);
			
			root.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().popBackStack();
				}
			});
			root.findViewById(R.id.prev).setOnClickListener(new LoginRegisterClickListener(this));
			
			root.findViewById(R.id.text_to_login).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().popBackStack();
				}
			});
			root.findViewById(R.id.text_to_login).setOnClickListener(new LoginClickListener(this));
			
			final Button registerButton = (Button)root.findViewById(R.id.button_register);
			
			final ProgressBar registerWaiting = (ProgressBar)root.findViewById(R.id.register_waiting);
			
			registerButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					final EditText name = (EditText)root.findViewById(R.id.register_name);
					final EditText surname = (EditText)root.findViewById(R.id.register_surname);
					final EditText email = (EditText)root.findViewById(R.id.register_email);
					final EditText password = (EditText)root.findViewById(R.id.register_password);
					final EditText passwordRetype = (EditText)root.findViewById(R.id.register_password_retype);
					
					registerButton.setVisibility(View.INVISIBLE);
					registerWaiting.setVisibility(View.VISIBLE);
					
					((WizardActivity)getActivity()).socketIORequest(new ConnectCallback() {
						@Override
						public void onConnectCompleted(Exception ex, final SocketIOClient client) {
							if (ex != null) {
								ex.printStackTrace();
								
								revertRegisterButton();
							}
							else {
								final String emailStr = email.getText().toString();
				                
								JSONObject payloadObj = new JSONObject();
								try {
									payloadObj.put("name", name.getText().toString());
									payloadObj.put("surname", surname.getText().toString());
									payloadObj.put("email", emailStr);
									payloadObj.put("password", password.getText().toString());
									payloadObj.put("passwordConfirm", passwordRetype.getText().toString());
								} catch (JSONException e) {
									e.printStackTrace();
									
									revertRegisterButton();
									
									return;
								}
								
								JSONArray payloadArray = new JSONArray();
								payloadArray.put(payloadObj);
								
								client.emit("auth:register:oscarsenior", payloadArray, new Acknowledge() {
									@Override
									public void acknowledge(JSONArray arguments) {
										JSONObject payload = arguments.optJSONObject(0);
										
										if (payload != null) {
											String result = payload.optString("result", "error");
											if (result.equals("ok")) {
												getFragmentManager().beginTransaction()
														.replace(R.id.container, WizardRegistrationCheckFragment.newInstance(emailStr))
														.addToBackStack(null)
														.commit();
											}
											else {
												revertRegisterButton();
											}
								    	}
										
										client.disconnect();
									}									
								});
							}								
						}
					});
				}
				
				void revertRegisterButton() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							registerWaiting.setVisibility(View.INVISIBLE);
							registerButton.setVisibility(View.VISIBLE);
						}
					});
				}
			});
			registerButton.setOnClickListener(new RegisterClickListener(this, root, registerButton, registerWaiting));
			
			return root;
		}
	}
	
	/**
	 * Step that asks the server whether the email registered on the previous step has been
	 * verified. The email arrives through fragment arguments.
	 */
	public static class WizardRegistrationCheckFragment extends Fragment {
		
		private static final String KEY_EMAIL = "key.email";
		
		String email;
		
		/**
		 * Puts the email in the argument bundle, so the value survives when the fragment is
		 * recreated.
		 */
		public static WizardRegistrationCheckFragment newInstance(String email) {
	        WizardRegistrationCheckFragment f = new WizardRegistrationCheckFragment();

	        Bundle args = new Bundle();
	        args.putString(KEY_EMAIL, email);
	        f.setArguments(args);

	        return f;
		}

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        // Without arguments, for example when the no-argument constructor is used directly,
	        // email stays null.
	        if (getArguments() != null) {
	            email = getArguments().getString(KEY_EMAIL);
	        }
	    }
		
	    /**
	     * Assigned in onCreateView, so checkUserRegistered and revertCheckButton must only run
	     * after the view exists.
	     */
	    Button checkButton;
	    ProgressBar waiting;
	    
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.fragment_wizard_registration_check, container, false);
			
			checkButton = (Button)root.findViewById(R.id.check_registration);
			waiting = (ProgressBar)root.findViewById(R.id.waiting);
			checkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button press asks for the loading state, so the check button is replaced
					// by the progress bar while the server answers.
					checkUserRegistered(true);
				}
			});
			
			return root;
		}

		/**
		 * With showLoading, hides the check button and shows the progress bar. It then opens a
		 * socket whose result goes to a RegistrationCheckConnectCallback bound to this fragment.
		 */
		final void checkUserRegistered(boolean showLoading) {
			if(showLoading) {
				checkButton.setVisibility(View.INVISIBLE);
				waiting.setVisibility(View.VISIBLE);
			}
			
			ConnectCallback inlineCheck = new ConnectCallback() {
				@Override
				public void onConnectCompleted(Exception ex, final SocketIOClient client) {
					final WizardRegistrationCheckFragment thisObj = WizardRegistrationCheckFragment.this;
					
					if (ex != null) {
						ex.printStackTrace();
						
						thisObj.revertCheckButton();
					}
					else {
						JSONObject payloadObj = new JSONObject();
						try {
							payloadObj.put("email", email);
						} catch (JSONException e) {
							e.printStackTrace();
							client.disconnect();
							
							thisObj.revertCheckButton();
							return;
						}
						
						JSONArray payloadArray = new JSONArray();
						payloadArray.put(payloadObj);
						
						client.emit("oscar-senior", payloadArray);
						
						// The verification link has not been clicked yet.
						client.addListener("users:pending:primary:unregistered", new EventCallback() {
							@Override
							public void onEvent(JSONArray arguments,	Acknowledge acknowledge) {
								client.disconnect();
	
								thisObj.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										waiting.setVisibility(View.INVISIBLE);
										checkButton.setVisibility(View.VISIBLE);
	
										new AlertDialog.Builder(thisObj.getActivity())
											.setMessage("Waiting for the verification email link to be clicked.")
											.setNeutralButton("OK", null)
											.create()
											.show();
									}
								});
							}
						});
						
						// The registration has been confirmed.
						client.addListener("users:pending:primary:registered", new EventCallback() {
							@Override
							public void onEvent(JSONArray arguments,	Acknowledge acknowledge) {
								client.disconnect();
	
								thisObj.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										waiting.setVisibility(View.INVISIBLE);
										checkButton.setVisibility(View.VISIBLE);
	
										getFragmentManager().beginTransaction()
											.replace(R.id.container, new WizardLoginFragment())
											.addToBackStack(null)
											.commit();
									}
								});
							}
						});
						
						// Some error receiving data from server.
						client.addListener("error:login", new EventCallback() {
							@Override
							public void onEvent(JSONArray arguments,	Acknowledge acknowledge) {
								client.disconnect();
	
								thisObj.revertCheckButton();
							}
						});
					}
				}
			};
			((WizardActivity)getActivity()).socketIORequest(new RegistrationCheckConnectCallback(this));
		}
		
		/**
		 * Swaps the progress bar back for the check button on the UI thread, so socket callbacks
		 * can call it directly.
		 */
		final void revertCheckButton() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WizardRegistrationCheckFragment.this.waiting.setVisibility(View.INVISIBLE);
					WizardRegistrationCheckFragment.this.checkButton.setVisibility(View.VISIBLE);
				}
			});
		}
	}


	// Wizard personalize your device fragment.
	public static class WizardPersonalizeFragment extends Fragment {

		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
			
			final View root = inflater.inflate(R.layout.fragment_wizard_personalize, container, false);
			
			final Button setButton = (Button) root.findViewById(R.id.next);
			final ProgressBar waiting = (ProgressBar) root.findViewById(R.id.waiting);
			
			final EditText name = (EditText) root.findViewById(R.id.oscar_name);
			final EditText surname = (EditText) root.findViewById(R.id.oscar_surname);
			
			// Keeps the set button disabled and half transparent until both name fields have text.
			// For example, name "Ann" with an empty surname gives alpha 0.5 and disabled.
			TextWatcher lockFieldsWatcher = new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					boolean fieldsEmpty = name.getText().toString().isEmpty()
							|| surname.getText().toString().isEmpty();
					
					if (fieldsEmpty) {
						setButton.setAlpha(0.5f);
					}
					else {
						setButton.setAlpha(1.0f);
					}
					
					setButton.setEnabled(!fieldsEmpty);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
			};
			
			// One watcher on both fields, so an edit in either field re-evaluates both.
			name.addTextChangedListener(lockFieldsWatcher);
			surname.addTextChangedListener(lockFieldsWatcher);
			
			
			setButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			    	
					setButton.setVisibility(View.INVISIBLE);
					waiting.setVisibility(View.VISIBLE);
					
					((WizardActivity)getActivity()).socketIORequest(new ConnectCallback() {
						@Override
						public void onConnectCompleted(Exception ex,
								final SocketIOClient client) {
							
							if (ex != null) {
								ex.printStackTrace();
								revertSetButton();
								return;
							}
						
							JSONObject obj = new JSONObject();
							try {
								obj.put("uuid", Settings.Secure.getString(
						    	         getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
								obj.put("linked_to", ((WizardActivity)getActivity()).registratorUserId);
								obj.put("name", name.getText().toString());
								obj.put("surname", surname.getText().toString());
							} catch (JSONException e) {
								e.printStackTrace();
								client.disconnect();
								
								revertSetButton();
								return;
							}
							
							JSONArray payload = new JSONArray();
							payload.put(obj);
							
							client.emit("oscar-senior", payload);
							
							// Server confirm the successful link between user and the tablet
							// and sends data stored on the server about tablet.
							client.addListener("tablet:link:code:accepted", new EventCallback() {
								@Override
								public void onEvent(JSONArray arguments,	Acknowledge acknowledge) {
									client.disconnect();
				
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											getFragmentManager().beginTransaction()
												.replace(R.id.container, new WizardFinalFragment())
												.addToBackStack(null)
												.commit();
										}
									});
								}
							});
		
							// SECTION: Some error.
							client.addListener("error:login", new EventCallback() {
								@Override
								public void onEvent(JSONArray arguments,	Acknowledge acknowledge) {
									
									client.disconnect();
									
									revertSetButton();
								}
							});
						}
					});
				}
				
				void revertSetButton() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							waiting.setVisibility(View.INVISIBLE);
							setButton.setVisibility(View.VISIBLE);
						}
					});
				}
			});
			setButton.setOnClickListener(new PersonalizeNextClickListener(this, setButton, waiting, name, surname));
			
			return root;
		}
	}

	// Wizard final fragment.
	public static class WizardFinalFragment extends Fragment {

		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View root = inflater.inflate(R.layout.fragment_wizard_final, container, false);
			final WizardFinalFragment thisObj = WizardFinalFragment.this;
			
			// Everything collected by earlier steps is written to settings as soon as this view is
			// built, before finish is pressed. Reaching this step again writes the values again.
			SettingsManager sm = new SettingsManager(getActivity());
			Log.d("Wizard", "FirstRun SET");
			// Clearing the first-run flag marks the wizard as completed in settings.
			sm.setFirstRun(false);
			sm.setUnlockGesture(((WizardActivity)getActivity()).gestureSpinnerItem);
			sm.setUnlockPassword(((WizardActivity)getActivity()).unlockPassword);
			// Register details are stored only when an email was collected, that is, after a
			// password login or the primary email step.
			if (((WizardActivity)getActivity()).email != null) {
				sm.setRegisterDetails(((WizardActivity)getActivity()).email,
						((WizardActivity)getActivity()).firstName, ((WizardActivity)getActivity()).secondName);
			}
			
			// Junior users get their own heading and the finish button at the bottom.
			if (((WizardActivity)getActivity()).isJuniorUser) {
				((TextView) root.findViewById(R.id.heading_you_are_done)).setText(R.string.wizard_you_are_done_junior);
				
				// Moves the finish button to the bottom center. The null check skips the move when
				// the button has no layout parameters yet.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) root.findViewById(R.id.finish).getLayoutParams();
				if (params != null) {
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					// A value of 0 removes the centering rule the layout had, so the bottom and
					// horizontal rules above take effect.
					params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
					root.findViewById(R.id.finish).setLayoutParams(params);
				}
			}
			
			root.findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(thisObj.getActivity(), LoginActivity.class);
					
					if (((WizardActivity)getActivity()).isJuniorUser) {
						intent.putExtra(FROM_WIZARD, true);
					}
					
					thisObj.getActivity().startActivity(intent);
					    
					thisObj.getActivity().finish();
				}
			});
			root.findViewById(R.id.finish).setOnClickListener(new WizardFinishClickListener(this));
			
			return root;
		}

	}
	

	public static class WizardPrimaryEmailFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			final View view = inflater.inflate(R.layout.fragment_wizard_primary_email, container, false);

            final Context ctx = getActivity();
            
			final EditText editEmail = (EditText) view.findViewById(R.id.email);
			
			final Button button = (Button) view.findViewById(R.id.finish);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((WizardActivity) getActivity()).email = editEmail.getText().toString();

					getFragmentManager().beginTransaction()
						.addToBackStack(null)
						.replace(R.id.container, new WizardPrimaryEmailFragment())
						.commit();
					
				    Intent intent = new Intent(ctx, LoginActivity.class);
				    startActivity(intent);
				}
			});
			button.setOnClickListener(new EmailSubmitClickListener(this, editEmail, ctx));
			
			return view;
		}	
	}

	/**
	 * Form that shows an email, name and surname passed in through arguments and asks the server
	 * to hand the tablet over.
	 */
	public static class WizardAdminEmailFragment extends Fragment {
		
		private static final String KEY_EMAIL = "key.email";
		private static final String KEY_NAME = "key.name";
		private static final String KEY_SURNAME = "key.surname";
		
		/**
		 * Empty defaults, so the fields show blank text when no arguments were given.
		 */
		private String email = "";
		private String name = "";
		private String surname = "";
		
		/**
		 * Stores all three values in arguments, so a recreated fragment shows the same text.
		 */
		public static WizardAdminEmailFragment newInstance(String email, String name, String surname) {
	        WizardAdminEmailFragment f = new WizardAdminEmailFragment();

	        Bundle args = new Bundle();
	        args.putString(KEY_EMAIL, email);
	        args.putString(KEY_NAME, name);
	        args.putString(KEY_SURNAME, surname);
	        f.setArguments(args);

	        return f;
		}

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        if (getArguments() != null) {
	            email = getArguments().getString(KEY_EMAIL);
	            name = getArguments().getString(KEY_NAME);
	            surname = getArguments().getString(KEY_SURNAME);
	        }
	    }
		
	    @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.fragment_wizard_admin_email, container, false);
			
			EditText emailEditText = (EditText)root.findViewById(R.id.admin_email);
			// Pre-filled from the values read in onCreate, which still run before onCreateView.
			emailEditText.setText(email);

			EditText nameEditText = (EditText)root.findViewById(R.id.senior_name);
			nameEditText.setText(name);

			EditText surnameEditText = (EditText)root.findViewById(R.id.senior_surname);
			surnameEditText.setText(surname);
			
			root.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().popBackStack();
				}
			});
			root.findViewById(R.id.prev).setOnClickListener(new AdminEmailBackClickListener(this));

			final Button sendButton = (Button) root.findViewById(R.id.button_send);
			final ProgressBar waiting = (ProgressBar) root.findViewById(R.id.waiting);
			
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					sendButton.setVisibility(View.INVISIBLE);
					waiting.setVisibility(View.VISIBLE);
					
					((WizardActivity)getActivity()).socketIORequest(new ConnectCallback() {
						@Override
						public void onConnectCompleted(Exception ex,
								final SocketIOClient client) {
							
							if (ex != null) {
								ex.printStackTrace();
								revertSendButton();
								return;
							}
														
							client.addListener("tablet:wizard:oscar", new EventCallback() {
								@Override
								public void onEvent(JSONArray arguments,	final Acknowledge acknowledge) {
								
									JSONArray ackArgs = new JSONArray();
									ackArgs.put("all:ok");
									acknowledge.acknowledge(ackArgs);
									
									client.disconnect();
				
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											getFragmentManager().beginTransaction()
												.replace(R.id.container, new WizardAdminCheckFragment())
												.addToBackStack(null)
												.commit();
										}
									});
								}
							});
							
							final JSONArray jsonArray = new JSONArray();
							jsonArray.put("toBeUsed");
							
							client.emit("tablet:wizard:login:request_oscar", jsonArray, new Acknowledge() {
								@Override
								public void acknowledge(JSONArray arguments) {
									JSONObject jsonResult = arguments.optJSONObject(0);
									String result = jsonResult != null ? jsonResult.optString("result", "error") : "error";
									if (!result.equals("ok")) {
										client.disconnect();

										revertSendButton();
									}
								}
							});
						}
					});
				}
				
				void revertSendButton() {
					getActivity().runOnUiThread(new Runnable() {			
						@Override
						public void run() {
							sendButton.setVisibility(View.VISIBLE);
							waiting.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
			sendButton.setOnClickListener(new AdminEmailSendClickListener(this, root, sendButton, waiting));
			
			return root;
		}
	}
	    
	/**
	 * Waiting step that asks the server every 5 seconds while it is visible. Its resend button
	 * goes back to the email form.
	 */
	public static class WizardAdminCheckFragment extends Fragment {
		
		/**
		 * Created in onCreate, so onResume can post to it. onPause clears every callback and
		 * message on it.
		 */
		Handler handler;
		
		private static final String KEY_EMAIL = "key.email";
		private static final String KEY_NAME = "key.name";
		private static final String KEY_SURNAME = "key.surname";
		
		String email = "";
		String name = "";
		String surname = "";
		
		public static WizardAdminCheckFragment newInstance(String email, String name, String surname) {
	        WizardAdminCheckFragment f = new WizardAdminCheckFragment();

	        Bundle args = new Bundle();
	        args.putString(KEY_EMAIL, email);
	        args.putString(KEY_NAME, name);
	        args.putString(KEY_SURNAME, surname);
	        f.setArguments(args);

	        return f;
		}

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        handler = new Handler();
	        // The check task is bound to this fragment and replaces the field's initial runnable
	        // before onResume can post it.
	        oscarCheckRunnable = new OscarCheckRunnable(this);
	        
	        if (getArguments() != null) {
	            email = getArguments().getString(KEY_EMAIL);
	            name = getArguments().getString(KEY_NAME);
	            surname = getArguments().getString(KEY_SURNAME);
	        }
	    }
		
	    @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View root = inflater.inflate(R.layout.fragment_wizard_admin_check, container, false);
			
			root.findViewById(R.id.button_resend).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					// Reopens the email form with the values this step received. After recreation
					// without arguments they are empty strings.
					transaction.replace(R.id.container, WizardAdminEmailFragment.newInstance(email, name, surname)).addToBackStack(null);
					
					transaction.commit();
				}
			});
			
			return root;
		}
	    
	    Runnable oscarCheckRunnable = new Runnable() {
			@Override
			public void run() {
				((WizardActivity)getActivity()).socketIORequest(new ConnectCallback() {
					@Override
					public void onConnectCompleted(Exception ex,
							final SocketIOClient client) {
						
						if (ex != null) {
							ex.printStackTrace();
							return;
						}
						
						final JSONArray jsonArray = new JSONArray();
						jsonArray.put("toBeUsed");
						
						client.emit("tablet:wizard:login:request_oscar", jsonArray, new Acknowledge() {
							@Override
							public void acknowledge(JSONArray arguments) {
								JSONObject jsonObj = arguments.optJSONObject(0);
								if (jsonObj != null) {
									String result = jsonObj.optString("result", "error");
									if (result.equals("ok")) {
										getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											getFragmentManager().beginTransaction()
												.replace(R.id.container, new WizardLockFragment())
												.addToBackStack(null)
												.commit();
										}
									});
										client.disconnect();
										return;
									}
								}

								handler.postDelayed(oscarCheckRunnable, 5000);
								
								client.disconnect();
							}
						});
					}
				});	
			}
		};
		
		@Override
		public void onResume() {
			super.onResume();
			
			// Every resume schedules a check 5 seconds later. Together with the clear in onPause,
			// this means checks run only while the step is shown.
			handler.postDelayed(oscarCheckRunnable, 5000);
		}
		
		@Override
		public void onPause() {
			// Removing everything, not just one runnable, also drops any check already waiting in
			// the queue.
			handler.removeCallbacksAndMessages(null);
			super.onPause();
		}
	}
	
	public static class WizardLockFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.fragment_wizard_lock, container, false);
			
			final Button nextButton = (Button)root.findViewById(R.id.next);
			final EditText password = (EditText)root.findViewById(R.id.unlock_password);
			final EditText passwordRetype = (EditText)root.findViewById(R.id.unlock_password_retype);
			
			// Stores only the first password field. The watchers installed below decide when the
			// button is enabled.
			nextButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					((WizardActivity)getActivity()).unlockPassword = ((EditText) getView().findViewById(R.id.unlock_password)).getText().toString();
					
					// Added to the back stack, so back on the final step returns here with the
					// spinner restored from the saved position.
					getFragmentManager().beginTransaction()
							.replace(R.id.container, new WizardFinalFragment())
							.addToBackStack(null)
							.commit();
				}
			});
			
			// Spinner entries come from the R.array.gestures resource, and the saved position
			// indexes into that same list.
			ArrayAdapter<CharSequence> adapter =  ArrayAdapter.createFromResource(getActivity(), R.array.gestures, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			Spinner spinner = (Spinner) root.findViewById(R.id.gesture_spinner);
			spinner.setAdapter(adapter);
			// Restores the choice from the activity, so the spinner keeps its position when the
			// step is shown again.
			spinner.setSelection(((WizardActivity)getActivity()).gestureSpinnerItem);
			
			// Writes every selection straight to the activity, so no separate save is needed
			// before moving on.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
					((WizardActivity)getActivity()).gestureSpinnerItem = position;
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}			
			});
									
			
			TextWatcher lockFieldsWatcher = new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					boolean ok = password.getText().toString().equals(passwordRetype.getText().toString());
					
					if (ok) {
						nextButton.setAlpha(1.0f);
					}
					else {
						nextButton.setAlpha(0.5f);
					}
					
					nextButton.setEnabled(ok);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
			};
			
			password.addTextChangedListener(new UnlockPasswordWatcher(this, root, passwordRetype, nextButton));
			passwordRetype.addTextChangedListener(new UnlockPasswordRetypeWatcher(this, root, password, nextButton));
			
			return root;
		}
	}
	
	public static class WizardLoginRegisterFragment extends Fragment {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.fragment_wizard_login_register, container, false);
			
			// Back pops to whichever step pushed this one.
			root.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().popBackStack();
				}
			});
			
			// Both choices add a back stack entry, so their own back buttons return here.
			root.findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().beginTransaction()
							.replace(R.id.container, new WizardLoginFragment())
							.addToBackStack(null)
							.commit();
				}
			});
			
			root.findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().beginTransaction()
							.replace(R.id.container, new WizardRegisterFragment())
							.addToBackStack(null)
							.commit();
				}
			});
			
			LoginButton facebookLoginButton = (LoginButton) root.findViewById(R.id.facebook_button);
			// Asks for the email permission that onSessionStateChange relies on. The resulting
			// session changes reach the activity through its UiLifecycleHelper callback.
			facebookLoginButton.setReadPermissions(Arrays.asList("basic_info", "email"));
			
			SignInButton googlePlusLoginButton = (SignInButton) root.findViewById(R.id.google_plus_button);
			// Only acts while the Google client is not connected. It shows the progress dialog
			// and, when a failure with a resolution is stored, starts that resolution. Without a
			// stored failure it waits for the next callback from the connect started in onStart.
			googlePlusLoginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WizardActivity activity = (WizardActivity) getActivity();
		         	if (!activity.googlePlusClient.isConnected()) {
		                 activity.googlePlusProgressDialog.show();
		                 // The shown progress dialog is what makes onConnectionFailed start a
		                 // resolution for any failure that arrives later.
		                 if (activity.googlePlusConnectionResult != null && activity.googlePlusConnectionResult.hasResolution()) {
		                     try {
		                         activity.googlePlusConnectionResult.startResolutionForResult(activity, REQUEST_CODE_RESOLVE_ERR);
		                     } catch (IntentSender.SendIntentException e) {
		                         // If the resolution cannot be sent, the stored failure is dropped
		                         // and a new connect is tried, and its outcome comes back through
		                         // the activity's callbacks.
		                         activity.googlePlusConnectionResult = null;
		                         activity.googlePlusClient.connect();
		                     }
		                 }
		              }
				}
			});
			
			return root;
		}	
	}
	

	public static class WizardLoginFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final WizardLoginFragment thisObj = this;
			final View root = inflater.inflate(R.layout.fragment_wizard_login, container, false);
			
			root.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().popBackStack();
				}
			});
			root.findViewById(R.id.prev).setOnClickListener(new LoginBackClickListener(this));
			
			root.findViewById(R.id.text_to_register).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getFragmentManager().popBackStack();
				}
			});
			root.findViewById(R.id.text_to_register).setOnClickListener(new RegisterLinkClickListener(this));
			
			final Button loginButton = (Button)root.findViewById(R.id.button_login);
			final ProgressBar loginWaiting = (ProgressBar)root.findViewById(R.id.login_waiting);
			final EditText email = (EditText)root.findViewById(R.id.login_email);
			final EditText password = (EditText)root.findViewById(R.id.login_password);
			
			// Enables login only when both email and password are non-empty, using the same alpha
			// and enabled pattern as the personalize step.
			TextWatcher loginFieldsWatcher = new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					boolean fieldsEmpty = email.getText().toString().isEmpty() || password.getText().toString().isEmpty();
					
					if (fieldsEmpty) {
						loginButton.setAlpha(0.5f);
					}
					else {
						loginButton.setAlpha(1.0f);
					}
					
					loginButton.setEnabled(!fieldsEmpty);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
			};
			
			// One watcher on both fields, so either edit re-checks both.
			email.addTextChangedListener(loginFieldsWatcher);
			password.addTextChangedListener(loginFieldsWatcher);
			
			// Swaps the button for a spinner and opens a socket. It emits auth:login:oscarsenior
			// with the email and password, then either moves on to the personalize step or
			// restores the button.
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loginButton.setVisibility(View.INVISIBLE);
					loginWaiting.setVisibility(View.VISIBLE);
					
					((WizardActivity)getActivity()).socketIORequest(new ConnectCallback() {
						@Override
						public void onConnectCompleted(final Exception ex, final SocketIOClient client) {
							if (ex != null) {
								ex.printStackTrace();
								revertLoginButton();
								return;
							}

							// The email is read once here and reused in the reply, so edits made
							// while waiting do not change the stored value.
							final String emailStr = email.getText().toString();
							
							JSONObject payload = new JSONObject();
							try {
								payload.put("email", emailStr);
								payload.put("password", password.getText().toString());
							} catch (JSONException e2) {
								e2.printStackTrace();
							}
							
							JSONArray payloadArray = new JSONArray();
							payloadArray.put(payload);
							
				            client.emit("auth:login:oscarsenior", payloadArray, new Acknowledge() {
								@Override
								public void acknowledge(JSONArray arguments) {
									JSONObject response = arguments.optJSONObject(0);
									// The reply counts as a successful login only when its first
									// argument is an object with an id. A missing object or a
									// missing id both count as failure.
									String id = response != null ? response.optString("id", null) : null;
									// Stores the account id for the personalize step's linked_to
									// and the email for the final step's register details.
									if (id != null) {
										((WizardActivity)getActivity()).registratorUserId = id;
										((WizardActivity)getActivity()).email = emailStr;

										client.disconnect();
										
										// Added to the back stack, so back from the personalize
										// step returns to this login form.
										getFragmentManager().beginTransaction()
												.replace(R.id.container, new WizardPersonalizeFragment())
												.addToBackStack(null)
												.commit();			
									}
									else {
										// Disconnects before restoring the button, so a retry
										// starts on a new connection.
										client.disconnect();
										
										revertLoginButton();
									}
								}
				            });
						}
					});
				}
				
				// Restores the login button and hides the spinner on the UI thread, since it is
				// called from socket callbacks.
				void revertLoginButton() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loginButton.setVisibility(View.VISIBLE);
							loginWaiting.setVisibility(View.INVISIBLE);
						}
					});
				}
			});
			
			root.findViewById(R.id.button_forgot).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String emailStr = email.getText().toString();
					
					// An empty email field shows a short toast telling the user to fill in the
					// email first.
					if (emailStr.isEmpty()) {
						Toast toast = Toast.makeText(thisObj.getActivity(), "Fill email first!", Toast.LENGTH_SHORT);
					    // The toast is placed at the top center, 20 pixels down.
					    toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 20);
					    toast.show();
					}
				}
			});
			
			return root;
		}
	}
}
