package compat;

import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities.
 */
public abstract class CompatActivity extends AppCompatActivity {

    /**
     * Rebuilds the options menu.
     */
    public void refreshMenu() {
        // Marks the menu stale so onCreateOptionsMenu runs again before the menu is next shown.
        supportInvalidateOptionsMenu();
    }

    /**
     * Called for a delayed UI message while content is loading; overridden by activities that show progress.
     */
    protected void showLoadingDialog(Message msg) {
    }
}
