/*
 * Shows a web page in the layout's WebView, built from the launching intent's "type" extra (1 when
 * absent) and this app's package name as query parameters.
 */
package com.telredex.app.agreement;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.telredex.app.themebot.R;

public class AgreementBrowserActivity extends Activity {

	private WebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int iBundleType = getIntent().getIntExtra("type", 1);
		
		String strLoadUrl = String.format("http://app.example/etc/provision?p_type=%d&p_pack=%s", iBundleType, getPackageName());
		
		// The layout must be set before findViewById, or the WebView lookup returns null.
		setContentView(R.layout.activity_agreement_browser);

		mWebView = (WebView) findViewById(R.id.webView);

		mWebView.loadUrl(strLoadUrl);
	}
}
