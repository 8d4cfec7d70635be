// Stand-in for an outside AppCompat-style tint helper (a tint list and mode, each with a set flag).
package h;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public class TintInfo {

	public ColorStateList a;
	public PorterDuff.Mode b;
	public boolean c;
	public boolean d;
}
