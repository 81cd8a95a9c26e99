package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.install.SysObjectWaterMark;
import com.seldevia.server.impl.fulltext.indexagent.status.IResourceCounters;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * SysObject and Acl based water mark impl
 */
public class WaterMark implements IWaterMark
{
	
	public static final String DM_SYSOBJECT_E_VERSION_MISMATCH =
		"DM_SYSOBJECT_E_VERSION_MISMATCH";
  
  static private final String TOTAL_DOCS = "Total Docs";
  static private final String PROCESSED_DOCS = "Processed Docs";

  

    /**
     * Constructor.
     */
    public WaterMark() {
    	// With no type name, the types to index are read from the water mark object.
    	m_typeBasedMigration = null;
    }
    
    /**
     * Constructor
     * 
     * @param typeName
     */
    public WaterMark (String typeName) {
    	m_typeBasedMigration = typeName;
    }
    
    /**
     * Constructor
     * 
     * @param typeName
     * @param ftUser
     */
    public WaterMark (String typeName, String ftUser) {
    	m_typeBasedMigration = typeName;
    	// m_fulltextIndexUser is static, so this changes the index user for every WaterMark
    	// instance.
    	m_fulltextIndexUser = ftUser;
    }
    
    /**
     * @see IWaterMark#init(java.lang.String, java.lang.String, java.lang.String, boolean)
     */
    public void init(String index_agent_instance, String queue_user, String docbase, boolean are_queries_optimizable )
    throws IndexAgentException
    {
    	m_agentInstanceName = index_agent_instance;
      m_queueUser = queue_user;
      m_docbase = docbase;
      s_areQueriesOptimizable = are_queries_optimizable;

      // The fields must be set first, because creating or loading the water mark reads m_docbase
      // and m_queueUser.
      createSysWaterMarkIfNeeded (m_agentInstanceName, m_queueUser);
    }


