package com.jaltabex.oscarsenior.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import com.jaltabex.oscarsenior.SocketConnectionService;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the app's settings in the default SharedPreferences and pushes them to the system or to
 * in-app listeners. Int settings read as -1 (screen timeout as 0) count as never saved.
 */
public class SettingsManager {

    // Available intent actions for broadcasting setting changes within the app:
    public static final String INTENT_ADJUST_BRIGHTNESS = "adjustBrightness";
    /**
     * Template and icon broadcasts carry the new int under the extra "value". The locale broadcast
     * carries no extras, so listeners re-read the locale themselves.
     */
    public static final String INTENT_ADJUST_TEMPLATE = "adjustTemplate";
    public static final String INTENT_ADJUST_ICONS = "adjustIcons";
    public static final String INTENT_ADJUST_LOCALE = "adjustLocale";

    // Keys for SharedPreferences:
    // Settings:
    private static final String KEY_VOLUME_VOICE = "settings_volumeVoice";
    private static final String KEY_VOLUME_NOTIFICATIONS = "settings_volumeNotifications";
    private static final String KEY_BRIGHTNESS = "settings_brightness";
    private static final String KEY_SCREEN_TIMEOUT = "settings_screenTimeout";
    private static final String KEY_TEMPLATE = "settings_template";
    private static final String KEY_ICONS = "settings_icons";
    private static final String KEY_ICONS_ANIMATED = "settings_iconsAnimated";
    private static final String KEY_LOCALE = "settings_locale";
    private static final String KEY_CONTACTS_ORDER_BY = "settings_contactsOrderBy";
    private static final String KEY_APPS = "settings_apps";
    // Other:
    private static final String KEY_FIRST_RUN = "firstRun";
    // Registration:
    private static final String KEY_PRIMARY = "primary";
    private static final String KEY_FIRST = "first";
    private static final String KEY_SECOND = "second";
    // Lock Screen:
    private static final String KEY_UNLOCK_GESTURE = "unlockGesture";
    private static final String KEY_UNLOCK_PASSWORD = "unlockPassword";
    private static final String KEY_EXIT_PASSWORD = "exitPassword";
    private static final String KEY_LOCK_MODE = "lockMode";
    // Local server:
    private static final String KEY_LOCAL_SERVER = "localServer";
    private static final String KEY_LOCAL_SERVER_URL = "localServerUrl";

    /**
     * Every read and write goes through this default preferences file, so other classes using the
     * same file see these keys.
     */
    private SharedPreferences prefs;
    private Context ctx;

