/*
 * Loads one page, the URL from the VALUE extra, into the webview of its layout, once on each
 * creation of the screen.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the "VALUE" extra (a banner link of _MainActivity) inside its tab.
 */
public class _WebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		WebView webView = (WebView) findViewById(R.id.webview);
		// Links open in this view rather than in the browser.
		webView.setWebViewClient(new WebViewClient());
		// Nothing is saved across recreation; a recreated screen loads the URL again from its
		// intent.
		webView.loadUrl(getIntent().getStringExtra("VALUE"));
	}
}
