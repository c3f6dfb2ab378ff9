package com.tibco.terr;

/**
 * Base class modeling meta-data for any TERR variable.
 */
public abstract class TerrData
{
    /**
     * Enumeration defining the set of TERR data types.
     */
    public static enum Type
    {
        /**
         * Data consisting of bytes ('raw' data).
         */
        BYTE,

        /**
         * Rectangular data ({@link com.tibco.terr.TerrList} of columns).
         */
        DATAFRAME,

        /**
         * Double precision floating point numbers.
         */
        DOUBLE,

        /**
         * Categorical data.
         */
        FACTOR,

        /**
         * Integer numbers.
         */
        INTEGER,

        /**
         * Generic list.
         */
        LIST,

        /**
         * Logical (boolean) data.
         */
        LOGICAL,

        /**
         * Character strings ('character' data).
         */
        STRING
    }

    /**
     * Optional string names for elements in the <code>data</code> array.
     */
    public String[] names = null;

    /**
     * Optional length override for the data.
     * 
     * {@link getLength()} will return this value instead of the actual length of the data array whenever 
     * {@link length} is non-negative and does not exceed the real length
     * of the data array. Applications creating R in-memory objects usually don't have to set this one.
     * One exception is for R data frames, see {@link TerrDataFrame}.
     */
    public int length = -1;

    /**
     * Flag indicating the storage for this object has been reused (or will be used again) in another
     * object.
     * 
     * This is set true by TERR to protect from life-cycle management problems in the Java/C boundary.
     */
    public boolean reused = false;

    /**
     * Return the type of this object
     * 
     * Subclasses overwrite this getType() to return their type.
     * 
     * @return this object's type
     */
    public abstract Type getType();

    /**
     * Get the number of elements in the {@link #data} array.
     * 
     * This method will return the number of elements in the {@link #data} array. 
     * 
     * @return the length of the {@link #data} array.
     */
    public abstract int getDataArrayLength();

    /**
     * Get the number of rows in the data.
     * 
     * This method will return the number of elements in the {@link #data} array.
     * If {@link #length} is non-negative and does not exceed the length of the data array,
     * the value of {@link #length} will be returned instead. 
     * 
     * @return the length of the {@link #data} array
     * @see #length
     */
    public int getLength()
    {
        // Subclasses report 0 for a null data array, so a blank object gives 0 here whatever
        // length holds.
        int dataLength = getDataArrayLength();

        // The override is used only when 0 <= length <= real length. With 5 elements, length 2
        // gives 2, length 7 gives 5, and the default -1 gives 5.
        if (this.length >= 0 && dataLength >= this.length)
        {
            return this.length;
        }

        return dataLength;
    }
}
