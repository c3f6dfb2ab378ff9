package com.tibco.terr;

/**
 * Represents a <code>raw</code> vector in an external client.
 * 
 * In TERR a raw vector is implemented as a byte array.
 */
public class TerrByte extends TerrData
{
    /**
     * Data array.
     */
    public byte[] data = null;

    /**
     * Construct the [blank] object.
     */
    public TerrByte()
    {
    }

    /**
     * Construct the object.
     * 
     * @param names  Name vector
     * @param data   Data array
     */
    public TerrByte(String[] names, byte[] data)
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
     * The constructor which does not take names can bew used if names are not required.
     * 
     * @param data   Data array
     */
    public TerrByte(byte[] data)
    {
        this(null, data);
    }

    /**
     * Construct the object.
     * 
     * This constructor builds a scalar (single value) TERR object.
     * 
     * @param data   A single raw value
     */
    public TerrByte(byte data)
    {
        // Wraps the single value in a one-element array, giving a scalar of length 1.
        this(null, new byte[] { data });
    }

    /**
     * Return the length of the data array.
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
     * Return the type of this object.
     * 
     * @see com.tibco.terr.TerrData#getType()
     */
    @Override
    public TerrData.Type getType()
    {
        return TerrData.Type.BYTE;
    }
}
