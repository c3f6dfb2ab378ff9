package com.tibco.terr;

/**
 * Defines a container for numeric vectors.
 */
public class TerrDouble extends TerrData
{
    /**
     * Data array.
     */
    public double[] data;

    /**
     * Construct the object.
     */
    public TerrDouble()
    {

    }

    /**
     * Construct the object.
     * 
     * @param names Name vector
     * @param data Data array
     */
    public TerrDouble(String[] names, double[] data)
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
     * @param data Data array
     */
    public TerrDouble(double[] data)
    {
        this(null, data);
    }

    /**
     * Construct the object.
     * 
     * @param data A single double value
     */
    public TerrDouble(double data)
    {
        // Wraps the single value in a one-element array, giving a scalar of length 1.
        this(null, new double[] { data });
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
        // A null data array counts as length zero.
        return ( this.data == null ? 0 : this.data.length );
    }

    /**
     * Return the type for this object.
     * 
     * @return {@link Type#DOUBLE}
     * 
     * @see com.tibco.terr.TerrData#getType()
     */
    @Override
    public TerrData.Type getType()
    {
        return TerrData.Type.DOUBLE;
    }
}
