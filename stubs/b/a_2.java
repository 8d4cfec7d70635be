// Stand-in for an outside AppCompat-style tint helper (the background tint styleable).
package b;

public final class a_2 {

	public static int[] u = {android.R.attr.background, android.R.attr.backgroundTint, android.R.attr.backgroundTintMode};
}
