/*
 * Builds a settings screen where a list of four headings on one side swaps one of four page
 * fragments into a single frame. Each page reads its current values from SettingsManager when its
 * view is built and writes changes back through it. Hardware and layout changes are also sent as a
 * one-element JSON array, holding the stored userId and the new value, through
 * SocketConnectionService.safeEmit. The activity listens for the local broadcast
 * "adjustBrightness" from onCreate until onDestroy and sets its own window brightness from it.
 * Back and the Return item close the screen with a toast, while Exit asks for confirmation and
 * then broadcasts "exitOscar" before closing.
 */
package com.jaltabex.oscarsenior;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.jaltabex.oscarsenior.util.SettingsManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for showing device settings
 */
public class SettingsActivity extends FragmentActivity {

    /**
     * One instance of each page lives as long as the activity. A list tap swaps the same object
     * back into the frame, and each time it is shown its onCreateView rebuilds the controls from
     * the values saved at that moment.
     */
    private ConnectionSettingsFragment connectionFragment = new ConnectionSettingsFragment();
    private GestureSettingsFragment gestureFragment = new GestureSettingsFragment();
    private HardwareSettingsFragment hardwareSettingsFragment = new HardwareSettingsFragment();
    private LayoutSettingsFragment layoutSettingsFragment = new LayoutSettingsFragment();

    /**
     * Shows the four headings; its item positions drive the fragment switch below.
     */
    private ListView settingsListView;

