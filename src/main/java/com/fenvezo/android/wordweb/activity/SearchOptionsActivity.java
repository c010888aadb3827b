/*
 * Shows a SettingsFragment for the search options and reports through the activity result whether
 * anything changed. The result starts as RESULT_CANCELED. The done item saves through the fragment
 * and sets RESULT_OK only when isChanged is true, while the home item finishes with the canceled
 * result.
 */
package com.fenvezo.android.wordweb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.description.view.SettingsFragment;

import com.fenvezo.android.wordweb.R;

public class SearchOptionsActivity extends WordWebBaseActivity {
    
    /**
     * Static, shared by all instances; onCreate sets it and onDestroy clears it.
     */
    private static FragmentManager fragmentManager;
    
    private SettingsFragment settingsFragment;

    
    private void replaceFragment(final Fragment fragment) {

        final FragmentTransaction ft = fragmentManager.beginTransaction();
        
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }
    
    private void applyAndFinish() {

        // Settings are saved before isChanged is read for the result.
        settingsFragment.saveSettings();

        setResult(
            settingsFragment.isChanged() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_search_options);

        // The default result, so leaving any way except done reports no change.
        setResult(Activity.RESULT_CANCELED);
        
        fragmentManager = getSupportFragmentManager();
        
        // A new fragment is added only on first creation; on recreation the existing one is found
        // in the container instead of a second being added.
        if (savedInstanceState == null) {
            replaceFragment(settingsFragment = new SettingsFragment());
        }
        else {
            // the fragment manager brings back the fragment, with the edits not yet saved
            settingsFragment = (SettingsFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.search_options_menu, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        
        super.onDestroy();
        
        fragmentManager = null;
        settingsFragment = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        
        if (item.getItemId() == R.id.menu_done) {
            applyAndFinish();
        }
        else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        
        return true;
    }
}
