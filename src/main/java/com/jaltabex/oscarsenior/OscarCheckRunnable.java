/*
 * Polls the backend over Socket.IO, through the activity's socketIORequest, to learn whether this
 * tablet, identified by its Android ID, has been registered. Each run connects, emits
 * "tablet:check" and schedules itself again on the fragment's handler after 5000 ms. A
 * "tablet:check:ok" reply stores the returned value through SettingsManager.setRegistered and then
 * moves the wizard to the lock step on the UI thread.
 */
package com.jaltabex.oscarsenior;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.provider.Settings;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.jaltabex.oscarsenior.util.SettingsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OscarCheckRunnable implements Runnable {
    final WizardActivity.WizardAdminCheckFragment fragment;

    OscarCheckRunnable(final WizardActivity.WizardAdminCheckFragment wizardAdminCheckFragment) {
        fragment = wizardAdminCheckFragment;
    }

    public void run() {
        ((WizardActivity) fragment.getActivity()).socketIORequest(new ConnectCallback() {
            public void onConnectCompleted(Exception ex, final SocketIOClient client) {
                if (ex != null) {
                    ex.printStackTrace();
                    // A failed connect is retried after the same 5 s, so polling continues through
                    // network errors.
                    fragment.handler.postDelayed(fragment.oscarCheckRunnable, 5000);
                    return;
                }
                final String uuid = Settings.Secure.getString(fragment.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                final JSONObject obj = new JSONObject();
                try {
                    obj.put("uuid", uuid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON failure returns here without rescheduling, which ends the polling.
                    return;
                }
                // The payload is an array holding one object with a single uuid field.
                final JSONArray msg = new JSONArray();
                msg.put(obj);
                client.emit("tablet:check", msg);
                client.addListener("tablet:check:ok", new EventCallback() {
                    public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // The first element of the reply is stored as the registration
                                // value; optString gives an empty string when it is missing.
                                new SettingsManager(fragment.getActivity()).setRegistered(argument.optString(0));
                        final FragmentManager fm = fragment.getFragmentManager();
                        final FragmentTransaction ft = fm.beginTransaction();
                        final Fragment fr = new WizardActivity.WizardLockFragment();
                        ft.replace(R.id.container, fr);
                        ft.commit();
                            }
                        });
                        // disconnect runs on the socket callback right after the UI work is
                        // posted, not after the fragment swap has happened.
                        client.disconnect();
                    }
                });

                client.addListener("tablet:check:unknown", new EventCallback() {
                    public void onEvent(JSONArray argument, Acknowledge acknowledge) {
                        client.disconnect();
                    }
                });

                // The next check is queued whichever reply arrives, including none.
                fragment.handler.postDelayed(fragment.oscarCheckRunnable, 5000);
            }
        });
    }
}
