package com.fenvezo.android.wordweb.util;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

/**
 * Layout that forwards the Back key to the main activity while the input method is active
 *
 */

public class BackRelativeLayout
extends RelativeLayout {
	/**
	 * Starts at 0, so the first Back press is always forwarded.
	 */
	private long lastBackPressTime;
	private Activity mainActivity;

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (mainActivity != null) {
			InputMethodManager imm =
					(InputMethodManager) mainActivity.getSystemService(
							Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				// Check current event kind
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					// Only respond if not too recent since last one
					if ((System.currentTimeMillis() - lastBackPressTime) > 3000) {
						lastBackPressTime = System.currentTimeMillis();
						mainActivity.onBackPressed();
						// Consuming the event keeps it from reaching the input method; Back events
						// within 3000 ms of a forwarded one fall through below.
						return true;
					}
				}
			}
		}

		// Also reached for every key until setMainActivity is called.
		return super.dispatchKeyEventPreIme(event);
	}

	public void setMainActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public BackRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
