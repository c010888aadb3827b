/*
 * Wraps the system clipboard behind a small interface. create builds the one implementation from a
 * Context, and that implementation fetches the ClipboardManager once and uses it for every read
 * and write. Text and HTML clips replace the primary clip, and reading returns the first item
 * converted to text.
 */
package app.licence;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Clipboard wrapper class.
 * 
 **/
public class ClipboardHelper {

	public interface Clipboard {
		void setClip(final CharSequence text);
		CharSequence getClip();
		void setHtmlClip(String label, CharSequence text, String htmlText);
	}
	
	public static Clipboard create(final Context context) {
		return new ClipboardImpl(context);
	}
	
	private static class ClipboardImpl implements Clipboard {
		
		private final ClipboardManager clipboardManager;
		private final Context context;
		
		public ClipboardImpl(final Context context) {
			clipboardManager = (ClipboardManager) 
					context.getSystemService(Context.CLIPBOARD_SERVICE);
			this.context = context;
		}
		
		@Override
		public void setClip(final CharSequence text) {
			// Null text is ignored, so the previous clip stays in place.
			if (text != null) {
				clipboardManager.setPrimaryClip(ClipData.newPlainText("text/plain", text));
			}
		}

		@Override
		public CharSequence getClip() {
			ClipData clip = clipboardManager.getPrimaryClip();
			if (clip != null && clip.getItemCount() > 0) {
				// coerceToText uses the stored Context to turn items that are not text, such as
				// URIs, into text.
				return clip.getItemAt(0).coerceToText(context);
			}
			else {
				return null;
			}
		}
		
		@Override
		public void setHtmlClip(String label, CharSequence text, String html) {
			ClipData clip = ClipData.newHtmlText(label, text, html);
			clipboardManager.setPrimaryClip(clip);
		}
	}
}
