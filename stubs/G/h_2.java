// Stand-in for an outside AppCompat-style tint helper (a wrapper around styled attributes).
package G;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public final class h_2 {

	public final TypedArray c_2;

	public h_2(TypedArray values) {

		c_2 = values;
	}

	public static h_2 z(Context context, AttributeSet attrs, int[] styleable, int defStyleAttr, int defStyleRes) {

		return new h_2(context.obtainStyledAttributes(attrs, styleable, defStyleAttr, defStyleRes));
	}

	public ColorStateList n(int index) {

		// The library resolves the resource id first; this stub does not.
		return c_2.getColorStateList(index);
	}

	public void B() {

		c_2.recycle();
	}
}
