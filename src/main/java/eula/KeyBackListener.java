/*
 * Consumes the back key on both its down and up events. Every other key returns false, so the
 * dialog handles it as usual.
 */
package eula;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Consumes the back key, so the license dialog can only be left with OK or Cancel.
 */
public final class KeyBackListener implements DialogInterface.OnKeyListener {

	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

		return keyCode == KeyEvent.KEYCODE_BACK;
	}
}
