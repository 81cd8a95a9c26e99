package com.seldevia.server.impl.method.fulltext.migration;

import com.seldevia.fc.common.IDfId;

/**
 * ============================================================= 
 * Class representing Full-Text Create Events exceptions.
 */

public class FTCreateEventsException extends Exception
{    
	// ==============================================
	// === Static Exception creation methods.   ======
	// ================================================
	
	/**
	 * Create an exception for failing to close a file that has 
	 * an associated IO Exception.
	 */
	static final FTCreateEventsException failedToCloseFileException(String fileName, Throwable t)
	{
		// Factories that take a Throwable chain it as the cause and also copy its message into the
		// text, so a report line carries the error without the stack.
		return new FTCreateEventsException("IOException closing file file "
				+fileName+" : "+t.getMessage(), t);
	}
	
	/**
	 * Create an exception for failing to write to a file that has 
	 * an associated IO Exception.
	 */
	static final FTCreateEventsException failedToWriteToFileException(String id, String fileName, Throwable t)
	{
		return new FTCreateEventsException("Failed to write r_object_id '"+id+"' "+
				"to file "+fileName+" because of error: "+t.getMessage(), t);
	}
	
	/**
	 * Create an exception for failing to open a file that has 
	 * an associated IO Exception.
	 */
	static final FTCreateEventsException unableToOpenFileException(
			String fileName, String reason, Throwable t)
	{
		// Uses the caller's reason instead of the cause's message; the cause is still chained.
		return new FTCreateEventsException("Failed to open file named "+fileName+
				" because of "+reason, t);
	}
	
	/**
	 * Create an exception for DfException while executing the date query.
	 */
	static final FTCreateEventsException dateQueryException(String query, Throwable t)
	{
		return new FTCreateEventsException( "DfException while executing date query: "
				+query+", error:"+t.getMessage(), t);
	}
		
	/**
	 * Create an exception for trying to use nulldate as a high water mark value.
	 */
	static final FTCreateEventsException nullDateSentMarkException(String highWaterMarkId)
	{
		// No cause is attached because this comes from a value check, not a caught exception.
		return new FTCreateEventsException("The 'date_sent' field of the "+
				"high water mark dmi_queue_item ("+highWaterMarkId+") "+
				"cannot be nulldate");
	}
	
	/**
	 * Create an exception for DfException getting or setting the high water mark.
	 */
	static final FTCreateEventsException waterMarkException(String context, Throwable t)
	{
		// context is inserted as is, so "getting" gives "DfException getting high water mark:"
		// followed by the cause's message.
		return new FTCreateEventsException(
				"DfException "+context+" high water mark:"+t.getMessage(), t);
	}
	
	/**
	 * Create an exception for trying to get or set the high water mark when 
	 * a water mark query causes no high water mark to be found.
	 */
	static final FTCreateEventsException noWaterMarkException(String qualification)
	{
		return new FTCreateEventsException("No high water mark found for qualification: "+
				"\""+qualification+"\".");
	}
	
	/**
	 * Create an exception for DfException getting docbase session.
	 */
	static final FTCreateEventsException docbaseSessionException(String docbase, String user, Throwable t)
	{
		// If the cause has no message, string concatenation prints "null" after the colon.
		return new FTCreateEventsException("Cannot connect to to docbase \""+docbase+
				"\", as user \""+user+"\":"+t.getMessage(), t);
	}
	
	/**
	 * Create an exception for failing to generate a new session.
	 */
	static final FTCreateEventsException newSessionException(String docbase, Throwable t)
	{
		return new FTCreateEventsException("Cannot get new session from session "+
				"manager for docbase \""+docbase+"\":"+t.getMessage(), t);
	}
	
	/**
	 * Create an exception for DfException while event creating.
	 */
	static final FTCreateEventsException eventCreationException(IDfId id, Throwable t)
	{
		// id is dereferenced here, so a null id throws NullPointerException while building the
		// message.
		return new FTCreateEventsException( "Event creation for r_object_id "+
				id.getId()+" failed with error:"+t.getMessage(),  t);
	}
		
	/**
	 * Create a generic exception for an unexpected DfException.
	 */
	static final FTCreateEventsException makeUnexpectedDfExceptionException(String context, Throwable t)
	{
		return new FTCreateEventsException(
				"Unexpected DfException while "+context+", error: "+t.getMessage(), t);
	}
		
	/**
	 * Create an exception for unsupported features.
	 */
	static final FTCreateEventsException unsupportedFeatureException(String explanation)
	{
		return new FTCreateEventsException("Unsupported feature: "+explanation);
	}
	
	// ==============================================
	// ==== CONSTRUCTOR  ======
	// ===============================================
	
	
    /**
     * @param m - msg for exception, should not be null or of length 0.
     */
	private FTCreateEventsException(String m)
    {
        // Both constructors are private, so the static factories above are the only way to create
        // this exception.
        super( m );
    } 
	
	private FTCreateEventsException(String m, Throwable cause)
    {
        super( m, cause );
    } 
}
