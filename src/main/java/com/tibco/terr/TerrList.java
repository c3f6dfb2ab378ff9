package com.tibco.terr;

/**
 * An implementation of the <a href="http://www.r-project.org">R language</a> <code>list</code> type.
 */
public class TerrList extends TerrData
{
    /**
     * The data array.
     */
    public TerrData[] data;

    /**
     * Construct the object.
     */
    public TerrList()
    {

    }

    /**
     * Construct the object.
     * 
     * @param names Name vector
     * @param data An array of {@link TerrData} objects
     */
    public TerrList(String[] names, TerrData[] data)
    {
        super();
        this.names = names;
        // The element array is stored as given, not copied. Elements may be any TerrData,
        // including null.
        this.data = data;
    }

    /**
     * Construct the object.
     * 
     * @param data An array of {@link TerrData} objects
     */
    public TerrList(TerrData[] data)
    {
        this(null, data);
    }

    /**
     * Construct the object.
     * 
     * @param data a single {@link TerrData} object
     */
    public TerrList(TerrData data)
    {
        // Wraps the single element in a one-element array, giving a list of length 1.
        this(null, new TerrData[] { data });
    }

    /**
     * Return the length of the {@link #data} array.
     * 
     * @return the length of the {@link #data} array
     */
    @Override
    public int getDataArrayLength()
    {
        // A null data array counts as length zero, so a blank list reports 0.
        return ( this.data == null ? 0 : this.data.length );
    }

    /**
     * Return the type of this object.
     * 
     * @return {@link Type#LIST}
     */
    @Override
    public Type getType()
    {
        return TerrData.Type.LIST;
    }
}
