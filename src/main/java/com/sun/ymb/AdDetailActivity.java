/*
 * Shows, in a WebView with JavaScript on, the ad page whose address arrives in the intent's "url"
 * extra, and closes when the close button is pressed.
 */
package com.sun.ymb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class AdDetailActivity extends Activity implements View.OnClickListener {
	private WebView mWebView;
	private Button mClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_detail);

		mClose = (Button) findViewById(R.id.close_button);
		mClose.setOnClickListener(this);

		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// links of the ad page stay in this view
		mWebView.setWebViewClient(new WebViewClient());
		// The caller must put the page address under the "url" key, because getStringExtra returns
		// null when that key is absent.
		String url = getIntent().getStringExtra("url");
		Utils.LogInfo("AdDetail:" + url);
		mWebView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		if (v == mClose) {
			finish();
		}
	}
}
