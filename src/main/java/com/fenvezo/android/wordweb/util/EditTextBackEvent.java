/*
 * An EditText that, when Back is released while the input method is up, hands itself and its
 * current text to the registered EditTextImeBackListener.
 */
package com.fenvezo.android.wordweb.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import helper.EditTextImeBackListener;

/**
 * Text field that reports the Back key closing the input method
 *
 */

public class EditTextBackEvent
extends EditText {
	private EditTextImeBackListener onImeBack;

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only ACTION_UP fires the listener, so one press reports once, not on both down and up.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (onImeBack != null) {
				onImeBack.onImeBack(this, getText().toString());
			}
		}
		// The event is not consumed here; super's result is returned unchanged.
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		onImeBack = listener;
	}

	public EditTextBackEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
