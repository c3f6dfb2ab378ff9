package com.tibco.terr;

/**
 * Encapsulates a TERR vector of type double.
 * 
 * TERR supports using its own NA value (@link TerrDouble.NA) as well
 * as the standard Java Nan value (@link Double.NaN).
 * 
 */
public class TerrDouble extends TerrData
{
	//
	// Bit pattern of the TERR NA value.
	//
	private final static long NA_PATTERN = 0x7FF00000000007A2L; 
	
	public static final double NA = Double.longBitsToDouble(NA_PATTERN);
	public static final double NaN = Double.NaN;
	public static final double POSITIVE_INFINITY = Double.POSITIVE_INFINITY;
	public static final double NEGATIVE_INFINITY = Double.NEGATIVE_INFINITY;
	
	//
	// The TERR NA value is itself a NaN, so it can only be told apart
	// from other NaNs by checking for the exact bit pattern.
	//
	public static boolean isNaN(double v)
	{
		// This is also true for TERR NA, because NA is a NaN.
		return Double.isNaN(v);
	}

	public static boolean isTerrNA(double v)
	{
		// NaN never equals itself under ==, so the raw bits are compared instead. doubleToLongBits
		// would collapse every NaN to one pattern and lose the NA payload.
		return Double.doubleToRawLongBits(v) == NA_PATTERN;
	}
	
	public static boolean isTerrNaN(double v)
	{
		// This is true only for NaNs whose bits differ from NA_PATTERN.
		return Double.isNaN(v) && !isTerrNA(v);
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
		// Null data reports a length of 0 rather than throwing.
		return(this.data != null) ? this.data.length : 0;
	}
	
    /**
     * Return the type for this object.
     * 
     * @return {@link Type#DOUBLE}
     * 
     * @see com.tibco.terr.TerrData#getType()
     */
    @Override
    public Type getType()
    {
        return Type.DOUBLE;
    }
    
    /**
     * Constructor.
     */
    public TerrDouble()
    {
    }
    
    /**
     * Constructor.
     * 
     * @param names         the names contained in the vector.
     * @param data          the double values in the vector.
     */
    public TerrDouble(String[] names, double[] data)
    {
        this.names  = names;
        // The arrays are kept, not copied, so later changes made by the caller show through.
        this.data   = data;
    }
        
    /**
     * Constructor.
     * 
     * @param data          the double values in the vector.
     */
    public TerrDouble(double[] data)
    {
        this(null, data);
    }
    
    /**
     * Constructor.
     * 
     * @param data          the single double value in the vector.
     */
    public TerrDouble(double data)
    {
        this(null, new double[1]);
        // A single value becomes a one-element vector with no names.
        this.data[0] = data;
    }
    
    
    /**
     * Data array.
     */
    public double[] data;
}
