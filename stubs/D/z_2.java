// Stand-in for an outside AppCompat-style tint helper (a view that tints its own background).
package D;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface z_2 {

	ColorStateList getSupportBackgroundTintList();

	void setSupportBackgroundTintList(ColorStateList tint);

	PorterDuff.Mode getSupportBackgroundTintMode();

	void setSupportBackgroundTintMode(PorterDuff.Mode mode);
}