    /**
     * @see IWaterMark#fetchSystemWaterMark(com.seldevia.fc.client.IDfSession)
     */
    public boolean fetchSystemWaterMark(IDfSession session)
    throws IndexAgentException
    {
      boolean result = false;

      try
      {
        m_waterMark = getWaterMarkObject (m_agentInstanceName);
      
        if (m_waterMark != null)
        {
          // read again with the caller's session: the lookup's own session is released
          m_waterMark = (IDfSysObject) session.getObject(m_waterMark.getObjectId());
          m_waterMarkId = m_waterMark.getObjectId();
          
          // m_migrationTypeName must be non-null here; init sets it on every path through
          // createSysWaterMarkIfNeeded. Any type other than dm_acl or dm_group reads the sysobject
          // watermark.
          if ( !(m_migrationTypeName.equalsIgnoreCase(DMACL)) &&
              !(m_migrationTypeName.equalsIgnoreCase(DMGROUP)) ) {
          	m_lastId = m_waterMark.getString("sysobject_watermark");
          }
          else 
          {
          	if ( m_migrationTypeName.equalsIgnoreCase(DMACL))
            {
            	m_lastId = m_waterMark.getString("acl_watermark");
            }
            else if ( m_migrationTypeName.equalsIgnoreCase(DMGROUP))
            {
            	m_lastId = m_waterMark.getString("group_watermark");
            }
          }
          result = true;
        }
      }
      catch ( DfException dfe )
      {
        throw ConnectorException.makeConnectorWaterMarkException(DocbaseReindexConnector.class.getName(),
            "Failed to get water mark object", dfe);
      }

      return result;
    }

    
    /**
     * @see IWaterMark#getLastId()
     */
    public String getLastId()
    {
      return m_lastId;
    }
    
    
    /**
     * @see IWaterMark#updateHighWaterMark(java.lang.String, int)
     */
    public boolean updateHighWaterMark(String lastId, int num_processed)
    throws ConnectorException, IndexAgentException
    {
      // A blank release state never matches "Batch completed", so the subject is left as it is.
      return updateHighWaterMarkImpl (" ", lastId, num_processed);
    } 
    
    
    /**
     * @see IWaterMark#updateHighWateMarkFinal(java.lang.String)
     */
    public boolean updateHighWateMarkFinal(String lastDocId)
    throws ConnectorException, IndexAgentException
    {
      return updateHighWaterMarkImpl ("Batch Completed", lastDocId, 0);
    }
    
    
    
    
    /**
     * Update high watermarks implementation.
     * @param releaseState
     * @param lastId
     * @param processedDocs
     * @return true if updated water mark object successfully; false if not
     * @throws ConnectorException
     * @throws IndexAgentException
     */
    private boolean updateHighWaterMarkImpl(String releaseState, String lastId, int processedDocs)
    throws ConnectorException, IndexAgentException
    {
      boolean result = false;
      IDfSession session = null;
      
      // the save is retried on a version mismatch
      int retryCnt = 0; 
      boolean retry;
      do {
      	retry = false;
	      try 
	      {
	        // Obtain a docbase session.
	        session = Context.getInstance().getSessionManager().newSession(m_docbase);
	      
	        // Keep in mind that the fetch method will assign m_waterMarkId to the correct object if found (needed by save());
	        DfLogger.info(this, "fetch water mark object", null, null);
	         
	        // Each attempt re-reads the newest water mark object, so a retry after a version
	        // mismatch saves onto the current version rather than the stale one.
	        if (fetchSystemWaterMark(session))
	        {
	          // The final update passes 0, so the stored submitted_count and m_processedDocs stay
	          // unchanged then.
	          if (processedDocs > 0)
	          {
	          	// add the processed docs to the total count stored on the water mark object
	          	int totalCnt = processedDocs + m_waterMark.getInt("submitted_count");
	          	m_waterMark.setInt("submitted_count", totalCnt);
	          	m_processedDocs = totalCnt;
	          }
	        
	          //for incremental migration
	          if ( !(m_migrationTypeName.equalsIgnoreCase(DMACL)) &&
	              !(m_migrationTypeName.equalsIgnoreCase(DMGROUP)) ) {
	          	
	            // lastId must be an object id string, because it is stored as an id attribute.
	            m_waterMark.setId("sysobject_watermark", new DfId(lastId));
	          	
	            // keep the water mark's recorded type in line with the current migration type
	          	String recordedType = m_waterMark.getString("current_indexing_systype");
	          	// This comparison is case-sensitive, unlike the dm_acl and dm_group checks.
	          	if (!m_migrationTypeName.equals(recordedType)) 
	          	{
	          		m_waterMark.setString("current_indexing_systype", m_migrationTypeName);
	          	}
	          }
	          else 
	          {
	          	if ( m_migrationTypeName.equalsIgnoreCase(DMACL))
	            {
	            	m_waterMark.setId("acl_watermark", new DfId(lastId));
	            }
	            else if ( m_migrationTypeName.equalsIgnoreCase(DMGROUP))
	            {
	            	m_waterMark.setId("group_watermark", new DfId(lastId));
	            }
	          }
	          
	          // The comparison ignores case, so it matches the "Batch Completed" state passed by
	          // updateHighWateMarkFinal.
	          if (releaseState.equalsIgnoreCase("Batch completed"))
	          {
	            m_waterMark.setSubject("Reindexing Completed");
	          }
	          
	          m_waterMark.save();
	          
	          result = true;
	        }
	        else {
	        	DfLogger.info(this, "Unable to get water mark object", null, null);
	        }
	      }
	      catch ( DfException dfe )
	      {
	      	if ( isVersionMismatch(dfe) )
	       	{
	      		// At most five attempts in total: retry counts 1 to 4 loop again, and the fifth
	      		// mismatch ends the loop.
	      		if ( ++retryCnt < 5)
	      		{
	      			retry = true;
	      			DfLogger.info(this, "Retry save operation on m_waterMark with retry count " + retryCnt + ".", null, null);
	      			// continue jumps to the while test; the finally block still releases this
	      			// attempt's session first.
	      			continue;
	      		} else
	      		{
	      			// in any case,  no update occurred  if reach here, skip it
	      			DfLogger.warn(this, "Retry save operation failed on water mark object", null, null);
	      			// retry is false here, so the loop ends and the method returns false without
	      			// throwing; the water mark keeps its previous values.
	      			continue;
	      		}
	      	}
	      	else 
	      	{
	      		// error other that version mismatch, throw error
	          throw ConnectorException.makeConnectorWaterMarkException(DocbaseReindexConnector.class.getName(),
	              "Failed updating water mark", dfe);
	      	}
	      }
	      finally {
	        if (session != null)
	        {
	          Context.getInstance().getSessionManager().release(session);
	        }
	      }
      } while (retry);
      return result;
    }    
    
    

