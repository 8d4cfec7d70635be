// Stand-in for an outside AppCompat-style tint helper (view background).
package D;

import android.graphics.drawable.Drawable;
import android.view.View;

public final class F_2 {

	public static void q(View view, Drawable background) {

		view.setBackground(background);
	}
}
