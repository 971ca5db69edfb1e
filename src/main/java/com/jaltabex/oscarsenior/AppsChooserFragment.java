package com.jaltabex.oscarsenior;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltabex.oscarsenior.util.SettingsManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows up to four app slots built from the saved apps JSON and records what each slot holds in
 * appsInfo, which getScreenInfo reports.
 */
public class AppsChooserFragment extends ContentFragment {
	private RelativeLayout[] slots;
	private SettingsManager sm;
	private View homeButton;
	/**
	 * Indexed by slot position. Each placeApps run overwrites entries with put(index, ...), so a
	 * slot's entry always reflects its last placement.
	 */
	private JSONArray appsInfo = new JSONArray();

	private BroadcastReceiver updatedAppsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshApps();
		}
	};

	/**
	 * The clickId extra must be present. Pattern.matches needs the whole string to match, so only
	 * "home" or "slot" plus one digit from 0 to 3 is handled. The digit is used directly as the
	 * array index, so "slot0" is the first slot.
	 */
	private BroadcastReceiver remoteClickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String clickId = intent.getStringExtra("clickId");

			if (clickId.equals("home")) {
				homeButton.performClick();
			} else if (Pattern.matches("^slot[0-3]", clickId)) {
				int index = Integer.parseInt(clickId.substring(4));
				slots[index].performClick();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sm = new SettingsManager(getActivity());

		// Registered here and unregistered in onDestroy, so saved-app updates rebuild the slots
		// for the whole fragment lifetime.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updatedAppsReceiver, new IntentFilter("updatedApps"));
	}

	@Override
	public void onResume() {
		super.onResume();

		trackScreen("Apps Chooser");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_apps, container, false);

		View topPanel = rootView.findViewById(R.id.top_panel);
		ViewGroup.LayoutParams lp = topPanel.getLayoutParams();

		// The panel height is used for both the panel and the home button width, which keeps the
		// home button square.
		lp.height = MainActivity.topPanelHeight;
		topPanel.setLayoutParams(lp);

		homeButton = rootView.findViewById(R.id.button_home);
		lp = homeButton.getLayoutParams();
		lp.width = MainActivity.topPanelHeight;
		homeButton.setLayoutParams(lp);

		slots = new RelativeLayout[] {
			(RelativeLayout) rootView.findViewById(R.id.app_slot_1),
			(RelativeLayout) rootView.findViewById(R.id.app_slot_2),
			(RelativeLayout) rootView.findViewById(R.id.app_slot_3),
			(RelativeLayout) rootView.findViewById(R.id.app_slot_4)
		};

		rootView.findViewById(R.id.button_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomeScreenFragment hsFragment = new HomeScreenFragment();
				getFragmentManager().beginTransaction().replace(R.id.container, hsFragment).commit();
			}
		});

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(remoteClickReceiver, new IntentFilter("clickScreen"));

		// Load saved preferences
		SettingsManager sm = new SettingsManager(getActivity());
		String appsPrefsString = sm.getApps();

		if (appsPrefsString == null) {
			return rootView;
		}

		JSONArray apps;
		try {
			apps = new JSONArray(appsPrefsString);
		} catch (JSONException e) {
			e.printStackTrace();
			return rootView;
		}

		placeApps(apps);

		return rootView;
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updatedAppsReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(remoteClickReceiver);
		super.onDestroy();
	}

	/**
	 * Entry i fills slot i. An entry without an object or "appid" is skipped and its slot keeps
	 * its previous content.
	 */
	private void placeApps(JSONArray apps) {
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app;
			String appId;

			try {
				app = apps.getJSONObject(i);
				appId = app.getString("appid");
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}

			if (!appId.equals("none")) {
				// Stays empty when "prefs" is missing, because a failed getJSONObject leaves this
				// value in place.
				JSONObject prefs = new JSONObject();

				try {
					prefs = app.getJSONObject("prefs");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				createAppButton(i, appId, prefs);
			} else {
				clearAppButton(slots[i]);

				// Add an info object indicating that no app is in this slot
				try {
					JSONObject none = new JSONObject();
					none.put("id", "none");

					appsInfo.put(i, none);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Unlike onCreateView, a missing or unparsable setting clears every slot instead of leaving
	 * them untouched.
	 */
	private void refreshApps() {
		// Load saved preferences
		SettingsManager sm = new SettingsManager (getActivity());
		String appsPrefsString = sm.getApps();

		if (appsPrefsString == null) {
			for (int i = 0; i < slots.length; i++) {
				clearAppButton(slots[i]);
			}
			appsInfo = new JSONArray();

			return;
		}

		JSONArray apps;
		try {
			apps = new JSONArray(appsPrefsString);
		} catch (JSONException e) {
			e.printStackTrace();

			for (int i = 0; i < slots.length; i++) {
				clearAppButton(slots[i]);
			}
			appsInfo = new JSONArray();

			return;
		}

		placeApps(apps);
	}

	private void createAppButton(int index, final String appId, final JSONObject prefs) {
		RelativeLayout parent = slots[index];

		// Create background drawable.
		final GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(0);

		// Load config and add text for button heading, if available
		JSONObject config = loadConfig(appId);

		// These fallbacks also apply when the config could not be loaded, because loadConfig then
		// returns an empty object.
		final String backgroundColor = config.optString("backgroundColor", "#da542e");
		final String borderColor = config.optString("borderColor", "#f66e47");

		background.setColor(Color.parseColor(backgroundColor));
		background.setStroke((int) getActivity().getResources().getDimension(R.dimen.background_border_width), Color.parseColor(borderColor));

		parent.setBackgroundDrawable(background);

		// Inflate layout
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout wrapperLayout = (LinearLayout) inflater.inflate(R.layout.layout_app_button, null);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		wrapperLayout.setLayoutParams(rlp);

		ImageView iconView = (ImageView) wrapperLayout.findViewById(R.id.app_icon);
		Drawable icon = getAppIcon(appId);
		if (icon != null) {
			iconView.setImageDrawable(icon);
		}

		TextView label = (TextView) wrapperLayout.findViewById(R.id.app_label);
		JSONObject labels = config.optJSONObject("heading");
		String labelString = "";
		if (labels != null) {
			// The heading is chosen by the first two characters of the locale, e.g. "de_DE" gives
			// "de". Without that key the label is empty.
			labelString = labels.optString(sm.getLocale().substring(0, 2), "");
		}
		label.setText(labelString);

		final String fLabelString = labelString;
		// Clearing first makes a refresh replace the button instead of stacking a second one.
		parent.removeAllViews();
		parent.addView(wrapperLayout);
		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A listener is still set for "tv", so the click is consumed without any
				// navigation.
				if (appId.equals("tv")) {
					// The TV app has no action
				} else if (appId.equals("tasks")) {
					TasksFragment fragment = TasksFragment.newInstance(true);

					getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
				} else {
					HtmlAppFragment fragment = HtmlAppFragment.newInstance(appId, prefs);
					fragment.setHeading(fLabelString);
					fragment.setHeaderBackground(background);
					fragment.setHeaderBackgroundColor(backgroundColor);
					fragment.setHeaderBorderColor(borderColor);

					getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
				}
			}
		});

		// This is the same data the click handler uses, stored for getScreenInfo.
		try {
			JSONObject info = new JSONObject();
			info.put("id", appId);
			info.put("backgroundColor", backgroundColor);
			info.put("borderColor", borderColor);
			info.put("label", labelString);

			appsInfo.put(index, info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void clearAppButton(RelativeLayout parent) {
		parent.removeAllViews();
		// Resource id 0 removes the background set by createAppButton.
		parent.setBackgroundResource(0);
		parent.setOnClickListener(null);
	}

	@Override
	public void refreshTexts() {
		// Labels depend on the locale, so the whole set of slots is rebuilt.
		refreshApps();
	}

	@Override
	public String getScreenName() {
		return "appsChooser";
	}

	@Override
	public JSONObject getScreenInfo() {
		JSONObject info = new JSONObject();

		try {
			info.put("apps", appsInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return info;
	}

	/**
	 * Reads assets/<appId>/config.json. A missing file or invalid JSON yields an empty object, so
	 * callers fall back to their defaults.
	 */
	private JSONObject loadConfig(String appId) {
		AssetManager am = getActivity().getAssets();
		String json;

		try {
			InputStream is = am.open(appId + "/config.json");
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return new JSONObject();
		}

		JSONObject config = new JSONObject();
		try {
			config = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return config;
	}

	/**
	 * Returns null when assets/<appId>/icon.png cannot be opened. The caller then leaves the
	 * layout's own image.
	 */
	private Drawable getAppIcon(String appId) {
		AssetManager am = getActivity().getAssets();
		InputStream is = null;
		Drawable drawable = null;

		try {
			is = am.open(appId + "/icon.png");
		} catch (IOException e) {
			e.printStackTrace();

			return drawable;
		}

		drawable = Drawable.createFromStream(is, null);

		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return drawable;
	}
}
