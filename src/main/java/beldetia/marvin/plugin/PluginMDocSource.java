package beldetia.marvin.plugin;

import beldetia.license.LicenseException;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;

/**
 * Exposes an iterator of MDocument objects as a forward-only document source with an optional
 * record limit.
 */
public class PluginMDocSource extends MDocSource
{
	private Iterator iterator = null;
	/**
	 * -1 means no limit. limitRecordCount only tightens it: 100 then 50 gives 50, and 100 then 200
	 * stays 100. Passing -1 when a limit is set gives -1 and removes the limit.
	 */
	private int maxCount = 0;
	private int currentCount = 0;

	public PluginMDocSource( Iterator iterator, int count )
	{
		this.iterator = iterator;
		maxCount = count;
	}


	/**
	 *  Limits number of total records.
	 *
	 * @param  count  new count
	 */
	public void limitRecordCount( int count )
	{
		// -1 means no previous limit
		maxCount = ( maxCount == -1 ) ? count : Math.min( maxCount, count );
	}


	/**
	 *  Reads next record
	 *
	 * @return                  MDocument loaded
	 * @exception  IOException  if IO exception is thrown
	 */
	public MDocument nextDoc() throws IOException
	{
		// Returns null once the iterator ends or the limit is reached.
		if ( iterator.hasNext() && ( maxCount == -1 || currentCount < maxCount ) )
		{
			// Counted before next(), so an item that throws still counts.
			++currentCount;

			try
			{
				return (MDocument) iterator.next();
			}
			catch (LicenseException ex)
			{
				// Only the message of the license failure is kept.
				throw new IOException(ex.getMessage());
			}
		}

		return null;
    }


    /**
     *  Skips a record and returns true if more records can be accessed after.
     *
     * @return                  True if more records can be accessed after skip
     * @exception  IOException  if IO exception is thrown
     */
    public boolean skipRecord() throws IOException
    {
    	nextDoc();

    	return !isEndReached();
    }


	/**
	 *  This source cannot be rewound.
	 *
	 * @return    false
	 */
	public boolean isRewindable() {
	    return false;
	}


	/**
	 *  Seeking is not supported; does nothing.
	 *
	 * @param  index           The new index value
	 * @param  pmonitor        progress monitor
	 */
	public void seekRecord( int index, MProgressMonitor pmonitor ) throws EOFException, IOException {
		return;
	}


	/**
	 *  Seeking is not supported; does nothing.
	 *
	 * @param  index  The new index value
	 */
    protected void seekVisitedRecord( int index ) throws IOException {
    }


    /**
     *  Returns true if end of stream is reached.
     *
     * @return    The endReached value
     */
    public boolean isEndReached()
    {
    	return !iterator.hasNext() || ( maxCount != -1 && currentCount >= maxCount );
    }


    /**
     *  Returns total record count read from stream.
     *
     * @return    The recordCount value
     */
    public int getRecordCount()
    {
    	return currentCount;
    }


    /**
     *  Returns maximum record count to return.
     *
     * @return    The recordCountMax value
     */
    public int getRecordCountMax()
    {
    	return maxCount;
    }


    /**
     *  Returns a rough estimation of records estimated to be in the input.
     *
     * @return    items count
     */
    public int estimateNumRecords()
    {
    	// Is -1 when there is no limit.
    	return maxCount;
    }
}