    public SettingsManager(Context ctx) {
        this.ctx = ctx;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Store defaults for any settings that are missing, then apply the current settings.
     */
    public void onStartup() {
        // All missing defaults go into one editor and one commit, so applySettings below reads
        // them already stored.
        SharedPreferences.Editor editor = prefs.edit();
        int volumeVoice = prefs.getInt(KEY_VOLUME_VOICE, -1);
        if (volumeVoice == -1) {
            editor.putInt(KEY_VOLUME_VOICE, 3);
        }
        int volumeNotifications = prefs.getInt(KEY_VOLUME_NOTIFICATIONS, -1);
        if (volumeNotifications == -1) {
            editor.putInt(KEY_VOLUME_NOTIFICATIONS, 3);
        }
        int brightness = prefs.getInt(KEY_BRIGHTNESS, -1);
        if (brightness == -1) {
            editor.putInt(KEY_BRIGHTNESS, 7);
        }
        // Here 0 is treated as missing, so a stored timeout of 0 is replaced by 3 on every
        // startup.
        int screenTimeout = prefs.getInt(KEY_SCREEN_TIMEOUT, 0);
        if (screenTimeout == 0) {
            // Time is in minutes.
            editor.putInt(KEY_SCREEN_TIMEOUT, 3);
        }
        int template = prefs.getInt(KEY_TEMPLATE, -1);
        if (template == -1) {
            editor.putInt(KEY_TEMPLATE, 0);
        }
        int icons = prefs.getInt(KEY_ICONS, -1);
        if (icons == -1) {
            editor.putInt(KEY_ICONS, 4);
        }
        String locale = prefs.getString(KEY_LOCALE, null);
        if (locale == null) {
            editor.putString(KEY_LOCALE, "en_US");
        }
        String contactsOrderBy = prefs.getString(KEY_CONTACTS_ORDER_BY, null);
        if (contactsOrderBy == null) {
            editor.putString(KEY_CONTACTS_ORDER_BY, "second");
        }
        // Template, icons and locale are stored but not applied here. applySettings covers only
        // volume, brightness and timeout, and the locale is applied through loadLocale.
        editor.commit();
        applySettings();
    }

    /**
     * Apply existing settings.  As opposed to onStartup, settings will have been saved already.
     * We just need to apply them.
     */
    public void applySettings() {
        // These fallbacks match the defaults written in onStartup, so the result is the same even
        // if onStartup never ran.
        adjustVolumeVoice(prefs.getInt(KEY_VOLUME_VOICE, 3), false);
        adjustVolumeNotifications(prefs.getInt(KEY_VOLUME_NOTIFICATIONS, 3), false);
        adjustBrightness(prefs.getInt(KEY_BRIGHTNESS, 7));
        adjustScreenTimeout(prefs.getInt(KEY_SCREEN_TIMEOUT, 3));
    }

    /**
     * Save the volume voice settings and then apply them.
     *
     * @param value a value from 0 to 4.
     */
    public void setVolumeVoice(int value) {
        // Save the settings.
        int prevValue = prefs.getInt(KEY_VOLUME_VOICE, -1);
        // The -1 fallback never equals a value from 0 to 4, so the first call always saves and
        // applies.
        if (value != prevValue) {
            prefs.edit().putInt(KEY_VOLUME_VOICE, value).commit();
            adjustVolumeVoice(value, true);
        }
    }

    /**
     * Save the volume notifications settings and then apply them.
     *
     * @param value a value from 0 to 4.
     */
    public void setVolumeNotifications(int value) {
        // Save the settings.
        int prevValue = prefs.getInt(KEY_VOLUME_NOTIFICATIONS, -1);
        if (value != prevValue) {
            prefs.edit().putInt(KEY_VOLUME_NOTIFICATIONS, value).commit();
            adjustVolumeNotifications(value, true);
        }
    }

    /**
     * Save the brightness settings and then apply them.
     *
     * @param value a value from 0 to 7.
     */
    public void setBrightness(int value) {
        // Save the settings.
        int prevValue = prefs.getInt(KEY_BRIGHTNESS, -1);
        if (value != prevValue) {
            prefs.edit().putInt(KEY_BRIGHTNESS, value).commit();
            adjustBrightness(value);
        }
    }

    /**
     * Save the screen timeout setting and then apply it.
     *
     * @param value the number of minutes until timeout.
     */
    public void setScreenTimeout(int value) {
        // Save the settings.
        int prevValue = prefs.getInt(KEY_SCREEN_TIMEOUT, 0);
        // The fallback is 0 here, so setting 0 when the key is missing neither saves nor applies
        // anything.
        if (value != prevValue) {
            prefs.edit().putInt(KEY_SCREEN_TIMEOUT, value).commit();
            adjustScreenTimeout(value);
        }
    }

    /**
     * Save the template setting and then apply it.
     */
    public void setTemplate(int value) {
        // Save the settings.
        int prevValue = prefs.getInt(KEY_TEMPLATE, -1);
        if (value != prevValue) {
            prefs.edit().putInt(KEY_TEMPLATE, value).commit();
            adjustTemplate(value);
        }
    }

    /**
     * Save the icons setting and then apply it.
     */
    public void setIcons(int value) {
        // Save the settings.
        int prevValue = prefs.getInt(KEY_ICONS, -1);
        if (value != prevValue) {
            prefs.edit().putInt(KEY_ICONS, value).commit();
            adjustIcons(value);
        }
    }

    /**
     * Save the icons animation setting and then apply it.
     */
    public void setIconsAnimation(boolean value) {
        // Save the settings.
        boolean prevValue = prefs.getBoolean(KEY_ICONS_ANIMATED, false);
        // The icon set value is broadcast again so listeners re-read the animation flag.
        if (value != prevValue) {
            prefs.edit().putBoolean(KEY_ICONS_ANIMATED, value).commit();
            adjustIcons(getIcons());
        }
    }

    /**
     * Save the locale setting and then apply it.
     */
    public void setLocale(String value) {
        // Save the settings.
        String prevValue = prefs.getString(KEY_LOCALE, null);
        // value must not be null, since equals is called on it. A missing key compares unequal, so
        // the first call always saves and broadcasts.
        if (!value.equals(prevValue)) {
            prefs.edit().putString(KEY_LOCALE, value).commit();
            adjustLocale(value, true);
        }
    }

    /**
     * Save the "Contacts Order By" setting.
     */
    public void setContactsOrderBy(String value) {
        // Save the settings.
        String prevValue = prefs.getString(KEY_CONTACTS_ORDER_BY, null);
        if (!value.equals(prevValue)) {
            prefs.edit().putString(KEY_CONTACTS_ORDER_BY, value).commit();
        }
    }

    /**
     * Save the "Home" (apps) setting.
     */
    public void setApps(String value) {
        // Save the settings.
        String prevValue = prefs.getString(KEY_APPS, null);
        if (!value.equals(prevValue)) {
            prefs.edit().putString(KEY_APPS, value).commit();
        }
    }

    public void setFirstRun(boolean value) {
        prefs.edit().putBoolean(KEY_FIRST_RUN, value).commit();
    }

    public void setUnregistered() {
        // Putting a null String removes the key, which is what makes isRegistered return false.
        prefs.edit().putString("userId", null).commit();
    }

    public void setRegistered(String userId) {
        prefs.edit().putString("userId", userId).commit();
    }

    /**
     * Three separate commits, so a failure partway can leave only some of the names stored.
     */
    public void setRegisterDetails(String primary, String first, String second) {
        prefs.edit().putString(KEY_PRIMARY, primary).commit();
        prefs.edit().putString(KEY_FIRST, first).commit();
        prefs.edit().putString(KEY_SECOND, second).commit();
    }

    public void setUnlockGesture(int password) {
        prefs.edit().putInt(KEY_UNLOCK_GESTURE, password).commit();
    }

    public void setUnlockPassword(String password) {
        prefs.edit().putString(KEY_UNLOCK_PASSWORD, password).commit();
    }

    public void setExitPassword(int password) {
        prefs.edit().putInt(KEY_EXIT_PASSWORD, password).commit();
    }

    public void setLockMode(int lockMode) {
        prefs.edit().putInt(KEY_LOCK_MODE, lockMode).commit();
    }

    public void setLocalServer(boolean localServer) {
        prefs.edit().putBoolean(KEY_LOCAL_SERVER, localServer).commit();
    }

    /**
     * Store the local server's URL; null switches back to the default server.
     */
    public void setLocalServerUrl(String url) {
        prefs.edit().putString(KEY_LOCAL_SERVER_URL, url).putBoolean(KEY_LOCAL_SERVER, url != null).commit();
    }

    /**
     * Decrement the voice volume setting but don't go below zero.
     */
    public void volumeVoiceDown() {
        // With the key missing, -1 is not above 0, so nothing changes.
        int prevValue = prefs.getInt(KEY_VOLUME_VOICE, -1);
        if (prevValue > 0) {
            prevValue--;
            prefs.edit().putInt(KEY_VOLUME_VOICE, prevValue).commit();
            adjustVolumeVoice(prevValue, true);
            // Only the step buttons report the voice volume to the server. setVolumeVoice and
            // applySettings do not.
            sendVolumeVoiceToServer(prevValue);
        }
    }

    /**
     * Increment the voice volume setting but don't go above 4 (the max).
     */
    public void volumeVoiceUp() {
        // With the key missing, -1 steps up to 0 and is stored.
        int prevValue = prefs.getInt(KEY_VOLUME_VOICE, -1);
        if (prevValue < 4) {
            prevValue++;
            prefs.edit().putInt(KEY_VOLUME_VOICE, prevValue).commit();
            adjustVolumeVoice(prevValue, true);
            sendVolumeVoiceToServer(prevValue);
        }
    }

    public int getVolumeVoice() {
        return prefs.getInt(KEY_VOLUME_VOICE, 3);
    }

    public int getVolumeNotifications() {
        return prefs.getInt(KEY_VOLUME_NOTIFICATIONS, 3);
    }

    public int getBrightness() {
        return prefs.getInt(KEY_BRIGHTNESS, 7);
    }

    public int getScreenTimeout() {
        return prefs.getInt(KEY_SCREEN_TIMEOUT, 3);
    }

    public int getTemplate() {
        return prefs.getInt(KEY_TEMPLATE, 0);
    }

    public int getIcons() {
        return prefs.getInt(KEY_ICONS, 4);
    }

    public boolean getIconsAnimated() {
        return prefs.getBoolean(KEY_ICONS_ANIMATED, false);
    }

    public String getLocale() {
        return prefs.getString(KEY_LOCALE, "en_US");        
    }

    public String getContactsOrderBy() {
        return prefs.getString(KEY_CONTACTS_ORDER_BY, "second");
    }

    /**
     *
     * @return json structures in a JSONArray or null
     */
    public String getApps() {
        return prefs.getString(KEY_APPS, null);
    }

    public boolean isFirstRun() {
        // Defaults to true until setFirstRun(false) is stored.
        return prefs.getBoolean(KEY_FIRST_RUN, true);
    }

    public boolean isRegistered() {
        String userId = prefs.getString("userId", null);
        return (userId != null);
    }

    public String getPrimaryEmail() {
        return prefs.getString(KEY_PRIMARY, null);
    }

    public String getFirstName() {
        return prefs.getString(KEY_FIRST, null);
    }

    public String getSecondName() {
        return prefs.getString(KEY_SECOND, null);
    }

    public int getUnlockGesture() {
        return prefs.getInt(KEY_UNLOCK_GESTURE, 0);
    }

    public String getUnlockPassword() {
        return prefs.getString(KEY_UNLOCK_PASSWORD, null);
    }

    public int getExitPassword() {
        // -1 means no exit password has been stored.
        return prefs.getInt(KEY_EXIT_PASSWORD, -1);
    }

    public int getLockMode() {
        return prefs.getInt(KEY_LOCK_MODE, 0);
    }

    public boolean isLocalServer() {
        return prefs.getBoolean(KEY_LOCAL_SERVER, false);
    }

    public String getLocalServerUrl() {
        return prefs.getString(KEY_LOCAL_SERVER_URL, null);
    }

    /**
     * Look for an application by id in "Home" (apps) json
     */
    public int getAppIndex(String appId) {
        // Returns the first entry whose "appid" matches. Returns -1 when there is no stored list,
        // the list does not parse, or any entry before a match lacks "appid".
        String appsStr = getApps();
        if (appsStr != null) {
            JSONArray appsArray;
            try {
                appsArray = new JSONArray(appsStr);
            }
            catch (JSONException e) {
                e.printStackTrace();
                return -1;
            }
            for (int i=0; i < appsArray.length(); i++) {
                String currAppId;
                try {
                    currAppId = appsArray.getJSONObject(i).getString("appid");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    return -1;
                }
                if (currAppId.equals(appId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Index of the "none" app in the "Home" (apps) json
     */
    public int getAppNoneIndex() {
        return getAppIndex("none");
    }

    // Volume settings are from 0 to 4; 3 is the default.
    private void adjustVolumeVoice(int value, boolean playSound) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // This returns the maximum volume of the stream.
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Settings 1 to 4 map to quarters of the stream's volume range.
        if (value == 0) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, playSound ? AudioManager.FLAG_PLAY_SOUND : 0);
        }
        else {
            // Each step is a quarter of (max + 1), using integer division. With max 15: (16/4)=4,
            // so setting 3 gives 11 and setting 4 gives 15. With max 7: setting 1 gives 1 and
            // setting 4 gives 7.
            int newVolume = (((maxVolume + 1) / 4) * value) - 1;
            am.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, playSound ? AudioManager.FLAG_PLAY_SOUND : 0);
        }
    }

    // Volume settings are from 0 (silent) to 4 (full volume); 3 is the default.
    @SuppressWarnings("deprecation")
	private void adjustVolumeNotifications(int value, boolean playSound) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // This returns the maximum volume of the stream.
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);
        // Setting 0 mutes the ring stream but keeps the ringer mode normal rather than silent or
        // vibrate.
        if (value == 0) {
            am.setStreamVolume(AudioManager.STREAM_RING, 0, playSound ? AudioManager.FLAG_PLAY_SOUND : 0);
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
        else {
            // Same quarter mapping as the voice volume, applied to the ring stream's own maximum.
            int newVolume = (((maxVolume + 1) / 4) * value) - 1;
            am.setStreamVolume(AudioManager.STREAM_RING, newVolume, playSound ? AudioManager.FLAG_PLAY_SOUND : 0);
        }
    }

    // Brightness settings are from 0 to 7
    private void adjustBrightness(int value) {
        // Broadcast the new value so that listeners can adjust their brightness.
        Intent intent = new Intent(SettingsManager.INTENT_ADJUST_BRIGHTNESS);
        // Brightness is not set here. Only receivers of this broadcast apply it.
        intent.putExtra("value", value);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    // Time is measured in minutes
    private void adjustScreenTimeout(int value) {
        // Minutes to milliseconds. The default of 3 gives 180000.
        int timeout = value * 60 * 1000; // system is in milliseconds
        Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
    }

    private void adjustTemplate(int value) {
        Intent intent = new Intent(SettingsManager.INTENT_ADJUST_TEMPLATE);
        intent.putExtra("value", value);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    private void adjustIcons(int value) {
        Intent intent = new Intent(SettingsManager.INTENT_ADJUST_ICONS);
        intent.putExtra("value", value);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    private void adjustLocale(String locale, boolean sendIntent) {
        // The text to speech reader needs to know too.
        LoudReader.setLanguage(locale);
        // The stored string, for example "en_US", is split into language and country.
        Resources res = ctx.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        String[] parts = locale.split("_");
        conf.locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        res.updateConfiguration(conf, dm);
        // loadLocale passes false so that reapplying the saved locale does not trigger listeners.
        if (sendIntent) {
            Intent intent = new Intent(SettingsManager.INTENT_ADJUST_LOCALE);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }

    public void loadLocale() {
        adjustLocale(getLocale(), false);
    }

    private void sendVolumeVoiceToServer(int volume) {
        try {
            // The id is null when the device is unregistered. The message is still sent with a
            // null id.
            String myId = PreferenceManager.getDefaultSharedPreferences(ctx).getString("userId", null);
            JSONObject data = new JSONObject();
            data.put("id", myId);
            data.put("voice", volume);
            JSONArray args = new JSONArray();
            args.put(data);
            SocketConnectionService.safeEmit("set:voice", args);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }
}
