/*
 * Reads this job's own three arguments from the method argument manager on top of the standard job
 * arguments, and validates them in the constructor. Construction fails with a DfException when
 * window_interval is missing or out of range, or when collection_path is missing. toString renders
 * the base arguments and then the three values for the job report.
 */
package com.seldevia.server.impl.method.fulltext.admin;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.methodserver.DfMethodArgumentException;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.DfStandardJobArguments;

/**
 * ============================================================= 
 * Wrapper class for all Job Arguments.
 *
 * ==============================================================
 */

public class FTOptimizeIndexJobArgs extends DfStandardJobArguments
{
	// CONSTANTS   
	// Argument names.
    public static final String          QUEUE_PERSON  = "queueperson";    
    public static final String			WINDOW_INTERVAL = "window_interval";    	
    public static final String			COLLECTION_PATH = "collection_path"; 
        
   /**
    * Constructor.    
    * @param argMgr
    * @throws DfException
    */
   public FTOptimizeIndexJobArgs(DfMethodArgumentManager argMgr)
         throws DfMethodArgumentException, DfException
   {
      super(argMgr);
      
      // Parse the arguments.

      m_queuePerson	    = argMgr.getString(QUEUE_PERSON);      
      // A null result is treated as "not provided" by the validation below.
      m_windowInterval  = argMgr.getInt(WINDOW_INTERVAL);
      m_collectionPath  = argMgr.getString(COLLECTION_PATH);      
      
      // Validate the arguments.
      if (m_windowInterval == null)
         throw new DfException(WINDOW_INTERVAL + 
            " must be provided.");
      else if ((m_windowInterval.intValue() > 123456) || 
               (m_windowInterval.intValue() < 0))
         throw new DfException(WINDOW_INTERVAL + 
            " must be between 0 and 123456.");      
      if (m_collectionPath == null)
         throw new DfException(COLLECTION_PATH + 
                               " must be provided.");           
      
      // Verify all arguments were parsed.
      argMgr.checkForUnsupportedArguments();            
   }
   
   public String toString()
   {
      String EOL = System.getProperty("line.separator");
      StringBuffer sb = new StringBuffer();
      
      sb.append("FTOptimizeIndex Job Arguments:" + EOL);
      // The base arguments are wrapped in parentheses on their own line ahead of this job's
      // values.
      sb.append("(" + super.toString() + ")" + EOL);
      sb.append(COLLECTION_PATH) .append("=").append(m_collectionPath).append(EOL);
      sb.append(QUEUE_PERSON)    .append("=").append(getQueuePerson()).append(EOL);
      sb.append(WINDOW_INTERVAL) .append("=").append(getWindowInterval()).append(EOL);
      
      return sb.toString();
   }
      
   // Simple getters
   public String getQueuePerson()        { return m_queuePerson; }
   /**
    * Private because only toString uses it; callers of this class read the collection path and the
    * queue person only.
    */
   private Integer	getWindowInterval()      { return m_windowInterval; } 
   public String getCollectionPath()    { return m_collectionPath; }
  
   // ==============================================  
   // =========== Member variables  ================
   // ==============================================
   
   private final String  m_queuePerson;
   private final Integer  m_windowInterval;
   private final String m_collectionPath;
}
