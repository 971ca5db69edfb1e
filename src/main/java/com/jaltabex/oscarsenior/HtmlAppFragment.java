/*
 * Builds the screen of an asset-bundled HTML app from an app id and a JSON object of preferences,
 * both passed as fragment arguments. onCreate restores them, and onCreateView sizes and colours
 * the header from the setter fields and loads the page. A local broadcast receiver registered in
 * onCreateView lets a "clickScreen" event with clickId "home" press the home button. getScreenInfo
 * reports the id and preferences back as JSON.
 */
package com.jaltabex.oscarsenior;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen of an app that is a page in the assets: a coloured top panel with the app's heading and
 * the home button, and below it a WebView with assets/<appId>/index.html. The header setters are
 * called before the fragment is committed, so their values are kept in fields.
 */
public class HtmlAppFragment extends ContentFragment {

	/**
	 * Argument keys. The preferences travel as a JSON string because a Bundle has no slot for a
	 * JSONObject.
	 */
	private static final String KEY_APP_ID = "key.appId";
	private static final String KEY_PREFS = "key.prefs";

	private String appId;
	private JSONObject prefs;

	private String heading;
	private Drawable headerBackground;
	private String headerBackgroundColor;
	private String headerBorderColor;

	private View homeButton;

	public static HtmlAppFragment newInstance(String appId, JSONObject prefs) {
		HtmlAppFragment fragment = new HtmlAppFragment();
		Bundle args = new Bundle();
		args.putString(KEY_APP_ID, appId);
		// prefs must not be null, or toString throws here.
		args.putString(KEY_PREFS, prefs.toString());
		fragment.setArguments(args);
		return fragment;
	}

	public HtmlAppFragment() {
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public void setHeaderBackground(Drawable background) {
		this.headerBackground = background;
	}

	/**
	 * @param color "#rrggbb"
	 */
	public void setHeaderBackgroundColor(String color) {
		this.headerBackgroundColor = color;
	}

	/**
	 * @param color "#rrggbb"
	 */
	public void setHeaderBorderColor(String color) {
		this.headerBorderColor = color;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appId = getArguments().getString(KEY_APP_ID);
		try {
			// A string that does not parse falls back to an empty object, so prefs is never null
			// after onCreate and getScreenInfo always has a value to put.
			prefs = new JSONObject(getArguments().getString(KEY_PREFS));
		} catch (JSONException e) {
			e.printStackTrace();
			prefs = new JSONObject();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		trackScreen("Html App " + appId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_html_app, container, false);

		/* Top panel: the panel in the border colour, the heading on the app's background */
		View topPanel = rootView.findViewById(R.id.top_panel);
		ViewGroup.LayoutParams params = topPanel.getLayoutParams();
		// The panel height and the home button width both take MainActivity.topPanelHeight, so the
		// button is as wide as the panel is tall.
		params.height = MainActivity.topPanelHeight;
		topPanel.setLayoutParams(params);
		// Colours keep the layout defaults when a setter was not called. A string Color.parseColor
		// cannot read throws IllegalArgumentException here.
		if (headerBorderColor != null) {
			topPanel.setBackgroundColor(Color.parseColor(headerBorderColor));
		}

		TextView headingView = (TextView) rootView.findViewById(R.id.heading);
		headingView.setText(heading);
		if (headerBackground != null) {
			headingView.setBackgroundDrawable(headerBackground);
		}

		/* Home button */
		homeButton = rootView.findViewById(R.id.button_home);
		params = homeButton.getLayoutParams();
		params.width = MainActivity.topPanelHeight;
		homeButton.setLayoutParams(params);
		if (headerBackgroundColor != null) {
			homeButton.setBackgroundColor(Color.parseColor(headerBackgroundColor));
		}
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Home replaces the container with a fresh HomeScreenFragment, without a back
				// stack entry.
				getFragmentManager().beginTransaction()
					.replace(R.id.container, new HomeScreenFragment()).commit();
			}
		});

		/* The app's page; links open inside the WebView */
		WebView webView = (WebView) rootView.findViewById(R.id.html_app_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl("file:///android_asset/" + appId + "/index.html");

		// The receiver acts through homeButton, which is assigned above, and is unregistered in
		// onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				remoteClickReceiver, new IntentFilter("clickScreen"));

		return rootView;
	}

	private BroadcastReceiver remoteClickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String clickId = intent.getStringExtra("clickId");

			// Only the "home" id is acted on; any other clickId is ignored.
			if (clickId.equals("home")) {
				homeButton.performClick();
			}
		}
	};

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity())
			.unregisterReceiver(remoteClickReceiver);
		super.onDestroy();
	}

	@Override
	public void refreshTexts() {
	}

	@Override
	public String getScreenName() {
		return "htmlApp";
	}

	@Override
	public JSONObject getScreenInfo() {
		// The info mirrors the arguments: the app id and the parsed preferences object.
		JSONObject obj = new JSONObject();
		try {
			obj.put("appId", appId);
			obj.put("prefs", prefs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
