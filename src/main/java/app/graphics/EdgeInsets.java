package app.graphics;

import android.graphics.Insets;

/**
 * Immutable left, top, right and bottom insets, convertible to and from android.graphics.Insets.
 */
public final class EdgeInsets
{
    /**
     * Empty set of insets.
     */
    public static final EdgeInsets NONE = new EdgeInsets(0, 0, 0, 0);
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    /**
     * Creates an instance of EdgeInsets with specified
     * {@code left}, {@code top}, {@code right}, {@code bottom} properties.
     * {@link #of(int, int, int, int)} reuses {@link #NONE} for empty insets.
     *
     * @param left   the left inset.
     * @param top    the top inset.
     * @param right  the right inset.
     * @param bottom the bottom inset.
     * @see #of(int, int, int, int)
     */
    public EdgeInsets(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Returns the maximum of the two insets.
     */
    public static EdgeInsets max(EdgeInsets a, EdgeInsets b)
    {
        // Takes the larger value on each side separately. An all-zero result is NONE.
        return EdgeInsets.of(
            Math.max(a.left, b.left),
            Math.max(a.top, b.top),
            Math.max(a.right, b.right),
            Math.max(a.bottom, b.bottom));
    }

    /**
     * Return a EdgeInsets instance with the appropriate values.
     *
     * @param left   the left inset.
     * @param top    the top inset.
     * @param right  the right inset.
     * @param bottom the bottom inset.
     * @return EdgeInsets instance with the appropriate values.
     */
    public static EdgeInsets of(
        int left,
        int top,
        int right,
        int bottom)
    {
        // The bitwise OR of the four values is zero only when all four are zero, since negative
        // values also set bits. All-zero input returns the shared NONE.
        if (!((left | top | right | bottom) == 0))
            return new EdgeInsets(left, top, right, bottom);
        else
            return NONE;
    }

    public static EdgeInsets fromInsets(Insets value)
    {
        return EdgeInsets.of(value.left, value.top, value.right, value.bottom);
    }

    public final Insets toInsets()
    {
        return InsetsCompat.createInsets(this.left, this.top, this.right, this.bottom);
    }

    @Override
    public final boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        EdgeInsets that = (EdgeInsets)o;
        // Compares values, so an all-zero instance built with the constructor equals NONE even
        // though it is not the same object.
        return bottom == that.bottom && left == that.left && right == that.right && top == that.top;
    }

    @Override
    public final int hashCode()
    {
        // Uses the same four fields as equals, so equal insets always hash the same.
        int result = left;
        result = 31 * result + top;
        result = 31 * result + right;
        result = 31 * result + bottom;
        return result;
    }

    @Override
    public final String toString()
    {
        return new StringBuilder("Insets{")
            .append("left=").append(left)
            .append(", top=").append(top)
            .append(", right=").append(right)
            .append(", bottom=").append(bottom)
            .append('}')
            .toString();
    }
}
