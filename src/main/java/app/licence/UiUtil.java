/*
 * Static UI helpers: dp-to-pixel conversion, a result limit based on the tablet flag, opening a
 * store listing, an external-storage check that blocks with a dialog, and loading the tablet flag
 * from resources. isTablet is shared state: it stays false until loadTabletFlag runs, and
 * getMaxSearchResults reads it.
 */
package app.licence;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fenvezo.android.wordweb.R;

public class UiUtil {

	public static boolean isTablet;
	public static boolean isLargeScreen;

	/** Convert dp dimension to pixels for this device. */
	public static int dpToPx(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 1.5 is
		// 15.0+0.5, cast to 15; 3 dp is 4.5+0.5, cast to 5.
		return (int) (dp * scale + 0.5f);
	}

	// Most pattern search results listed, more on tablets
	public static int getMaxSearchResults() {
		return isTablet ? 800 : 400;
	}

	public static void openPlayStore(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.fenvezo.android.wordwebaudio"));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			context.startActivity(intent);
		}
		catch (Exception ex) {
			// Any failure, such as no app handling the market link, shows a toast instead of
			// throwing.
			Toast.makeText(context, "Error opening Play Store", Toast.LENGTH_SHORT).show();
		}
	}

	public static boolean checkExternalStorage(Context context) {
		String state = Environment.getExternalStorageState();
		// Only the unmounted and shared states block. The dialog cannot be cancelled, and Close
		// ends the process.
		if (state.equals(Environment.MEDIA_UNMOUNTED) || state.equals(Environment.MEDIA_SHARED)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("External Storage")
					.setMessage("Database storage on SD-Card cannot be accessed!  If the device is plugged into a computer via the USB, please disconect the device.")
					.setCancelable(false).setNegativeButton("Close",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									System.exit(0);
								};
							});
			AlertDialog dialog = builder.create();
			dialog.show();
			return false;
		}
		return true;
	}

	/** Force loading of tablet and screen size flags. */
	public static boolean loadTabletFlag(Context context) {
		isTablet = context.getResources().getBoolean(R.bool.is_tablet);
		return isTablet;
	}

}
