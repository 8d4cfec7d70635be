// Stand-in for an outside AppCompat-style tint helper (view compatibility calls).
package D;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public final class ViewCompat {

	public static AtomicInteger a = new AtomicInteger(1);

	/**
	 * Keeps the attribute data a view was styled from (for layout inspection, API 29 and later).
	 */
	public static void w(View view, Context context, int[] styleable, AttributeSet attrs, TypedArray values, int defStyleAttr) {

		if (Build.VERSION.SDK_INT >= 29) {
			view.saveAttributeDataForStyleable(context, styleable, attrs, values, defStyleAttr, 0);
		}
	}

	public static void setBackgroundTintList(View view, ColorStateList tint) {

		if (Build.VERSION.SDK_INT >= 21) {
			// On API 21 the library also refreshes the tinted background's state; this stub does
			// not.
			view.setBackgroundTintList(tint);
		} else if (view instanceof z_2) {
			((z_2) view).setSupportBackgroundTintList(tint);
		}
	}
}
