/*
 * An exception that carries an install error message and can show it in a dialog, finishing the
 * Activity on OK when asked. The constructor uses the message both as the toString text and as the
 * dialog body, while the title keeps its fixed default.
 */
package app.licence;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fenvezo.android.wordweb.R;

public class InstallException extends Exception {

	private String message = "WordWeb Error";
	private String title = "WordWeb Error";
	private String detail = "Some error occured.";

	/** Initialize. */
	public InstallException(String errorMessage) {
		message = errorMessage;
		detail = errorMessage;
	}

	/** Describe this object. */
	@Override
	public String toString() {
		return "Error: " + message;
	}

	public void showErrorDialog(final Context context, final boolean finishOnClose) {
		String errorMessage = detail;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title)
					.setMessage(errorMessage)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									if (finishOnClose) {
										((Activity) context).finish();
									}
								};
							});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		catch (Exception e) {
			// If building or showing the dialog throws, a short toast shows the message instead,
			// and the Activity is finished whatever finishOnClose says.
			Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT)
					.show();
			((Activity) context).finish();
		}
	}
}
