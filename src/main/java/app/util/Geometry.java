/*
 * Returns left plus width divided by parts, so a width of 100 in 4 parts from left 10 gives 35.
 */
package app.util;

import android.graphics.RectF;

public final class Geometry {

	/**
	 * One part of the rectangle's width, counted from left: (r, 2, r.left) gives the centre.
	 */
	public static float partOfWidth(RectF rect, int parts, float left) {

		return left + rect.width() / parts;
	}
}
