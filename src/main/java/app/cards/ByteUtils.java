/*
 * Static helpers for byte arrays and small utility tasks: in-place insertion sorts, one plain and
 * one keyed through a lookup table, an inclusive rectangle hit test, row-by-row copying and
 * filling, "%1%"/"%2%" placeholder substitution, and shuffling a sub-range. The methods share no
 * state and can be called in any order; each sort or shuffle changes the caller's array in place.
 */
package app.cards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ByteUtils
{
    public static final int ZERO = 0;

    static
    {
        new AtomicLong();
    }

    /**
     * Sorts ascending by signed byte value by swapping each new element left until it is no longer
     * smaller; the strict comparison keeps equal values in order. Example {3,-1,2}: i=1 swaps to
     * {-1,3,2}, i=2 swaps to {-1,2,3}, then 2 < -1 fails and the loop breaks.
     */
    public static void insertionSort(byte[] array)
    {
        for (int i = 1; i < array.length; i++)
        {
            int j = i;
            while (j > 0)
            {
                if (array[j] < array[j - 1])
                {
                    byte lower = array[j];
                    array[j] = array[j - 1];
                    array[j - 1] = lower;
                } else
                    break;

                j--;
            }
        }
    }

    /**
     * Insertion sort of the first size + 1 entries, keyed by the table value of each entry;
     * negative entries are compared by their own value.
     */
    public static void sortByTable(byte[] array, int size, boolean unassignedFirst, byte[] table)
    {
        for (int i = 1; i < size + 1; i++)
        {
            int j = i;
            // True orders keys ascending, false descending; in both cases equal keys keep their
            // relative order. Each nonnegative entry is an index into table, so it must be below
            // table.length. Example: table={5,1}, array={0,1,-1}, size 1, ascending: keys 5 and 1
            // swap to {1,0,-1}, and index 2 is never touched.
            if (unassignedFirst)
            {
                while (j > 0)
                {
                    if ((array[j] < 0 ? array[j] : table[array[j]]) < (array[j - 1] < 0 ? array[j - 1] : table[array[j - 1]]))
                    {
                        byte lower = array[j];
                        array[j] = array[j - 1];
                        array[j - 1] = lower;
                    } else
                        break;

                    j--;
                }
            } else
            {
                while (j > 0)
                {
                    if ((array[j] < 0 ? array[j] : table[array[j]]) > (array[j - 1] < 0 ? array[j - 1] : table[array[j - 1]]))
                    {
                        byte lower = array[j];
                        array[j] = array[j - 1];
                        array[j - 1] = lower;
                    } else
                        break;

                    j--;
                }
            }
        }
    }

    public static boolean inRect(int x, int y, int rectx, int recty, int rectSizeX, int rectSizeY)
    {
        // Both edges are inclusive, so the hit area is rectSizeX+1 by rectSizeY+1. Example: rectx
        // 10 with size 5 accepts x from 10 through 15.
        return x >= rectx && x <= rectx + rectSizeX && y >= recty && y <= recty + rectSizeY;
    }

    public static void copyArrays(byte[][] source, byte[][] destination)
    {
        for (int a = 0; a < source.length; a++)
        {
            byte[] s = source[a];
            byte[] d = destination[a];
            // A failure on one row, such as a null row or a destination row shorter than its
            // source row, is swallowed and the loop moves to the next row. Destination must still
            // have at least source.length rows, because that lookup sits outside the try.
            try
            {
                System.arraycopy(s, 0, d, 0, s.length);
            } catch (Exception e)
            {
            }
        }
    }

    public static void fill(byte[] array, byte value)
    {
        for (int i = 0; i < array.length; i++)
            array[i] = value;
    }

    public static String replacePlaceholder(String src, String replacement1)
    {
        // A failure, for example a null src, comes back as the exception's text rather than being
        // thrown.
        try
        {
            return src.replace("%1%", replacement1);
        } catch (Exception e)
        {
            return e.toString();
        }
    }

    public static String replacePlaceholders(String src, String replacement1, String replacement2)
    {
        try
        {
            // "%1%" is replaced first, so any "%2%" inside replacement1 is replaced as well.
            return replacePlaceholder(src, replacement1).replace("%2%", replacement2);
        } catch (Exception e)
        {
            return e.toString();
        }
    }

    public static void shuffleRange(byte[] array, int start, int size)
    {
        // A range outside the array or a size of zero or less leaves the array unchanged; the
        // values are boxed into a list because Collections.shuffle works only on lists.
        if (start >= 0 && start + size <= array.length)
            if (size > 0)
            {
                List<Byte> bytes = new ArrayList<Byte>();

                for (int x = start; x < start + size; x++)
                    bytes.add(array[x]);

                Collections.shuffle(bytes);

                for (int x = start, y = 0; x < start + size; x++, y++)
                    array[x] = bytes.get(y);
            }
    }
}
