/*
 * Phone host for GeneralSettingsFragment: it adds the fragment, shows the Done menu, and on Done
 * has the fragment save before finishing, while Up only finishes. The result is set to RESULT_OK
 * at creation, so the caller gets OK however the screen is closed.
 */
package com.fenvezo.android.wordweb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import app.description.view.GeneralSettingsFragment;

import com.fenvezo.android.wordweb.R;

/**
 * Hosts the general settings on phones; the settings are saved when it closes.
 */
public class SettingsActivity extends WordWebBaseActivity {

    private GeneralSettingsFragment settingsFragment;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_search_options);

        setResult(Activity.RESULT_OK);
        
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        
        // The fragment is kept in a field so the Done item can call saveSettings on it.
        ft.replace(R.id.fragment_container, settingsFragment = new GeneralSettingsFragment());
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.settingsMenu, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        
        super.onDestroy();
        
        settingsFragment = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        
        if (item.getItemId() == R.id.settingsDone) {
            // Saves at once on Done; the fragment's onPause saves again as the activity closes.
            settingsFragment.saveSettings();
            finish();
        }
        else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        
        return true;
    }
}
