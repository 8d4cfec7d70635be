// Stand-in for an outside AppCompat-style tint helper (tint mode attribute codes).
package h;

import android.graphics.PorterDuff;

public final class U_2 {

	/**
	 * The PorterDuff mode for a backgroundTintMode attribute value, or fallback for any other value.
	 */
	public static PorterDuff.Mode c(int value, PorterDuff.Mode fallback) {

		switch (value) {
		case 3:
			return PorterDuff.Mode.SRC_OVER;
		case 5:
			return PorterDuff.Mode.SRC_IN;
		case 9:
			return PorterDuff.Mode.SRC_ATOP;
		case 14:
			return PorterDuff.Mode.MULTIPLY;
		case 15:
			return PorterDuff.Mode.SCREEN;
		case 16:
			return PorterDuff.Mode.ADD;
		default:
			return fallback;
		}
	}
}
