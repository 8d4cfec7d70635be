// Stand-in for an outside AppCompat-style tint helper (the shared tint manager).
package h;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class q_2 {

	public static final PorterDuff.Mode b = PorterDuff.Mode.SRC_IN;

	public static q_2 c;

	public final Lookup a = new Lookup();

	public static synchronized void c() {

		if (c == null) {
			c = new q_2();
		}
	}

	/**
	 * Applies the tint list and mode set in info to the drawable; with neither set the tint is
	 * cleared.
	 */
	public static void d(Drawable drawable, TintInfo info, int[] state) {

		// The library mutates the drawable and tints through a colour filter; this stub sets tint
		// list and mode directly.
		if (info.d || info.c) {
			drawable.setTintList(info.d ? info.a : null);
			drawable.setTintMode(info.c ? info.b : b);
		} else {
			drawable.setTintList(null);
		}

		if (drawable.isStateful()) {
			drawable.setState(state);
		}
	}

	/**
	 * Resolves a colour state list resource.
	 */
	public static final class Lookup {

		public ColorStateList i(Context context, int resId) {

			try {
				return context.getResources().getColorStateList(resId, context.getTheme());
			} catch (Resources.NotFoundException e) {
				return null;
			}
		}
	}
}
