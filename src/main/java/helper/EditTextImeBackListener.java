package helper;

import com.fenvezo.android.wordweb.util.EditTextBackEvent;

/**
 * Listener told when the input method of an {@link EditTextBackEvent} is closed with the Back key
 */
public interface EditTextImeBackListener {

	/**
	 * Does nothing by default, so implementers override only when they react to Back.
	 */
	default void onImeBack(EditTextBackEvent ctrl, String text) {
	}
}
