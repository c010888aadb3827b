/*
 * Runs the first-time install of the dictionary database: it checks the stored database version,
 * checks free space in the app's external files directory, asks the user to confirm, then copies
 * the zipped database out of assets under a progress dialog and, unless a resource flag skips it,
 * prepares it. The Context passed in must be an Activity, because the dialog buttons that give up
 * cast it and finish it. Control runs checkDatabaseState, checkSpaceAndPrompt, startCopy, then
 * CopyTask on a background thread; on success FinishTask opens the home screen and finishes the
 * Activity. The dialog fields are shared with the tasks, so dismissDialogs can close whatever is
 * open.
 */
package app.licence;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvezo.android.wordweb.activity.HomeActivity;
import com.fenvezo.android.wordweb.activity.HomeActivityTablet;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;
import com.fenvezo.android.wordweb.provider.WidgetProviderRandomCommonWord;
import com.fenvezo.android.wordweb.provider.WidgetProviderRandomWord;

import app.dictionary.SettingsStore;

import com.fenvezo.android.wordweb.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Manages first-time installation.
 * 
 */
public class DatabaseInstaller {

	/**
	 * Database size in bytes, from the megabyte resource times 1024*1024; for 30 MB this is
	 * 31,457,280.
	 */
	private int requiredBytes;
	private Context context;
	private Dialog loadingDialog;
	/**
	 * These views exist only after showProgressDialog has set the loading dialog's content.
	 * setProgress and updateProgressText use them without checks, so they must not run before it.
	 */
	private ProgressBar progressBar;
	private TextView statusText, messageText, percentText;
	/**
	 * Holds whichever alert was created last (low space, confirm or error), so dismissDialogs can
	 * close it.
	 */
	private AlertDialog installDialog;
	/**
	 * Replaced by an indeterminate spinner once the copy ends and preparation starts.
	 */
	private ProgressDialog progressDialog;
	private CopyTask copyTask;

	public DatabaseInstaller(Context context) {
		requiredBytes = context.getResources().getInteger(R.integer.database_size_mb) * 1024 * 1024;
		this.context = context;
	}

	/** Returns the space left on external storage after the required bytes. */
	private long availableSpaceAfter(int required) {
		StatFs stat = new StatFs(context.getExternalFilesDir(null).getAbsolutePath());
		long available = stat.getAvailableBytes();
		// Negative when space is short: with 10 MB free and 30 MB required the result is about -20
		// MB, which checkSpaceAndPrompt reports to the user.
		return available - required;
	}

	private void setStatusText(String text) {
		statusText.setText(text);
	}

