package com.tibco.terr;

/**
 * Defines a container for integer vectors.
 */
public class TerrInteger extends TerrData
{
    /**
     * Internal representation for missing integral values.
     */
    public static final int NA = Integer.MIN_VALUE;

    /**
     * Data array.
     */
    public int[] data;

    /**
     * Construct the object.
     */
    public TerrInteger()
    {
    }

    /**
     * Construct the object.
     * 
     * @param names Name vector
     * @param data Data array
     */
    public TerrInteger(String[] names, int[] data)
    {
        super();
        this.names = names;
        // The array is stored as given, not copied, so later changes by the caller show through
        // this object.
        this.data = data;
    }

    /**
     * Construct the object.
     * 
     * With this constructor no name vector is specified.
     * 
     * @param data Data array
     */
    public TerrInteger(int[] data)
    {
        this(null, data);
    }

    /**
     * Construct the object.
     * 
     * With this constructor no name vector is specified.
     * The data object has a length of one.
     * 
     * @param data An integer value
     */
    public TerrInteger(int data)
    {
        // Wraps the single value in a one-element array, giving a scalar of length 1.
        this(null, new int[] { data });
    }

    /**
     * Return the length of the {@link #data} array.
     * 
     * @return the length of the {@link #data} array
     * 
     * @see com.tibco.terr.TerrData#getDataArrayLength()
     */
    @Override
    public int getDataArrayLength()
    {
        // A null data array counts as length zero, so a blank object reports 0 rather than
        // throwing.
        return ( this.data == null ? 0 : this.data.length );
    }

    /**
     * Return the type of the object.
     * 
     * @return Type#INTEGER
     * 
     * @see com.tibco.terr.TerrData#getType()
     */
    @Override
    public TerrData.Type getType()
    {
        return TerrData.Type.INTEGER;
    }
}