    /**
     * Creates the system water mark object for this agent instance if none exists yet.
     * 
     * If such water mark has already been created, the indexing counters and the list of system types
     * to be indexed are synchronized from it.
     * @param agentInstanceName
     * @param queueUser
     * @throws IndexAgentException If any API calls fail.
     */
    private void createSysWaterMarkIfNeeded(String agentInstanceName, String queueUser) 
    throws IndexAgentException
    {
      IDfSession session = null;
      
      // look up an existing water mark for this agent instance
      IDfSysObject waterMark = getWaterMarkObject(agentInstanceName);
    		  	
      try
      { 
        // Obtain a docbase session.
        session = Context.getInstance().getSessionManager().newSession(m_docbase);
        if (waterMark != null)
          waterMark = (IDfSysObject) session.getObject(waterMark.getObjectId());
       
        if(waterMark == null)
        {
        	// water mark 
        	IDfPersistentObject obj = null;

        	// for type based migration support
        	if (m_typeBasedMigration != null) 
        	{
        		obj = new SysObjectWaterMark(m_typeBasedMigration).createHighWaterMarkObject(session, queueUser, agentInstanceName, m_fulltextIndexUser);
        		m_migrationTypeName = m_typeBasedMigration;
        	}
        	else 
        	{
        		// this is the normal start-fresh index all for current agent instance
        		obj = new SysObjectWaterMark().createHighWaterMarkObject(session, queueUser, agentInstanceName, m_fulltextIndexUser);

        		// load the registered types from the new watermark and assign the migration type accordingly
        	  loadingMirgationTypesAndGetCurrentType(session, (IDfSysObject)obj);
			 		}
        	
        	// Keeps the id of the newly created object, since getWaterMarkObject found none and
        	// set no id.
        	m_waterMarkId = obj.getObjectId();
        }
        else
        {
        	// water mark already exists
        	
        	// synchronize the local member when we start indexing
        	int count = waterMark.getInt ("processed_count");
        	// Each static counter on DocbaseReindexConnector is only overwritten by a positive
        	// stored value; a stored 0 leaves the current value in place.
        	if ( count > 0 )
        	{
        		DocbaseReindexConnector.processedItems = count;
        	}

        	count = waterMark.getInt ("success_docs");
        	if ( count > 0 )
        	{
        		DocbaseReindexConnector.doneItems = count;
        	}
        	
        	count = waterMark.getInt("failed_count");
        	if ( count > 0 )
        	{
        		DocbaseReindexConnector.failedItems = count;
        	}
        	
        	count = waterMark.getInt("warning_count");
        	if ( count > 0 )
        	{
        		DocbaseReindexConnector.warningItems = count;
        	}
        	
        	// for migration type
	  			// for type based migration support the given type is used,
	  			// otherwise the registered systypes and the current type are read from the watermark object
        	if (m_typeBasedMigration != null) 
        	{
        		m_migrationTypeName  = m_typeBasedMigration;
        	}
        	else 
        	{	
        	  loadingMirgationTypesAndGetCurrentType(session, waterMark);
        	}
        }
      }
      catch ( DfException dfe )
      {
        throw ConnectorException.makeConnectorCreateWaterMarkException(DocbaseReindexConnector.class.getName(),
            m_queueUser, m_agentInstanceName, dfe);
      }
      finally
      {
        if (session != null)
        {
          Context.getInstance().getSessionManager().release(session);
        }
      }
    }
    