	/** Show the progress dialog. */
	private void showProgressDialog() {
		// The dialog cannot be cancelled and starts at zero, showing "0%" and "0/100".
		loadingDialog = new Dialog(context, R.style.install_dialog);
		loadingDialog.setContentView(R.layout.install_progress);// dialog content
		statusText = (TextView) loadingDialog.findViewById(R.id.status_text);
		percentText = (TextView) loadingDialog.findViewById(R.id.percent_text);
		messageText = (TextView) loadingDialog.findViewById(R.id.message_text);
		progressBar = (ProgressBar) loadingDialog.findViewById(R.id.progress_bar);
		setStatusText(context.getResources().getString(R.string.install_status));
		setProgress(0);
		updateProgressText("0");
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	public void startHomeActivity() {
		Intent dictIntent = null;
		// Reads the tablet resource flag and caches it in UiUtil.isTablet, which also sets the
		// search result limit.
		boolean isTablet = UiUtil.loadTabletFlag(context);
		if (isTablet) {
			dictIntent = new Intent(context, HomeActivityTablet.class);
		}
		else {
			dictIntent = new Intent(context, HomeActivity.class);
		}
		// CLEAR_TOP together with SINGLE_TOP brings an existing home screen to the front and
		// clears the activities above it, rather than stacking a second one.
		dictIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(dictIntent);
	}

	/**
	 * Validate database on SD-Card.
	 * 
	 * @return db status code
	 **/
	public int checkDatabaseState() {
		// Check if database is installed and is up-to-date
		int stateIndex;
		// The version is only saved after a full successful install. Any stored value below the
		// resource version, including the default 0, forces state 1 without asking the database.
		int fixedVer = SettingsStore.getPrefs().getInt("db_version_fixed", 0);
		int currentVer = context.getResources().getInteger(R.integer.database_version);
		if (fixedVer < currentVer) {
			stateIndex = 1;
		}
		else {
			stateIndex = DictionaryDatabase.getDatabaseStatus(context);
		}
		InstallException error;
		// States 1, 2 and 3 get an exception object; any other value is returned straight away
		// with no dialog.
		switch (stateIndex) {
			case 2:
				error = new InstallException(
						"External storage (SD-Card) required to install database.");
				break;

			case 1:
				error = new InstallException("Database not found on SDCARD");
				break;

			case 3:
				error = new InstallException("Error in finding database on SDCARD. ");
				break;

			default:
				return stateIndex;
		}
		// A missing database gets no dialog, only real errors do
		if (stateIndex > 1) {
			// The dialog finishes the Activity when it is closed.
			error.showErrorDialog(context, true);
		}
		return stateIndex;
	}

	/**
	 * Close down any dialogs and tasks.
	 */
	public void dismissDialogs() {
		// Each field is set to null after it is handled, so a second call does nothing.
		if (copyTask != null) {
			copyTask.cancel(true);
			copyTask = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (installDialog != null) {
			installDialog.dismiss();
			installDialog = null;
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Asks to install the database, or reports missing space.
	 */
	public void checkSpaceAndPrompt() {
		// Check that there is space on the sdcard
		long availableSpace = availableSpaceAfter(requiredBytes);
		if (availableSpace < 0) {
			// Example: -20,971,520 bytes divided by 1,048,576 gives -20, so the message asks for
			// 20 MB more.
			String message = "You need "
					+ Math.round(Math.abs(availableSpace / 1048576f))
					+ " MB more space on your SDCARD. Please free space before running the application.";
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(
					context.getResources().getString(R.string.low_space_title))
					.setMessage(message).setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									((Activity) context).finish();
								}
							});
			installDialog = builder.create();
			installDialog.setCanceledOnTouchOutside(false);
			// Every key is consumed, back included, so OK is the only way out, and it finishes the
			// Activity.
			installDialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					return true;
				}
			});
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The confirm dialog cannot be cancelled, so the user must either start the copy or
			// finish the Activity.
			builder.setCancelable(false);
			builder.setTitle("Database installation");
			builder.setMessage("The database needs to be prepared and optimized for use, which may take a few seconds to a minute. Please check your battery is not low.");
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							startCopy();
						}
					}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							((Activity) context).finish();
						}
					});
			installDialog = builder.create();
			installDialog.setCanceledOnTouchOutside(false);
		}
		installDialog.show();
	}

	/** Set progress bar */
	public void setProgress(int progress) {
		// Also writes the percent label and the message line; for example, 42 gives "42%" and
		// "42/100".
		progressBar.setProgress(progress);
		this.updateProgressText(String.valueOf(progress));
	}

	/** Update progress text. */
	public void setMessage(String file) {
		messageText.setText(file);
	}

	/** Update progress text. */
	public void updateProgressText(String percentage) {
		percentText.setText(percentage + "%");
		// The message line is overwritten on every progress step, so text set through setMessage
		// lasts only until the next update.
		this.setMessage(percentage + "/100");
	}

	/** Show an error dialog. */
	public void showError() {
		String message = context.getResources().getString(R.string.install_error);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Error").setMessage(message)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								((Activity) context).finish();
							}
						});
		// Replaces the installDialog reference, so dismissDialogs closes this error dialog and not
		// the earlier prompt.
		installDialog = builder.create();
		installDialog.setCanceledOnTouchOutside(false);
		installDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				return true;
			}
		});
		installDialog.show();
	}

	public void startCopy() {
		// Any earlier task is cancelled before the new one starts, so only one task is tracked at
		// a time.
		if (copyTask != null) {
			copyTask.cancel(true);
			copyTask = null;
		}
		copyTask = new CopyTask();
		copyTask.execute();
	}

	/**
	 * Final tasks when finished.
	 **/
	private class FinishTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			// The task does no background work; it exists so that its onPostExecute runs on the
			// main thread after the copy has finished.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			startHomeActivity();
			// Refresh the random-word widgets
			WidgetProviderRandomWord.updateWidgets(
					context, WidgetProviderRandomWord.class);
			// The second widget type is refreshed only when the showCopyright flag is set.
			if (DictionaryDatabase.showCopyright) {
				WidgetProviderRandomWord.updateWidgets(
						context, WidgetProviderRandomCommonWord.class);
			}
			((Activity) context).finish();
		}
	}

	/**
	 * Copies the database zip to sdcard location.
	 * 
	 * This will be executed asynchronously.
	 **/
	private class CopyTask extends AsyncTask<Void, Integer, String> implements Observer {

		/**
		 * Uncompressed size of the first zip entry. copyDatabase sets it, and onProgressUpdate
		 * divides by it to get percentages.
		 */
		int totalBytes;

		@Override
		protected String doInBackground(Void... params) {
			try {
				File external = context.getExternalFilesDir(null);
				if (!external.exists()) {
					external.mkdirs();
				}
				if (!copyDatabase()) {
					return "error";
				}
				return null;
			}
			catch (Exception e) {
				return "error";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (context != null) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				// On failure both dialogs are closed before showError; on success FinishTask
				// closes the spinner and moves on.
				if (result != null) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					showError();
					return;
				}
				FinishTask task = new FinishTask();
				task.execute();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... value) {
			// Example: 2,000,000 of 8,000,000 bytes read gives 25. The value -1 is sent once
			// before preparation and switches to a spinner that cannot be cancelled.
			int percentage = (int) ((float) value[0] / (float) totalBytes * 100);
			if (value[0] < 0) {
				// Progress-dialog to show optimization is in progress.
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				progressDialog = ProgressDialog.show(context, "",
					"Optimizing for first use...", true, false);
			}
			else {
				setProgress(percentage);
			}
		}

		@Override
		protected void onCancelled() {
			super.cancel(true);
		}

		@Override
		public void update(Observable observable, Object data) {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This dialog ignores the back key and cannot be cancelled; it is not shown here,
			// because the visible dialog comes from showProgressDialog.
			progressDialog = new ProgressDialog(context) {
				@Override
				public void onBackPressed() {
				}
			};
			
			progressDialog.setCancelable(false);
			showProgressDialog();
		}

		private boolean copyDatabase() {
			File databasePath = context.getExternalFilesDir(null);
			// Without an external files directory there is nowhere to copy to, so the process
			// ends.
			if (databasePath == null) {
				Log.e("copy", "No external drive for copy");
				System.exit(0);
			}
			File dbFile = new File(databasePath, "WordWeb.db");
			// Mark any existing database as outdated.
			if (dbFile.exists()) {
				// Writing 0 first means that a copy which stops part-way leaves the version below
				// current, so checkDatabaseState reports state 1 on the next run.
				SettingsStore.getInstance()
						.saveInt("db_version_fixed", 0);
			}
			InputStream databaseStream = null;
			ZipInputStream zipStream = null;
			OutputStream output = null;
			byte[] buffer = new byte[16 * 1024];
			int size;
			int totalRead = 0;
			// readCount starts at 1 and is raised before the check, so progress is published after
			// the 3rd, 7th, 11th read and so on, each read being up to 16 KiB.
			int readCount = 1;
			try {
				try {
					databaseStream = context.getAssets().open("WordWeb.zip");
					zipStream = new ZipInputStream(databaseStream);
					// Only the first zip entry is copied, into the fixed database file name.
					ZipEntry zipEntry = zipStream.getNextEntry();
					totalBytes = (int) zipEntry.getSize();
					output = new FileOutputStream(dbFile);
					while ((size = zipStream.read(buffer)) > 0) {
						totalRead += size;
						readCount++;
						// Only publish progress every fourth read.
						if (readCount % 4 == 0) {
							this.publishProgress(totalRead);
						}
						output.write(buffer, 0, size);
					}
				}
				finally {
					// Errors while closing are ignored; errors from the copy itself still reach
					// the outer catch.
					try {
						zipStream.close();
						output.flush();
						output.close();
					}
					catch (IOException e) {
					}
				}

				// When this resource is false, the file is opened read-write and prepared, and
				// try-with-resources closes it even if preparation throws.
				if (!context.getResources().getBoolean(
						R.bool.skip_db_optimization)) {
					this.publishProgress(-1);
					// Prepare the database now.
					try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
							dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE)) {
						DictionaryDatabase.getInstance().prepareDatabase(database, context);
					}
				}

				// Record the installed database version.
				SettingsStore.getInstance().saveInt(
					"db_version_fixed",
					context.getResources().getInteger(R.integer.database_version));
				// The shared database reference points at the new file only once the version has
				// been saved.
				DictionaryDatabase.databaseFile = dbFile;
				return true;
			}
			catch (Exception ex) {
				// Any failure deletes the file, so no partly written database is left behind.
				ex.printStackTrace();
				if (dbFile.exists()) {
					dbFile.delete();
				}
				return false;
			}
		}
	}
}
