package com.tibco.terr;

/**
 * The definition of an R data frame.
 */
public class TerrDataFrame extends TerrList
{
    /**
     * Construct the object.
     */
    public TerrDataFrame()
    {

    }

    /**
     * Construct the object.
     * 
     * @param names Name vector
     * @param data An array of {@link TerrData} objects
     */
    public TerrDataFrame(String[] names, TerrData[] data)
    {
        super();
        this.names = names;
        // The column array is stored as given, not copied; entries may be null.
        this.data = data;
    }

    /**
     * Return the type of the container.
     * 
     * @return {@link Type#DATAFRAME}
     * @see com.tibco.terr.TerrData#getType()
     */
    @Override
    public Type getType()
    {
        return Type.DATAFRAME;
    }

    /**
     * Get the maximum of all column lengths.
     * 
     * @return maximum column length
     */
    public int getMaxColumnLength()
    {
        int maxColumnLength = 0;
        // The column count comes from getLength(), so a length override limits how many columns
        // are scanned. It never exceeds data.length, so the index stays in range.
        int columnCount = this.getLength();

        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++)
        {
            TerrData column = this.data[columnIndex];

            // Null columns are skipped. With no columns, or only null ones, the result is 0.
            if (column != null)
            {
                int columnLength = column.getLength();
                if (columnLength > maxColumnLength)
                {
                    maxColumnLength = columnLength;
                }
            }
        }

        return maxColumnLength;
    }
}
