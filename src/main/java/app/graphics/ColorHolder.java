/*
 * Exposes one shared ThreadLocal, so each thread sets and reads its own value.
 */
package app.graphics;

public abstract class ColorHolder
{
    public static final ThreadLocal CACHE = new ThreadLocal<>();
}