    /**
	   * this method is to recognize which type was left the last time when system started up previously.
	   * at this startup, it will continue index/migrate on last sysobjects type.
	   * @param session
	   * @param waterMarkObject
	   * @throws DfException 
	   */
  private void loadingMirgationTypesAndGetCurrentType(IDfSession session, IDfSysObject waterMarkObject) 
      throws DfException {
    loadMigrationTypesFromWaterMark(waterMarkObject);
    
    if (RegisteredSysTypes.size() > 0) 
    {
      m_migrationTypeName = getCurrentMigrationType(session, waterMarkObject);
    }
    WaterMarkModifyDate = getWaterMarkObjectModifyDate(waterMarkObject);
  }
    
    /**
     * return the creation date of water mark object as a string
     * 
     * @throws DfException
     */
  private String getWaterMarkObjectModifyDate(IDfSysObject waterMarkObject) 
      throws DfException {
    // Despite the method name this reads r_creation_date, formatted as month/day/year with 24-hour
    // time.
    IDfTime modifyDate =  waterMarkObject.getTime("r_creation_date");
    return modifyDate.asString("MM/dd/yyyy HH:mm:ss");
  }

  /**
	   * This method is to find the current migration type. 
	   * @param session		a valid session established already
	   * @param waterMarkObject	the watermark object, which store the info about current migration type
	   * @return the current migration type
	   * @throws DfException
     */
	private String getCurrentMigrationType(IDfSession session, IDfSysObject waterMarkObject) throws DfException 
	{
		String currentIndexType = null;
		IDfId sysWaterMarkId = waterMarkObject.getId("sysobject_watermark");
		// A null sysobject watermark means nothing has been saved yet, so the first type in sorted
		// order is used, e.g. {"dm_document", "dm_sysobject"} gives "dm_document".
		if (sysWaterMarkId != null && sysWaterMarkId.compareTo(DfId.DF_NULLID) != 0)
		{
			IDfPersistentObject sysObject = null;
			try
			{
				// If the last saved object cannot be fetched, the type recorded on the water mark
				// is used instead.
				sysObject = session.getObject(sysWaterMarkId);
			}
			catch (DfException ex) 
			{
				// sys object is deleted or not accessible
				return waterMarkObject.getString("current_indexing_systype");
			}
			
			// Types are tried in alphabetical order and the first match wins; an object of a
			// subtype also matches its supertypes, so the order decides between them.
			for (String typeName : RegisteredSysTypes)
			{
				if (sysObject.isInstanceOf(typeName))
				{
					currentIndexType = typeName;
					break;
				}
			}
			
			if (currentIndexType == null) {
				// no registered type matches the current indexing sysobject
				currentIndexType = waterMarkObject.getString("current_indexing_systype");
			}
		}
		else
		{
			// current sysobject id is null, which means this is migration for the first systype
			currentIndexType = RegisteredSysTypes.first();
		}
		return currentIndexType;
	}

	/**
   * get the current registered mirgation types from watermark object
   * @param waterMarkObject
   * @throws DfException
   */
	private void loadMigrationTypesFromWaterMark(IDfSysObject waterMarkObject) throws DfException 
	{
		// The set is static and shared by every WaterMark, so it is emptied and refilled from this
		// object on each load.
		if (RegisteredSysTypes.size() > 0) 
		{
			// reload the list so newly registered types are picked up
			RegisteredSysTypes.clear();
		}
		
		int typeCount = waterMarkObject.getValueCount("systypes_to_index");
		for (int i = 0 ; i < typeCount; i++)
		{
			RegisteredSysTypes.add(waterMarkObject.getRepeatingString("systypes_to_index", i));
		}
		
		// An empty systypes_to_index falls back to dm_sysobject, so the set is never empty after
		// this method returns.
		if ( RegisteredSysTypes.size() == 0 )
		{
		  DfLogger.info (this, "watermark (" + waterMarkObject.getObjectId().toString() 
		      + ") has no registered systypes, adding dm_sysobject as default", null, null);
		  
			RegisteredSysTypes.add("dm_sysobject");
			m_migrationTypeName = "dm_sysobject";
		}
		else
		{
			DfLogger.info(this, "Migration on sysobject types: " + RegisteredSysTypes.toString(), null, null);
		}
	}

