package com.tibco.terr;

/**
 * Represents a <code>logical</code> vector.
 * 
 * In TERR a logical vector is implemented as a byte array. An R logical data element
 * has three possible values. Constants representing the internal byte values are
 * created as fields in this class, see {@link #TRUE}, {@link #FALSE} and {@link #NA}.
 */
public class TerrLogical extends TerrData
{
    /**
     * Constant for logical value <code>TRUE</code>.
     */
    public static final byte TRUE = 1;

    /**
     * Constant for logical value <code>FALSE</code>.
     */
    public static final byte FALSE = 0;

    /**
     * Constant for logical value <code>NA</code>.
     */
    public static final byte NA = -1;

    /**
     * Data array.
     */
    public byte[] data;

    /**
     * Construct the object.
     */
    public TerrLogical()
    {

    }

    /**
     * Construct the object.
     * 
     * @param names Name vector
     * @param data Data array
     */
    public TerrLogical(String[] names, byte[] data)
    {
        super();
        this.names = names;
        // The bytes are stored as given. Values other than TRUE, FALSE and NA are not checked.
        this.data = data;
    }

    /**
     * Construct the object.
     * 
     * @param data Data array
     */
    public TerrLogical(byte[] data)
    {
        this(null, data);
    }

    /**
     * Construct the object.
     * 
     * @param data A single logical value as a byte
     */
    public TerrLogical(byte data)
    {
        // Wraps the single value in a one-element array, giving a scalar of length 1.
        this(null, new byte[] { data });
    }

    /**
     * Construct the object.
     * 
     * @param names Name vector
     * @param data Data array
     */
    public TerrLogical(String[] names, boolean[] data)
    {
        // This does not chain to another constructor. A null boolean array leaves data null, so
        // the length is 0.
        this.names = names;
        if (data != null)
        {
            byte[] realData = new byte[data.length];
            for (int i = 0; i < data.length; i++)
            {
                // Maps true to 1 and false to 0, so this path never produces NA. For example,
                // {true,false} becomes {1,0}.
                realData[i] = data[i] ? TerrLogical.TRUE : TerrLogical.FALSE;
            }
            this.data = realData;
        }
    }

    /**
     * Construct the object.
     * 
     * @param data Data array
     */
    public TerrLogical(boolean[] data)
    {
        this(null, data);
    }

    /**
     * Construct the object.
     * 
     * @param data A single {@link boolean} value
     */
    public TerrLogical(boolean data)
    {
        this(null, new boolean[] { data });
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
     * @return {@link Type#LOGICAL}
     * 
     * @see com.tibco.terr.TerrData#getType()
     */
    @Override
    public TerrData.Type getType()
    {
        return TerrData.Type.LOGICAL;
    }
}
