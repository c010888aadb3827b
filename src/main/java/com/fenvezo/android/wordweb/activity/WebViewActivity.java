/*
 * Shows a web page for a word in a WebView; the intent extras give the toolbar title, the URL
 * template and the word.
 */
package com.fenvezo.android.wordweb.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvezo.android.wordweb.R;

/**
 * Shows an online reference for the word: the reference URL holds "%s" where the word goes.
 */
public class WebViewActivity extends WordWebBaseActivity {

	private WebView webView;
	
	/**
	 * Back steps through the WebView's history first and closes the activity only when no earlier
	 * page exists.
	 */
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpLayout);
		
		Bundle extras = getIntent().getExtras();
		setToolbarTitle(extras.getString("xrefTitle"));
		
		webView = (WebView) findViewById(R.id.helpView);
		// A plain WebViewClient keeps link clicks inside this WebView instead of opening another
		// app.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// Every "%s" becomes the encoded word, so "ice cream" is inserted as "ice%20cream".
		webView.loadUrl(extras.getString("url").replace("%s", Uri.encode(extras.getString("word"))));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
	    return true;
	}

}
