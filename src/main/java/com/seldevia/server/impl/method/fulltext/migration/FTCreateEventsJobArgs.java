/*
 * Parses and validates the arguments of the create-events job and derives two settings from them:
 * reverse mode and the attribute that orders the objects. Optional values are normalized in the
 * constructor: a missing max_events_per_run becomes 0, missing booleans fall back to false, and
 * string arguments may stay null. full_reindex requires a high_water_mark_id that is a valid
 * object id; it switches reverse mode on and orders by r_modify_date instead of r_object_id.
 * toString builds the report text, masking the ticket and appending help text for the user
 * parameters.
 */
package com.seldevia.server.impl.method.fulltext.migration;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.methodserver.DfMethodArgumentException;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.DfStandardJobArguments;

/**
 * ============================================================= 
 *
 * Class for all Job Arguments in FTCreateEventsJob.
 *
 * ==============================================================
 */

public class FTCreateEventsJobArgs
   extends DfStandardJobArguments
{
    // CONSTANTS   
	
    public static final String          DOCBASE_NAME  = "docbase_name";    
    public static final String          USER_NAME  = "user_name";    
    public static final String          QUEUE_PERSON  = "queueperson";
    public static final String			WINDOW_INTERVAL = "window_interval";
    public static final String			TICKET = "ticket";
    public static final String			DOMAIN = "domain";
	
    // User parameters to the job.	
    public static final String			MAX_EVENTS_PER_RUN = "max_events_per_run";
    public static final String			FILE = "file";    
    public static final String			HIGH_WATER_MARK_ID = "high_water_mark_id";
    public static final String			MIN_DATE = "min_date";
    public static final String			MAX_DATE = "max_date";
    public static final String			CURRENT_ONLY = "current_only";  
    public static final String			FULL_REINDEX = "full_reindex";
    	
   /**
    * Constructor.
    *    
    * @param argMgr
    * @throws DfException
    */
   public FTCreateEventsJobArgs(DfMethodArgumentManager argMgr)
         throws DfMethodArgumentException, DfException
   {
      super(argMgr);

      // Parse the arguments.
      m_queuePerson	 = argMgr.getString(QUEUE_PERSON);      
      m_windowInterval  = argMgr.getInt(WINDOW_INTERVAL);      
      m_ticket  = argMgr.getString(TICKET);
      m_domain  = argMgr.getString(DOMAIN);
      
      // May be null.
      if (argMgr.getInt(MAX_EVENTS_PER_RUN) == null)
    	  m_maxEventsPerRun  = 0;
      else 
    	  m_maxEventsPerRun  = argMgr.getInt(MAX_EVENTS_PER_RUN);
      
      
      m_fileName  = argMgr.getString(FILE);
      m_highWaterMarkId  = argMgr.getString(HIGH_WATER_MARK_ID);
      m_minDate  = argMgr.getString(MIN_DATE);
      m_maxDate  = argMgr.getString(MAX_DATE);
      
      // Both flags stay false unless the caller explicitly provides them.
      m_currentOnly  = getBoolArg(argMgr, CURRENT_ONLY, 
						false);
      m_fullReindex  = getBoolArg(argMgr, FULL_REINDEX, 
						false);
      
      // Validate some arguments.
      if (m_windowInterval == null)
         throw new DfException(WINDOW_INTERVAL + 
            " must be provided.");
      else if ((m_windowInterval != null) && 
                 ((m_windowInterval.intValue() > 123456) || 
                  (m_windowInterval.intValue() < 0)))
         throw new DfException(WINDOW_INTERVAL + 
            " must be between 0 and 123456.");
      
      IDfId waterMarkId = null;
      
      // An empty string counts as absent, so waterMarkId stays null; a non-empty value must parse
      // as an object id or the constructor throws.
      if ((argMgr.getString(HIGH_WATER_MARK_ID) != null) &&
    	  (argMgr.getString(HIGH_WATER_MARK_ID).length() > 0))
      {
    	  waterMarkId = new DfId(m_highWaterMarkId);
    	  if (!waterMarkId.isObjectId())
         throw new DfException(HIGH_WATER_MARK_ID + " specified ''" + m_highWaterMarkId +
        		 "' is not a proper object id.");          	  
      }
      
      // normal-mode
      boolean reverseMode = false;
      String objectOrder = "r_object_id";
      
      // re-index mode
      if (m_fullReindex){
    	  // Re-index mode requires special arguments
    	  if (waterMarkId != null)
    		  reverseMode  =  true;    
    	  else
    		  throw new DfException("In full_reindex mode," +
    				  " high_water_mark_id must be specified");    	  
    	  objectOrder = "r_modify_date";
      }
      
      // The derived values go through locals so that each final field is assigned exactly once on
      // every path.
      m_reverseMode = reverseMode;
      m_objectOrder = objectOrder;
      
      // Verify all arguments were parsed.
      argMgr.checkForUnsupportedArguments();      
   }
   
   /**
    * Gets the given boolean argument value.
    *
    */
   private boolean getBoolArg(DfMethodArgumentManager argMgr,
                              String argName, boolean defaultVal)
                           throws DfMethodArgumentException
   {
      // The default applies only when the argument is absent; a provided value always wins, even
      // when it equals the default.
      boolean b = defaultVal;
      
      if (argMgr.isArgumentProvided(argName))
         b = argMgr.getBoolean(argName);

      return b;
   }
     
   
   /**
    * Gets a pretty representation of this object.
    *
    */
   public String toString()
   {
      String EOL = System.getProperty("line.separator");
      StringBuffer sb = new StringBuffer();

      sb.append(EOL).append(EOL);
      sb.append("FTCreateEventsJob").append(EOL);
      sb.append(EOL);
      sb.append("This job generates events for objects created/modified in between " + 
    		  "an IndexAgent migration and a complete upgrade.").append(EOL);
      sb.append(EOL).append(EOL);      
      sb.append("Job Arguments:").append(EOL).append(EOL);
      
      sb.append("(" + super.toString() + ")" + EOL);
      sb.append(QUEUE_PERSON     ).append("=").append(getQueuePerson()).append(EOL);
      sb.append(WINDOW_INTERVAL  ).append("=").append(getWindowInterval()).append(EOL);
      // A set ticket prints as asterisks and an absent one as "null", so the report never shows
      // the ticket value.
      sb.append(TICKET).append("=").append(getTicket() == null ? null : "********").append(EOL);
      sb.append(DOMAIN).append("=").append(getDomain()).append(EOL);      
      sb.append(MAX_EVENTS_PER_RUN).append("=").append(getMaxEventsPerRun()).append(EOL);
      sb.append(FILE             ).append("=").append(getFileName()).append(EOL);
      sb.append(HIGH_WATER_MARK_ID	 ).append("=").append(getHighWaterMarkId()).append(EOL);
      sb.append(MIN_DATE      ).append("=").append(getMinDate()).append(EOL);
      sb.append(MAX_DATE     ).append("=").append(getMaxDate()).append(EOL);
      sb.append(CURRENT_ONLY     ).append("=").append(getCurrentOnly()).append(EOL);
      sb.append(FULL_REINDEX     ).append("=").append(getFullReindex()).append(EOL);
      sb.append(EOL).append(EOL);
      
      // Help text for the user-facing parameters, printed after their current values.
      sb.append("Job Argument details:").append(EOL).append(EOL);
      sb.append(FILE).append(" - The name of file to write object ids, instead of creating events.").append(EOL).append(EOL);
      sb.append(MAX_EVENTS_PER_RUN).append(" - The number of events generated  in one run of this job, " +
    		  "if not specified no limit enforced.").append(EOL).append(EOL);      
      sb.append(HIGH_WATER_MARK_ID).append(" - ID of high water mark to use for getting date," +
    		  " if not specified ").append(" will query for the most recently created dmi_queue_item with item_name").
    		  append(" 'Full-text re-index high water mark' and task_state 'done'.").append(EOL).append(EOL);
      sb.append(MAX_DATE).append(" - Date to override water mark's date max value," +
    		  " expected in the format").append("" +
    				  " DATE('01/14/2005 21:53:08','mm/dd/yyyy hh:mi:ss') ").append(EOL).append(EOL);      
      sb.append(MIN_DATE ).append(" Date to override water mark's date max value," +
    		  " expected in the format").append("" +" DATE('01/14/2005 21:53:08','mm/dd/yyyy hh:mi:ss') ")
    		  .append(EOL).append(EOL);      
      sb.append(CURRENT_ONLY).append(" - Boolean: if true, only current versions are indexed." +
    		  "  Default: false ").append(EOL).append(EOL);      
      // In this class full_reindex only requires high_water_mark_id and sets reverse mode and the
      // r_modify_date order.
      sb.append(FULL_REINDEX).append(" - Boolean: if true, the following parameters are implicitly set. " +
    		  " Default: false ").append(EOL).append(EOL);      
      
      return sb.toString();
   }
      
   // Simple getters
   public String getQueuePerson()        { return m_queuePerson; } 
   private Integer	getWindowInterval()      { return m_windowInterval; }
   public String getTicket()        { return m_ticket; }
   public String getDomain()        { return m_domain; }
   /**
    * Never negative when unset; 0 means no per-run limit.
    */
   public int getMaxEventsPerRun()        { return m_maxEventsPerRun; }
   public String getFileName()        { return m_fileName; }
   public String getHighWaterMarkId()        { return m_highWaterMarkId; }
   public String getMinDate()        { return m_minDate; }
   public String getMaxDate()        { return m_maxDate; }
   public boolean getCurrentOnly()        { return m_currentOnly; }
   /**
    * True only when full_reindex was requested with a valid high water mark id.
    */
   public boolean getReverseMode()        {return m_reverseMode;}
   public boolean getFullReindex()        {return m_fullReindex;}
   /**
    * "r_object_id" by default and "r_modify_date" under full_reindex; FTCreateEventsJobImpl passes
    * it to the date query and, when a per-run limit stops a run early, also stores the last date
    * in the high water mark for r_modify_date order, which requires reverse mode.
    */
   public String getObjectOrder()        {return m_objectOrder;}
   
    
   // ==============================================  
   // =========== Member variables  ================
   // ==============================================
   
   private final String  m_queuePerson;
   private final Integer  m_windowInterval;
   private final String	m_ticket;
   private final String	m_domain;
   private final int m_maxEventsPerRun;
   private final String	m_fileName;
   private final String	m_highWaterMarkId;
   private final String	m_minDate;
   private final String	m_maxDate;
   private final boolean 	m_currentOnly;
   /**
    * Derived in the constructor rather than read directly from any single argument.
    */
   private final boolean 	m_reverseMode;
   private final String 	m_objectOrder;
   private final boolean 	m_fullReindex;
}
