package com.fenvezo.android.wordweb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.fenvezo.android.wordweb.activity.WordWebActivity;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import database.DatabaseHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/** Shared steps of the tests: a device with mounted storage, the first-run install, dialogs. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Mounted external storage with the given free megabytes; background tasks run in line. */
    public static void prepareDevice(int freeMb) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Divides first, so freeMb multiplies a block count rather than a byte count. For example,
        // 4096-byte blocks give 256 per MB, or 25600 for 100 MB.
        int blocks = freeMb * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        // Total, free and available blocks are all the same, so the whole volume counts as free.
        ShadowStatFs.registerStats(app().getExternalFilesDir(null), blocks, blocks, blocks);
        // AsyncTasks run on the calling thread, so the install finishes before the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // each test is a fresh start of the app: a dictionary an earlier test opened is closed
        if (DictionaryDatabase.ready) {
            DatabaseHolder.getInstance().getDatabase().close();
            DictionaryDatabase.ready = false;
        }
    }

    public static void idle() {
        // Runs the tasks queued on the paused main looper, such as posted clicks and dialog work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown, or when the latest one is not an AlertDialog.
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    public static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles so the work the click posts has run before the test checks anything.
        idle();
    }

    /** The first view of this type in the tree under view. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // A view that is not a ViewGroup ends the loop at once. The search is depth-first and
        // returns the first match in tree order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the launcher through the install prompt; returns the intent of the home screen it opened. */
    public static Intent install() {
        // setup runs the launcher through create, start and resume. With no dictionary yet, the
        // install prompt shows.
        ActivityController<WordWebActivity> launcher = Robolectric.buildActivity(WordWebActivity.class).setup();
        AlertDialog prompt = latestAlert();
        assertEquals("The database needs to be prepared and optimized for use, which may take a few seconds to a minute."
                + " Please check your battery is not low.", messageOf(prompt));
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity consumes the intent and returns null when nothing was started.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Installs the dictionary, then starts the home screen the launcher chose. */
    public static <T extends Activity> ActivityController<T> installAndStart(Class<T> home) {
        Intent intent = install();
        assertEquals(home.getName(), intent.getComponent().getClassName());
        // Starts from the launcher's own intent, so its extras and flags reach the home screen.
        return Robolectric.buildActivity(home, intent).setup();
    }
}
