/*
 * Shows the help page bundled in the app's assets in a zoomable web view and puts the app version
 * in the toolbar subtitle; Back steps through pages opened inside the help before it closes the
 * screen.
 */
package com.fenvezo.android.wordweb.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.fenvezo.android.wordweb.R;

public class HelpActivity extends WordWebBaseActivity {

	private WebView helpView;
	
	@Override
	public void onBackPressed() {
		if (helpView.canGoBack()) {
			helpView.goBack();
		} else {
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpLayout);
		setToolbarTitleResource(R.string.helpTitle);
		
		// A policy built with no detections replaces any VM policy set earlier.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, the exception is ignored and no subtitle is set.
			actionBar.setSubtitle(getResources().getString(R.string.appName) + " " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException ignored) {
			
		}
		helpView = (WebView) findViewById(R.id.helpView);
		helpView.loadUrl("file:///android_asset/help_doc.html");
		helpView.getSettings().setSupportZoom(true);
		helpView.getSettings().setBuiltInZoomControls(true);
		// Pinch zoom works, but the on-screen zoom buttons stay hidden.
		helpView.getSettings().setDisplayZoomControls(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		helpView = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
	    // Every other menu item is also reported as handled.
	    return true;
	}

}
