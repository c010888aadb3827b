/*
 * Entry activity that asks DatabaseInstaller for the database state: state 0 opens the home screen
 * and finishes this activity, state 1 starts the space check and prompt, and any other value
 * leaves it open with nothing more started here. Dialogs the installer shows are dismissed in
 * onDestroy.
 */
package com.fenvezo.android.wordweb.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.licence.DatabaseInstaller;
import com.fenvezo.android.wordweb.R;

/**
 * The launcher: installs the dictionary database when it is missing, then opens the home screen.
 */
public class WordWebActivity extends WordWebBaseActivity {

    private DatabaseInstaller installer;

    /**
     * Tells the user this copy is not licensed and closes the activity
     */
    public static void showUnlicensedDialog(final Activity activity) {
        // The dialog cannot be cancelled, so OK is the only way out; OK dismisses it and finishes
        // the given activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("WordWeb");
        builder.setMessage("This copy of WordWeb is not licensed.");
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                activity.finish();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        installer = new DatabaseInstaller(this);
        int state = installer.checkDatabaseState();
        if (state == 0) {
            installer.startHomeActivity();
            finish();
        } else if (state == 1) {
            installer.checkSpaceAndPrompt();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy, so no installer dialog stays attached to the destroyed
        // activity.
        installer.dismissDialogs();
        super.onDestroy();
    }
}
