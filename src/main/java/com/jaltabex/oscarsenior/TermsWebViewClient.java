/*
 * WebViewClient for the terms screen whose one override reports every URL load as handled, so the
 * WebView stays on the terms page already loaded.
 */
package com.jaltabex.oscarsenior;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class TermsWebViewClient extends WebViewClient {
	final WizardActivity.WizardTermsConditionsFragment fragment;

	TermsWebViewClient(WizardActivity.WizardTermsConditionsFragment fragment) {
		this.fragment = fragment;
	}
	
	// Links inside the terms page are not followed
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return true;
	}

}
