package com.tibco.terr;

/**
 * Defines a container for String vectors.
 */
public class TerrString extends TerrData
{
    /**
     * The data array.
     */
    public String[] data;

    /**
     * Construct the object.
     */
    public TerrString()
    {

    }

    /**
     * Construct the object.
     * 
     * @param names Name vector
     * @param data Data array
     */
    public TerrString(String[] names, String[] data)
    {
        super();
        this.names = names;
        // The array is stored as given, not copied. Elements may be null.
        this.data = data;
    }

    /**
     * Construct the object.
     * 
     * @param data Data array
     */
    public TerrString(String[] data)
    {
        this(null, data);
    }

    /**
     * Construct the object.
     * 
     * @param data A single {@link String} value
     */
    public TerrString(String data)
    {
        // A single null string still gives a vector of length 1.
        this(null, new String[] { data });
    }

    /**
     * Return the length of the data array.
     * 
     * @return the length of the data array
     * @see com.tibco.terr.TerrData#getDataArrayLength()
     */
    @Override
    public int getDataArrayLength()
    {
        // A null data array counts as length zero, so a blank object reports 0.
        return ( this.data == null ? 0 : this.data.length );
    }

    /**
     * Return the type of this object.
     * 
     * @return {@link Type#STRING}
     */
    @Override
    public TerrData.Type getType()
    {
        return TerrData.Type.STRING;
    }
}
