// Stand-in for an outside AppCompat-style tint helper (view background tint, API 21 and later).
package D;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.View;

public final class L_2 {

	public static ColorStateList g(View view) {

		return view.getBackgroundTintList();
	}

	public static PorterDuff.Mode h(View view) {

		return view.getBackgroundTintMode();
	}

	public static void r(View view, PorterDuff.Mode mode) {

		view.setBackgroundTintMode(mode);
	}
}