    /**
     * Analytics mode is set before anything else, so the tracker started in onStart already knows
     * whether to run in dry-run mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConfigManager cm = new ConfigManager(this);
        // ConfigManager supplies the dry-run flag; when it is on, the tracker still runs but its
        // data is not sent.
        GoogleAnalytics.getInstance(this).setDryRun(cm.isGADryRun());

        // Layout
        setContentView(R.layout.activity_settings);

        // Tab layout
        Resources r = getResources();
        // The position of each heading in this array is the position the click listener switches
        // on. Reordering it means reordering the switch cases too, or a heading will open the
        // wrong page.
        String[] settingsTabs = {
                r.getString(R.string.settings_heading_connection),
                r.getString(R.string.settings_heading_unlocking),
                r.getString(R.string.settings_heading_hardware),
                r.getString(R.string.settings_heading_layout)
        };

        // Find the list view
        settingsListView = (ListView) findViewById(R.id.settings_list);
        // Create an adapter for the list view
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, settingsTabs);
        // Create content to show when list item is clicked
        settingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map 0 to connection, 1 to unlocking (the gesture page), 2 to hardware
                // and 3 to layout. Tapping the third heading, for example, arrives as position 2
                // and swaps in the hardware page. There is no default case, so any other position
                // leaves the frame unchanged, and no transaction goes on the back stack.
                switch (position) {
                    case 0:
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.settings_frame, connectionFragment).commit();
                        break;
                    case 1:
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.settings_frame, gestureFragment).commit();
                        break;
                    case 2:
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.settings_frame, hardwareSettingsFragment).commit();
                        break;
                    case 3:
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.settings_frame, layoutSettingsFragment).commit();
                }
            }
        });


        settingsListView.setAdapter(adapter);

        // Default view; a recreated activity gets its shown page back from the saved state
        if (savedInstanceState == null) {
            // The frame is empty on first start, so the connection page is added rather than
            // replaced. Every later switch uses replace, which keeps at most one page in the
            // frame.
            getSupportFragmentManager().beginTransaction().add(R.id.settings_frame, connectionFragment).commit();
        }

        // Registered for the whole life of the activity, so brightness requests are applied even
        // while another page is showing. The matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(adjustBrightnessReceiver,
                new IntentFilter("adjustBrightness"));

    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the analytics session matches the time the screen
        // is visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Without this call, the process-wide LocalBroadcastManager would keep a reference to the
        // receiver, and through it to this destroyed activity and its window.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adjustBrightnessReceiver);
        super.onDestroy();
    }

    /*
     * Options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the Return and Exit items, which onOptionsItemSelected handles by id.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The two known items are consumed by returning true. Any other id, such as the home
        // button, goes to the default handling.
        switch (item.getItemId()) {
            case R.id.action_return:
                returnToOscar();
                result = true;
                break;
            case R.id.action_exit:
                confirmExit();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back does not step through earlier pages, because none were put on the back stack. It
        // always leaves settings, the same way the Return item does.
        returnToOscar();
    }

    /**
     * Only the Yes button leads to exitToAndroid. No has a null listener, so it just dismisses the
     * dialog and leaves settings open.
     */
    private void confirmExit() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.settings_confirm_exit_title);
        alert.setMessage(R.string.settings_confirm_exit_text);
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                exitToAndroid();
            }
        });
        alert.setNegativeButton(android.R.string.no, null);
        alert.create().show();
    }

    private void exitToAndroid() {
        // Sends the local broadcast "exitOscar" for any receiver registered in this app, then
        // finishes this activity. Unlike returnToOscar, no toast is shown.
        Intent intent = new Intent("exitOscar");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    private void returnToOscar() {
        // Tells the user the lock is back in force, then finishes and returns to whatever activity
        // started settings.
        Toast.makeText(this, R.string.settings_lock_restored, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Connection settings fragment
     */
    public static class ConnectionSettingsFragment extends Fragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // SettingsManager is built in onCreate, which runs before onCreateView, so sm is ready
            // when the controls read from it. All four pages follow this pattern.
            sm = new SettingsManager(getActivity());
        }
        /**
         * Shared by view building, the touch listener and the dialog callbacks, which all read and
         * write the local-server flag through it.
         */
        SettingsManager sm;

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View root = inflater.inflate(R.layout.fragment_settings_connection, container, false);

            // Wifi settings button
            Button wifiSettingsButton = (Button) root.findViewById(R.id.wifi_settings);
            wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Hands off to the system Wi-Fi settings screen; this page keeps no link to
                    // what the user changes there.
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                }
            });

            // Wifi status
            TextView wifiStatus = (TextView) root.findViewById(R.id.wifi_status);
            // The status is read once when the view is built. It is refreshed only when the page
            // is shown again, not while it stays on screen.
            WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            if (wifi.isWifiEnabled()) {
                // Three cases: Wi-Fi off shows "disabled"; Wi-Fi on with a null or empty SSID
                // shows "not connected"; otherwise it shows "label: SSID".
                if (wifi.getConnectionInfo() != null && wifi.getConnectionInfo().getSSID() != null
                        && !wifi.getConnectionInfo().getSSID().isEmpty()) {
                    // Connected
                    wifiStatus.setText(getResources().getString(R.string.wizard_wifi_connected_to)
                            + ": " + wifi.getConnectionInfo().getSSID());
                } else {
                    // Not connected
                    wifiStatus.setText(R.string.wizard_wifi_not_connected);
                }
            } else {
                // Disabled
                wifiStatus.setText(R.string.wizard_wifi_disabled);
            }

            // Cellular settings button
            Button cellularSettingsButton = (Button) root.findViewById(R.id.cellular_settings);
            cellularSettingsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the system wireless and networks screen, where mobile data options
                    // live.
                    startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                }
            });

            // Hide cellular button if no mobile network available
            ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null network info for TYPE_MOBILE means the device has no mobile network type, so
            // the button is removed from the layout entirely rather than just hidden.
            if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null) {
                cellularSettingsButton.setVisibility(View.GONE);
            }

            // Show "local server" text if set
            final TextView localServerIndicator = (TextView) root.findViewById(R.id.local_indicator);
            // The marker mirrors the saved flag. The Apply handler repeats this same check after
            // saving, so the page stays in step without being rebuilt.
            if (sm.isLocalServer()) localServerIndicator.setVisibility(View.VISIBLE);
            else localServerIndicator.setVisibility(View.GONE);

            // Section heading with secret local server tip
            TextView connectionHeading = (TextView) root.findViewById(R.id.heading_connection);
            // Seven quick taps on the heading open the server dialog. Each tap must be a short
            // press, start soon after the previous release and not wander off the heading; any
            // miss resets the count.
            connectionHeading.setOnTouchListener(new View.OnTouchListener() {
                // rect is captured on each press in parent coordinates; moves are checked against
                // it.
                private Rect rect; // Variable rect to hold the bounds
                // clicks counts qualifying taps in a row; downTime and upTime are wall-clock
                // milliseconds of the latest press and release.
                private int clicks;
                private long downTime;
                private long upTime;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Press, release and move events are consumed; anything else is reported as
                    // not handled.
                    boolean handled = true;
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        // getLeft, getTop, getRight and getBottom give the heading's bounds within
                        // its parent, so later points must be shifted into the same coordinates.
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        downTime = System.currentTimeMillis();
                        // Reset counter if interval between clicks is too large
                        if (clicks>0 && downTime - upTime > 300) {
                            clicks = 0;
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        upTime = System.currentTimeMillis();
                        // A tap counts only if held under 150 ms. A press at 2000 ms released at
                        // 2100 ms adds one, while a release at 2200 ms sets the count back to
                        // zero.
                        if (upTime - downTime < 150) {
                            clicks ++;
                        } else {
                            clicks = 0;
                        }
                        // Fires only on exactly the seventh tap. Quick taps after that push the
                        // count to 8, 9 and so on without reopening, until a gap, a slow press or
                        // a move resets it.
                        if (clicks==7) {

                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Server selection");
                            // The dialog's custom layout holds the checkbox and password field.
                            // Inflating it with a null parent means they can only be reached
                            // through the dialog.
                            builder.setView(inflater.inflate(R.layout.dialog_local_server, null));
                            builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The views are looked up through the dialog passed to the
                                    // callback, because the fragment keeps no references to them.
                                    CheckBox checkBox = ((CheckBox) ((AlertDialog)dialog).findViewById(R.id.checkbox_local_server));
                                    final TextView passwordView = ((TextView) ((AlertDialog)dialog).findViewById(R.id.password));
                                    // The flag is saved only when the typed text exactly matches
                                    // this fixed string. Otherwise a toast reports the failure and
                                    // nothing is written.
                                    if (passwordView.getText().toString().equals("<LOCAL_SERVER_PASSWORD>")) {
                                        // The new value is saved first, so the indicator check
                                        // just after it reads back the value actually stored.
                                        // forceDisconnect is called only after both steps.
                                        sm.setLocalServer(checkBox.isChecked());
                                        Toast.makeText(getActivity(), "Server settings saved successfully", Toast.LENGTH_LONG).show();
                                        // Show indicator text
                                        if (sm.isLocalServer()) localServerIndicator.setVisibility(View.VISIBLE);
                                        else localServerIndicator.setVisibility(View.GONE);
                                        // Disconnect service
                                        SocketConnectionService.forceDisconnect();
                                    } else {
                                        Toast.makeText(getActivity(), "Wrong password, no changes were made", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            // Cancel has no action of its own; the dialog simply closes.
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            AlertDialog dialog = builder.create();
                            // Touching outside no longer dismisses the dialog, so a stray touch
                            // cannot throw away the typed password.
                            dialog.setCanceledOnTouchOutside(false);
                            // The checkbox only exists once the dialog has built its views, so it
                            // is set in onShow, each time from the currently saved flag.
                            dialog.setOnShowListener(new AlertDialog.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    CheckBox checkBox = ((CheckBox) ((AlertDialog)dialog).findViewById(R.id.checkbox_local_server));
                                    checkBox.setChecked(sm.isLocalServer());
                                }
                            });
                            dialog.show();
                        }
                    }
                    else if(event.getAction() == MotionEvent.ACTION_MOVE
                            && !rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        clicks = 0;
                    }
                    else {
                        // Other actions, such as a cancelled gesture, fall through here without
                        // changing the count.
                        handled = false;
                    }
                    return handled;
                }
            });

            return root;
        }
    }

    /**
     * Gesture settings fragment
     */
    public static class GestureSettingsFragment extends Fragment {
        /**
         * Builds the unlocking page: a gesture spinner, a lock-mode spinner and a three-field
         * password change form.
         */
        SettingsManager sm;

        /**
         * These fields are kept so that onPause and clearPasswordViews can reach them after
         * onCreateView returns.
         */
        EditText passwordViewCurrent;
        EditText passwordViewNew;
        EditText passwordViewRetype;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            sm = new SettingsManager(getActivity());
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View root = inflater.inflate(R.layout.fragment_settings_gesture, container, false);

            // Current gesture
            int gestureSpinnerItem = sm.getUnlockGesture();

            // Options for spinner
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.gestures, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner gestureSpinner = (Spinner) root.findViewById(R.id.gesture_spinner);
            gestureSpinner.setAdapter(adapter);
            // The stored value is selected before the listener is attached. If the spinner reports
            // that initial selection on first layout, the listener just writes back the same
            // index.
            gestureSpinner.setSelection(gestureSpinnerItem);
            gestureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Save
                    sm.setUnlockGesture(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Show
            int lockModesSpinnerItem = sm.getLockMode();

            // Options for spinner
            ArrayAdapter<CharSequence> adapterLockModes = ArrayAdapter.createFromResource(getActivity(),
                    R.array.lock_modes, android.R.layout.simple_spinner_item);
            adapterLockModes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner lockModesSpinner = (Spinner) root.findViewById(R.id.lock_modes_spinner);
            lockModesSpinner.setAdapter(adapterLockModes);
            lockModesSpinner.setSelection(lockModesSpinnerItem);
            lockModesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Logs the chosen position and the value read back after saving, so the two
                    // can be compared in the log.
                    Log.d("SettingsAct", "position: " + position);
                    // Save
                    sm.setLockMode(position);
                    Log.d("SettingsAct", "getLockMode: " + sm.getLockMode());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Password views
            passwordViewCurrent = (EditText) root.findViewById(R.id.unlock_password_current);
            passwordViewNew = (EditText) root.findViewById(R.id.unlock_password_new);
            passwordViewRetype = (EditText) root.findViewById(R.id.unlock_password_retype);

            // "Change password" button
            Button changePasswordButton = (Button) root.findViewById(R.id.password_change_button);
            changePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All three checks run every time, and each failure marks its field. The later
                    // requestFocus call wins, so focus ends on the last failing field in the order
                    // retype, new, current. For example, a correct current password with new "abc"
                    // and retype "abd" flags retype and then new, leaving focus on the new field.
                    final String savedPassword = sm.getUnlockPassword();
                    final String passwordTextCurrent = passwordViewCurrent.getText().toString();
                    final String passwordTextNew = passwordViewNew.getText().toString();
                    final String passwordTextRetype = passwordViewRetype.getText().toString();
                    boolean error = false;

                    // Password mismatch
                    if (!passwordTextRetype.equals(passwordTextNew)) {
                        passwordViewRetype.setError(getResources().getString(R.string.wizard_password_match));
                        passwordViewRetype.requestFocus();
                        error = true;
                    }
                    // Password too short
                    if (passwordTextNew.length() < 5) {
                        passwordViewNew.setError(getResources().getString(R.string.wizard_password_min5));
                        passwordViewNew.requestFocus();
                        error = true;
                    }
                    // Wrong current password
                    if (!passwordTextCurrent.equals(savedPassword == null ? "" : savedPassword)) {
                        passwordViewCurrent.setError(getResources().getString(R.string.settings_password_wrong));
                        passwordViewCurrent.requestFocus();
                        error = true;
                    }

                    // Only when all three checks pass is the new password saved; the fields are
                    // then wiped so the entered text does not stay on screen.
                    if (!error) {
                        sm.setUnlockPassword(passwordTextNew);
                        clearPasswordViews();
                        Toast.makeText(getActivity(), R.string.settings_password_changed, Toast.LENGTH_LONG).show();
                    }
                }
            });

            return root;
        }

        @Override
        public void onPause() {
            // Clear password fields
            clearPasswordViews();
            super.onPause();
        }

        /**
         * Each field is null until onCreateView runs, hence the checks. For every existing field,
         * the text, the error mark and the focus are cleared.
         */
        final void clearPasswordViews() {
            if (passwordViewCurrent != null) {
                passwordViewCurrent.setText("");
                passwordViewCurrent.setError(null);
                passwordViewCurrent.clearFocus();
            }
            if (passwordViewNew != null) {
                passwordViewNew.setText("");
                passwordViewNew.setError(null);
                passwordViewNew.clearFocus();
            }
            if (passwordViewRetype != null) {
                passwordViewRetype.setText("");
                passwordViewRetype.setError(null);
                passwordViewRetype.clearFocus();
            }
        }
    }

    /**
     * Hardware settings fragment
     */
    public static class HardwareSettingsFragment extends Fragment {
        /**
         * Builds the hardware page: three volume and brightness bars, a screen-timeout bar and a
         * language spinner. Each user change is saved locally and also sent to the server.
         */
        SettingsManager sm;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            sm = new SettingsManager(getActivity());
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View root = inflater.inflate(R.layout.fragment_settings_hardware, container, false);

            final TextView voiceLabel = (TextView) root.findViewById(R.id.label_volume_voice);
            final TextView notificationsLabel = (TextView) root.findViewById(R.id.label_volume_notifications);
            final TextView brightnessLabel = (TextView) root.findViewById(R.id.label_brightness);
            final TextView screenTimeoutLabel = (TextView) root.findViewById(R.id.label_screen_timeout);

            // Each label shows "title: value" from the saved settings. The timeout label picks the
            // plural form of "minutes" for its count.
            voiceLabel.setText(getResources().getString(R.string.settings_volume_voice)
                    + ": " + sm.getVolumeVoice());
            notificationsLabel.setText(getResources().getString(R.string.settings_volume_notifications)
                    + ": " + sm.getVolumeNotifications());
            brightnessLabel.setText(getResources().getString(R.string.settings_brightness)
                    + ": " + sm.getBrightness());
            screenTimeoutLabel.setText(getResources().getString(R.string.settings_screen_timeout)
                    + ": " + sm.getScreenTimeout() + " "
                    + getResources().getQuantityString(R.plurals.minutes, sm.getScreenTimeout()));

            SeekBar voiceSeekBar = (SeekBar) root.findViewById(R.id.seekbar_voice);
            // The initial progress is set before the listener is attached, so loading the saved
            // value fires no callback and sends nothing.
            voiceSeekBar.setProgress(sm.getVolumeVoice());
            voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The label follows every change, including ones made by code, but only user
                    // drags are saved and emitted.
                    voiceLabel.setText(getResources().getString(R.string.settings_volume_voice)
                            + ": " + progress);
                    // Only changes made by the user are saved and sent.
                    if (fromUser) {
                        // Save
                        sm.setVolumeVoice(progress);
                        // Set server value
                        try {
                            // Read settings
                            final String myId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("userId", null);
                            // JSONObect to set on server
                            final JSONObject obj = new JSONObject();
                            // The message is a one-element array holding {"id": userId, "voice":
                            // progress}. If no userId is stored, myId is null and JSONObject.put
                            // removes the "id" key instead of writing null.
                            obj.put("id", myId);
                            obj.put("voice", progress);
                            final JSONArray msgArray = new JSONArray();
                            msgArray.put(obj);
                            // Sent on every progress step, so a single drag can emit many messages
                            // in a row.
                            SocketConnectionService.safeEmit("set:voice", msgArray);
                        } catch (JSONException e) {
                            // JSONException can only come from the put calls. By that point the
                            // local value has already been saved, so a failure here only skips the
                            // server message.
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Set listener for notifications SeekBar
            SeekBar notificationsSeekBar = (SeekBar) root.findViewById(R.id.seekbar_notifications);
            notificationsSeekBar.setProgress(sm.getVolumeNotifications());
            notificationsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    notificationsLabel.setText(getResources().getString(R.string.settings_volume_notifications)
                            + ": " + progress);
                    if (fromUser) {
                        // Save
                        sm.setVolumeNotifications(progress);
                        // Set server value
                        try {
                            // Read settings
                            final String myId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("userId", null);
                            // JSONObect to set on server
                            final JSONObject obj = new JSONObject();
                            obj.put("id", myId);
                            // On the server side, the notification volume goes out under the key
                            // "volume" with the event "set:volume", not under the local name.
                            obj.put("volume", progress);
                            final JSONArray msgArray = new JSONArray();
                            msgArray.put(obj);
                            // Unlike the voice bar, this bar stores the value with
                            // setVolumeNotifications before sending it.
                            SocketConnectionService.safeEmit("set:volume", msgArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Set listener for brigthness SeekBar
            SeekBar brightnessSeekBar = (SeekBar) root.findViewById(R.id.seekbar_brightness);
            brightnessSeekBar.setProgress(sm.getBrightness());
            brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    brightnessLabel.setText(getResources().getString(R.string.settings_brightness)
                            + ": " + progress);
                    if (fromUser) {
                        // Save
                        sm.setBrightness(progress);
                        // Set server value
                        try {
                            // Read settings
                            final String myId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("userId", null);
                            // JSONObect to set on server
                            final JSONObject obj = new JSONObject();
                            obj.put("id", myId);
                            // Brightness is sent with the same 0-based progress the bar shows; no
                            // scaling is applied here.
                            obj.put("brightness", progress);
                            final JSONArray msgArray = new JSONArray();
                            msgArray.put(obj);
                            // This only saves and reports the value; any actual change to the
                            // window comes from the adjustBrightness receiver.
                            SocketConnectionService.safeEmit("set:brightness", msgArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Set listener for screenTimeout SeekBar
            SeekBar screenSeekBar = (SeekBar) root.findViewById(R.id.seekbar_screen_timeout);
            // The bar starts at 0 while the timeout counts from 1 minute, so progress is the
            // minutes minus one. A stored 5 minutes shows as progress 4, and progress 0 means 1
            // minute.
            screenSeekBar.setProgress(sm.getScreenTimeout() - 1); // Progress value can be zero
            screenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The shift back to minutes is applied for display too: progress 2 displays as
                    // 3 with the plural form for 3.
                    screenTimeoutLabel.setText(getResources().getString(R.string.settings_screen_timeout)
                            + ": " + (progress + 1) + " "
                            + getResources().getQuantityString(R.plurals.minutes, progress + 1));
                    if (fromUser) {
                        // Save
                        sm.setScreenTimeout(progress + 1);
                        // Set server value
                        try {
                            // Read settings
                            final String myId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("userId", null);
                            // JSONObect to set on server
                            final JSONObject obj = new JSONObject();
                            obj.put("id", myId);
                            // The server also receives minutes, not the 0-based bar position.
                            obj.put("screenTimeout", progress + 1);
                            final JSONArray msgArray = new JSONArray();
                            msgArray.put(obj);
                            SocketConnectionService.safeEmit("set:screentimeout", msgArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Options for spinner
            final String[] locales = {"cs", "sk", "en", "de", "ru"};
            final String[] localeNames = {"Česky", "Slovensky", "English", "Deutsch", "Russian"};
            final Spinner languageSpinner = (Spinner) root.findViewById(R.id.spinner_language);
            final ArrayList<String> spinnerArray = new ArrayList<String>(Arrays.asList(localeNames));
            final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, spinnerArray);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            languageSpinner.setAdapter(spinnerAdapter);
            //Select current language
            final String currentLocale = sm.getLocale();
            // Only the first two characters of the stored locale are matched. For example, a
            // stored value beginning "de" selects index 3. A code not in the list gives -1 and
            // falls back to the first entry. The stored locale must be at least two characters
            // long for substring(0, 2).
            int localeIndex = new ArrayList<String>(Arrays.asList(locales)).indexOf(currentLocale.substring(0, 2));
            if (localeIndex == -1) localeIndex = 0;
            languageSpinner.setSelection(localeIndex);

            // Here the saved value is the full locale built by getFullLocale from the two-letter
            // code, while the server is sent only the two-letter code.
            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Save setting
                    sm.setLocale(SocketConnectionService.getFullLocale(locales[position]));
                    // Set server value
                    try {
                        // Read settings
                        final String myId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("userId", null);
                        // JSONObect to set on server
                        final JSONObject obj = new JSONObject();
                        obj.put("id", myId);
                        obj.put("locale", locales[position]);
                        final JSONArray msgArray = new JSONArray();
                        msgArray.put(obj);
                        SocketConnectionService.safeEmit("set:locale", msgArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // The language spinner is the last control set up; all listeners are in place before
            // the view is returned.
            return root;
        }
    }

    /**
     * Layout settings fragment
     */
    public static class LayoutSettingsFragment extends Fragment {
        /**
         * Builds the layout page, where the icon count (4 or 9) and template (0 to 3) are picked
         * by tapping preview images.
         */
        private SettingsManager sm;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            sm = new SettingsManager(getActivity());
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View root = inflater.inflate(R.layout.fragment_settings_layout, container, false);

            // The image's alpha doubles as the selection state: 1.0 means chosen and 0.5 means
            // not. Only the saved choice is raised to 1.0 here; the others keep the alpha from the
            // layout.
            final ImageView icons4 = (ImageView) root.findViewById(R.id.icons_4);
            final ImageView icons9 = (ImageView) root.findViewById(R.id.icons_9);
            // A saved value other than 4 or 9 matches no case, so no image is raised.
            switch (sm.getIcons()) {
                case 4:
                    icons4.setAlpha(1.0f);
                    break;
                case 9:
                    icons9.setAlpha(1.0f);
                    break;
            }
            icons4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the image that is already chosen does nothing. Any other alpha
                    // counts as unselected, which depends on the layout giving the images an alpha
                    // other than 1.0.
                    if (icons4.getAlpha() != 1.0f) { //selection

                        icons4.setAlpha(1.0f);
                        icons9.setAlpha(0.5f);

                        // The alphas are swapped before applyIconsChange runs, so the screen shows
                        // the new choice even if sending the change fails.
                        applyIconsChange(4);
                    }
                }
            });
            icons9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (icons9.getAlpha() != 1.0f) { //selection

                        icons4.setAlpha(0.5f);
                        icons9.setAlpha(1.0f);

                        applyIconsChange(9);
                    }
                }
            });

            final ImageView template0 = (ImageView) root.findViewById(R.id.template_0);
            final ImageView template1 = (ImageView) root.findViewById(R.id.template_1);
            final ImageView template2 = (ImageView) root.findViewById(R.id.template_2);
            final ImageView template3 = (ImageView) root.findViewById(R.id.template_3);

            // Like the icon images, only the saved template is raised to 1.0; values outside 0 to
            // 3 raise none.
            switch (sm.getTemplate()) {
                case 0:
                    template0.setAlpha(1.0f);
                    break;
                case 1:
                    template1.setAlpha(1.0f);
                    break;
                case 2:
                    template2.setAlpha(1.0f);
                    break;
                case 3:
                    template3.setAlpha(1.0f);
                    break;
            }
            template0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, tapping template 2 while template 0 is chosen lowers images 0,
                    // 1 and 3 to 0.5, raises 2 to 1.0 and calls applyTemplateChange(2).
                    if (template0.getAlpha() != 1.0f) { //selection

                        template0.setAlpha(1.0f);
                        template1.setAlpha(0.5f);
                        template2.setAlpha(0.5f);
                        template3.setAlpha(0.5f);

                        applyTemplateChange(0);
                    }
                }
            });
            template1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (template1.getAlpha() != 1.0f) { //selection

                        template0.setAlpha(0.5f);
                        template1.setAlpha(1.0f);
                        template2.setAlpha(0.5f);
                        template3.setAlpha(0.5f);

                        applyTemplateChange(1);
                    }
                }
            });
            template2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (template2.getAlpha() != 1.0f) { //selection

                        template0.setAlpha(0.5f);
                        template1.setAlpha(0.5f);
                        template2.setAlpha(1.0f);
                        template3.setAlpha(0.5f);

                        applyTemplateChange(2);
                    }
                }
            });
            template3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (template3.getAlpha() != 1.0f) { //selection

                        template0.setAlpha(0.5f);
                        template1.setAlpha(0.5f);
                        template2.setAlpha(0.5f);
                        template3.setAlpha(1.0f);

                        applyTemplateChange(3);
                    }
                }
            });

            return root;
        }

        /**
         * Saves the icon count locally first, then emits {"id": userId, "icons": count} as
         * "set:icons". A JSON failure skips only the server message.
         */
        final void applyIconsChange(int icons) {
            // Save
            sm.setIcons(icons);

            // Set server value
            try {
                // Read settings
                final String myId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("userId", null);
                // JSONObect to set on server
                final JSONObject obj = new JSONObject();
                obj.put("id", myId);
                obj.put("icons", icons);
                final JSONArray msgArray = new JSONArray();
                msgArray.put(obj);
                SocketConnectionService.safeEmit("set:icons", msgArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Saves the template number locally, then emits it under the key "temp" with the event
         * "set:template", using the same one-element array form as the other settings.
         */
        final void applyTemplateChange(int template) {
            // Save
            sm.setTemplate(template);

            // Set server value
            try {
                // Read settings
                final String myId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("userId", null);
                // JSONObect to set on server
                final JSONObject obj = new JSONObject();
                obj.put("id", myId);
                obj.put("temp", template);
                final JSONArray msgArray = new JSONArray();
                msgArray.put(obj);
                SocketConnectionService.safeEmit("set:template", msgArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Maps the "value" extra to this window's brightness. A missing extra becomes -1 and hands
     * control back to the system brightness. Value 0 becomes 0.05 so the screen never goes fully
     * dark. Other values are divided by ten, so 7 gives 0.7 and 10 gives full brightness.
     */
    private BroadcastReceiver adjustBrightnessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set brightness
            int value = intent.getIntExtra("value", -1);
            float valueToSet;
            if (value < 0) {
                valueToSet = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            } else if (value == 0) {
                valueToSet = 0.05f;
            } else {
                valueToSet = value / 10.0f;
            }
            // The window attributes are read, changed and written back, because the new brightness
            // only takes effect on setAttributes. It affects this activity's window only.
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = valueToSet;
            getWindow().setAttributes(layout);
        }
    };

}