  /**
   * Get the water mark object from docbase.
   * @param agentInstanceName
   * @return the newest water mark object of the agent instance, or null if there is none
   * @throws IndexAgentException
   */
  private IDfSysObject getWaterMarkObject(String agentInstanceName) throws IndexAgentException {
    IDfSysObject waterMark = null;
    IDfSession session = null;
    try
    {
      // Obtain a docbase session.
      session = Context.getInstance().getSessionManager()
          .newSession(m_docbase);

      // check for previous saved watermark object.

      // first, create the type if needed
      new SysObjectWaterMark().createWaterMarkTypeIfNeeded (session);
      
      // second, check if a watermark object created for this agent instance exists
      String qry = "dm_ftwatermark where FOLDER('/System/" 
  	  	+   agentInstanceName + "') order by r_modify_date desc";
        
      waterMark = (IDfSysObject) session.getObjectByQualification(qry);

      if (waterMark != null)
      {
      	// Side effect: every successful lookup replaces m_waterMarkId, which save() depends on.
      	m_waterMarkId = waterMark.getObjectId();
      }
    }
    catch ( DfException dfe )
    {
      throw ConnectorException.makeConnectorCreateWaterMarkException(DocbaseReindexConnector.class.getName(),
          m_queueUser, m_agentInstanceName, dfe);
    }
    finally
    {
      if (session != null)
      {
        Context.getInstance().getSessionManager().release(session);
      }
    }

    return waterMark;
  }



  /**
   * Tells whether the exception or its next exception reports a version mismatch.
   */
  public static boolean isVersionMismatch (DfException dfe){
  	// Only the exception's own message and its first chained exception are searched for the error
  	// code.
  	if ( dfe.getMessage().indexOf(DM_SYSOBJECT_E_VERSION_MISMATCH) != -1 ||
  			(dfe.getNextException() != null &&
  			dfe.getNextException().getMessage().indexOf(DM_SYSOBJECT_E_VERSION_MISMATCH) != -1) )
  	return true;
  	else
  	return false;	
  }
  

    /**
     * Gather statistics.
     * @param counters 
     */
    public void gatherStats(IResourceCounters counters)
    {
      counters.put(TOTAL_DOCS, new Long(m_totalDocs));
      counters.put(PROCESSED_DOCS, new Long(m_processedDocs));
    }
    
  /*
   * set the migration type name when running migration on the specified type 
   */
  public void setTypeName (String typeName) {
  	m_migrationTypeName = typeName;
  }

  /*
   * get the migration type name 
   */
  public String getTypeName() {
  	return m_migrationTypeName;
  }
  
  /*
   * set switching type flag, a flag that to say to switch to other type.
   */
  public void setSwitchTypeFlag (boolean flag) {
  	m_switchType = flag;
  }
  
  /*
   * return the switching type flag.
   */
  public boolean getSwitchTypeFlag() {
  	return m_switchType;
  }
  
  
  private long m_totalDocs = 0;
  private long m_processedDocs = 0;
  private String m_lastId = null;
  private String m_agentInstanceName = null;
  private String m_queueUser = null;
  private String m_docbase = null;
  private IDfId m_waterMarkId;
  private IDfSysObject m_waterMark = null;
  private static boolean s_areQueriesOptimizable;
  private String m_typeBasedMigration;
  private boolean m_switchType = false;
  private String m_migrationTypeName;
  public static final String DMACL = "dm_acl";
  public static final String DMGROUP = "dm_group";
  public static String m_fulltextIndexUser = "dm_fulltext_index_user";
  /**
   * Static, so the registered type list is shared across all instances and reloaded by whichever
   * instance loads last.
   */
  public static SortedSet<String> RegisteredSysTypes = new TreeSet<String>();	// for running on type to type mode.
public static String WaterMarkModifyDate = null;

}
