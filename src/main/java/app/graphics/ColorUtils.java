/*
 * Color arithmetic on Android packed ARGB ints: converting a CIE XYZ color to clamped sRGB,
 * compositing a source color over a backdrop, and replacing the alpha byte. compositeColors works
 * out the combined alpha once and passes it to compositeChannel for each of the three channels.
 */
package app.graphics;

import android.graphics.Color;

@SuppressWarnings("unused")
public abstract class ColorUtils
{
    public static final int ZERO = 0;

    static
    {
        new ThreadLocal<>();
    }

    /**
     * The inputs are on a 0–100 scale, hence the divide by 100. A matrix gives linear RGB, and the
     * sRGB transfer curve is applied after it. Example: x=95.047, y=100, z=108.883 gives r, g and
     * b of about 1.0, which maps to 255, 255, 255.
     */
    public static int xyzToColor(double x, double y, double z)
    {
        double r = (x * 3.2406 + y * -1.5372 + z * -0.4986) / 100;
        double g = (x * -0.9689 + y * 1.8758 + z * 0.0415) / 100;
        double b = (x * 0.0557 + y * -0.2040 + z * 1.0570) / 100;

        double[] c = new double[3];

        c[0] = (r > 0.0031308) ? 1.055 * Math.pow(r, 1 / 2.4) - 0.055 : 12.92 * r;
        c[1] = (g > 0.0031308) ? 1.055 * Math.pow(g, 1 / 2.4) - 0.055 : 12.92 * g;
        c[2] = (b > 0.0031308) ? 1.055 * Math.pow(b, 1 / 2.4) - 0.055 : 12.92 * b;

        // clip the floating point values to the range 0 - 255
        int red = (int)Math.round(c[0] * 255);
        // Out-of-gamut results below 0 or above 255 are clamped into range rather than wrapping.
        if (red < 0)
            red = 0;
        else
            red = Math.min(red, 255);

        // clip the floating point values to the range 0 - 255
        int green = (int)Math.round(c[1] * 255);
        if (green < 0)
            green = 0;
        else
            green = Math.min(green, 255);

        // clip the floating point values to the range 0 - 255
        int blue = (int)Math.round(c[2] * 255);
        if (blue < 0)
            blue = 0;
        else
            blue = Math.min(blue, 255);

        return Color.rgb(red, green, blue);
    }

    public static int compositeColors(int src, int backdrop)
    {
        int bA = Color.alpha(backdrop);
        int fA = Color.alpha(src);
        // The result is at least as opaque as either input. Example: fA=128, bA=128 gives 255 −
        // 127·127/255 = 255 − 63 = 192 with integer division.
        int a = 255 - (255 - fA) * (255 - bA) / 255;

        int r = compositeChannel(Color.red(src), fA, Color.red(backdrop), bA, a);
        int g = compositeChannel(Color.green(src), fA, Color.green(backdrop), bA, a);
        int b = compositeChannel(Color.blue(src), fA, Color.blue(backdrop), bA, a);

        return Color.argb(a, r, g, b);
    }

    public static int compositeChannel(int fg, int fgA, int bg, int bgA, int a)
    {
        // Blends the channels weighted by their alphas and normalizes by the result alpha,
        // returning 0 when a is 0 to avoid dividing by zero. Example: an opaque source (fgA=255)
        // gives fg·255·255/(255·255) = fg, so the backdrop drops out.
        return a == 0 ? 0 : (fg * 255 * fgA + bg * bgA * (255 - fgA)) / (a * 255);
    }

    /**
     * Set the alpha component of @param color to be @param alpha.
     */
    public static int setAlphaComponent(int color, int alpha)
    {
        if (alpha < 0 || alpha > 255)
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        // Keeps the low 24 RGB bits and places alpha in the top byte, so any old alpha is
        // discarded.
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
