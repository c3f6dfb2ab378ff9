package com.tibco.terr;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Represents a <code>factor</code> vector in an external client.
 * 
 * In TERR a factor vector is implemented as an array of integers, and the factor levels
 * are transferred as a separate array of {@link String} objects. The factor level data
 * are one-based, that is, a zero in the integers in {@link #data} represent a missing value,
 * a one represents the first level, a two the second level, and so on.
 */
public class TerrFactor extends TerrInteger
{
    /**
     * Factor levels.
     */
    public TerrString levels;

    /**
     * Construct the [blank] object.
     * 
     * To specify {@link #levels} immediately,
     * use the constructor {@link TerrFactor(String[], int[], TerrString)}
     */
    public TerrFactor()
    {
    }

    /**
     * Construct the object.
     * 
     * @param names Name vector
     * @param data Data array
     * @param levels Factor levels
     */
    public TerrFactor(String[] names, int[] data, TerrString levels)
    {
        super();
        this.names = names;
        this.data = data;
        this.levels = levels;
    }

    /**
     * Construct an object.
     * 
     * @param data Data array
     * @param levels Factor levels
     */
    public TerrFactor(int[] data, TerrString levels)
    {
        // This constructor leaves names null. Codes in data are 1-based indexes into levels, with
        // 0 meaning missing.
        this.data = data;
        this.levels = levels;
    }

    /**
     * Return the type of the object.
     * 
     * @return Type#FACTOR
     * 
     * @see com.tibco.terr.TerrData#getType()
     */
    @Override
    public Type getType()
    {
        return TerrData.Type.FACTOR;
    }

    /**
     * Create a new factor object.
     * 
     * @param strings Input strings
     * 
     * @return a {@link TerrFactor} converted from strings
     */
    public static TerrFactor create(String[] strings)
    {
        // sort the strings so we can find distinct values
        String[] stringsCopy = Arrays.copyOf(strings, strings.length);
        // Sorting a copy keeps the caller's order for the code lookup below. nullsFirst lets nulls
        // sort without throwing and groups them at the front. A null strings array throws
        // NullPointerException here.
        Arrays.sort(stringsCopy, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

        // count the level
        int levelsCount = 0;
        for (int i = 0; i < stringsCopy.length; i++)
        {
            String s = stringsCopy[i];
            if (s == null)
            {
                continue;
            }
            // After sorting, a value differs from its predecessor only at the first copy of each
            // distinct string. For example, {"b","a",null,"a"} sorts to {null,"a","a","b"} and
            // counts 2 levels.
            String s2 = (i < 1 ? null : stringsCopy[i - 1]);
            if (!s.equals(s2))
            {
                levelsCount++;
            }
        }

        String[] levels = new String[levelsCount];
        int j = 0;
        // Repeats the counting test exactly, so levels fills all levelsCount slots, in sorted
        // order.
        for (int i = 0; i < stringsCopy.length; i++)
        {
            String s = stringsCopy[i];
            if (s == null)
            {
                continue;
            }
            String s2 = (i < 1 ? null : stringsCopy[i - 1]);
            if (!s.equals(s2))
            {
                levels[j++] = s;
            }
        }

        // create factor data: do a linear search over the levels

        int[] data = new int[strings.length];
        // Continuing the example, {"b","a",null,"a"} with levels {"a","b"} becomes {2,1,0,1}. The
        // lookup costs one scan of levels per element.
        for (int i = 0; i < strings.length; i++)
        {
            String s = strings[i];
            // A null element keeps code 0, the factor missing value, not TerrInteger.NA.
            if (s == null)
            {
                // leave as missing
                continue;
            }
            for (int k = 0; k < levels.length; k++)
            {
                if (levels[k].equals(s))
                {
                    // add one to get to 1-based indexing
                    data[i] = k + 1;
                    break;
                }
            }
        }

        return new TerrFactor(data, new TerrString(levels));
    }
}
