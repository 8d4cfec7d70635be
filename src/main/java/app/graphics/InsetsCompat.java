/*
 * Builds a platform android.graphics.Insets from four edge values for EdgeInsets.toInsets.
 */
package app.graphics;

import android.graphics.Insets;

public abstract class InsetsCompat
{
    public static Insets createInsets(int left, int top, int right, int bottom)
    {
        return Insets.of(left, top, right, bottom);
    }
}
