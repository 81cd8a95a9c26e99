package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.context.SoftwareVersion;
import com.seldevia.server.impl.fulltext.indexagent.core.FTIndexPluginFactory;
import com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * Connector that pulls objects from a docbase via re-index to add to the work queue.
 *
 */
public final class DocbaseReindexConnector implements IConnector {
  //////////////////////////////////////////////////////////////////////////////
  // IConnector
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Initialize the connector.
   * Recognized parameters are batch_size (required), save_queue_items (required),
   * item_limit and HelperFactory (optional).
   * @param options connector options.
   * @param indexPluginFactory index-plugin factory to be used.
   */
  public void init(Map options, FTIndexPluginFactory indexPluginFactory)
  throws IndexAgentException {
    // setOptions must run first: it fills the instance name, queue user and docbase passed to the
    // mark's init below.
    setOptions(options);
    
    m_docbaseReindexHelperFactory = (IDocbaseReindexHelperFactory)options
        .get("HelperFactory");
    
    if (m_docbaseReindexHelperFactory == null)
      m_docbaseReindexHelperFactory = 
        new IDocbaseReindexHelperFactory() {
          public IWaterMark getWaterMark() {
              //get out the 'type_based_migration' optional key
              String typeNameForMigration = (String)Context.getInstance()
              .getConfig().getInstanceOptionalParams().get(
              TYPE_BASED_MIGRATION);
              
              // A type_based_migration setting takes precedence over fulltext_index_user. With
              // neither set, the default mark is used.
              if (typeNameForMigration != null && typeNameForMigration.length() > 0) {
                DfLogger.info(this, "Type Based Migration is specified. Migration type is "+typeNameForMigration, 
                    null, null);
                return new WaterMark(typeNameForMigration);
              }

              String ftUser = (String)Context.getInstance()
                              .getConfig().getInstanceOptionalParams().get(
                              FULLTEXT_INDEX_USER);
              
              if (ftUser != null && ftUser.length() > 0)
                  return new WaterMark(null, ftUser);
              else
                  return new WaterMark();
          }

          public IReindexQuery getReindexQuery() {
            return new ReindexQuery(s_areQueriesOptimizable);
          }

          public IReindexBatch getReindexBatch(IRetryableDocbaseOperationFactory retryableOperationFactory) {
            return new ReindexBatch(retryableOperationFactory);
          }
        };

    // These counters are static, so a new init resets them for every instance.
    processedItems = 0;
    doneItems = 0;
    failedItems = 0;
    warningItems = 0;
    filteredItems = 0;
    
    // This must run before the mark and query are built, because both are given
    // s_areQueriesOptimizable. The flag is static, so all connector instances share the last value
    // set.
    checkQueryOptimizability();
    m_waterMark = m_docbaseReindexHelperFactory.getWaterMark();
    m_waterMark.init(m_agentInstanceName, m_queueUser, m_docbase, 
        s_areQueriesOptimizable);
    m_reindexQuery = m_docbaseReindexHelperFactory.getReindexQuery();
    
    Context.getInstance().getStatus().register(MIGRATION_PROGRESS,m_waterMark);

    assert m_batchSize > 0 : "batch size must be greater than zero.  batch size = " + 
      (new Integer(m_batchSize)).toString();
  }
  
  /**
   * Checks if the current server version of the docbase supports query optimizer hints.
   */
  private void checkQueryOptimizability() {
    s_areQueriesOptimizable = false;
    SoftwareVersion serverVersion = Context.getInstance().getVersionInfo().getServerVersion();

    // if we are pointing to server version 5 or higher, then use
    // query hints in our queries
    if (serverVersion.compareTo(new SoftwareVersion(SERVER_VERSION_FIVE)) >= 0) {
      s_areQueriesOptimizable = true;
    }
  }
  
  /**
   * Helper method to set the options.
   */
  private void setOptions(Map options)
  throws IndexAgentException {
    assert options != null : "options can not be null";
    // The configured docbase user owns the queue. Only when it is empty does the session's own
    // r_user_name take its place.
    m_queueUser = Context.getInstance().getConfig().getDocbaseUser();
    
    // pick up the index agent user only when the queueUser is not specified
    if (m_queueUser == null || m_queueUser.length() == 0) {
       String docbase = Context.getInstance().getConfig().getDocbaseName();
       try {
           m_queueUser = Context.getInstance().getSessionManager().getSession(docbase).getSessionConfig().getString("r_user_name");
       } catch (DfException e)
       {
           throw IndexAgentException.makeBadSessionException(e.getStackTraceAsString());
       }
    }
    
    // batch_size must be present as an Integer and save_queue_items as a Boolean; otherwise the
    // cast or unboxing throws here.
    m_batchSize = ((Integer)options.get("batch_size")).intValue();
    m_saveQueueItems = ((Boolean)options.get("save_queue_items")).booleanValue();

    if (options.get("item_limit") != null)
      m_itemLimit = ((Integer)options.get("item_limit")).intValue();
    else
      m_itemLimit = 0;

    m_agentInstanceName = Context.getInstance().getConfig().getAgentInstanceName();
    m_docbase = Context.getInstance().getConfig().getDocbaseName();

    setTypeBasedMigrationIfNeeded((String)Context.getInstance()
        .getConfig().getInstanceOptionalParams().get(
        TYPE_BASED_MIGRATION));
  }

  /**
   * Set the typeBasedMigration member. Helper method.
   */
  private void setTypeBasedMigrationIfNeeded(String tobeMigrationType)
  throws IndexAgentException {
    IDfSession session = null;
    try {
      // The session is opened only when a type name is given and is released in finally.
      if (tobeMigrationType != null && tobeMigrationType.length() > 0) {            
        session = Context.getInstance().getSessionManager().newSession(m_docbase);    
        // Only if an appropriate migration type is provided do we use the type based migration
        // style, other wise, use the normal migration style.
        // Appropriate types are subtypes of dm_sysobject and dm_acl and dm_group. 
        IDfType aType = session.getType(tobeMigrationType);
        
        // Only dm_sysobject and its subtypes, or exactly dm_acl or dm_group, are accepted. Unknown
        // or other types are logged and ignored, leaving m_typeBasedMigration null so the normal
        // type walk is used.
        if (aType != null) {
            if ((aType.isTypeOf("dm_sysobject") 
                    || tobeMigrationType.equals("dm_acl")
                    || tobeMigrationType.equals("dm_group"))) {
                m_typeBasedMigration = tobeMigrationType;
            } else {
                DfLogger.warn(this, "Unsupported migration type in type based migration configuration: "+tobeMigrationType
                        +". Ignore this setting.", null, null);        
            }
        } else {
            DfLogger.warn(this, "Invalid type based migration type name: "+tobeMigrationType
                    +". Ignore this setting.", null, null);         
        }
       
      }
    } catch (DfException e) {
      throw IndexAgentException.makeUnexpectedDfExceptionException("Bad Migration Type", e);
    } finally {
      if (session != null)
        Context.getInstance().getSessionManager().release(session);
    }
  }
  
  /**
   * Get the name of the connector.
   * @return the name of the connector.
   */
  public String getName() {
    return "Docbase_Reindex_Connector";
  }
  
  /**
   * Add the correct # of objects to the work queue.
   * @return true if there is more to process.
   */
  public boolean processBatch(List batch, IRetryableDocbaseOperationFactory retryableOperationFactory)
  throws IndexAgentException, EndOfConnectorInternalException {
    // The limit is checked before fetching, so the total can overshoot by up to one batch. With
    // item_limit 250 and batch_size 100, batches start at 0, 100 and 200, the total reaches 300,
    // and only the fourth call ends the connector. A limit of 0 means no limit.
    if (m_itemLimit > 0 && m_totalItemsReturned >= m_itemLimit)
      throw EndOfConnectorInternalException.makeEndOfDocbaseReindexConnectorException(getName(), m_totalItemsReturned);
      
    IDfSession session = null;
    
    IReindexBatch reindexBatch = 
      m_docbaseReindexHelperFactory.getReindexBatch(retryableOperationFactory);

    List idList = null;
    String firstId = null;
    String lastId = null;
    boolean successfulWaterMarkUpdate = false;
    
    try {
      session = Context.getInstance().getSessionManager().newSession(m_docbase);
    
      // we use the high water mark to determine from where we need to query next
      if (m_waterMark.fetchSystemWaterMark(session)) {
          //align the low water mark, very important!!!
          //if 'SwitchTypeFlag' is true, then it's the first time that index agent starts to migrate 
          //objects of the newly registered type. In this case, we should query the type from '0' to find
          //out objects that haven't been migrated. Otherwise, we get the objects from the 'lowWaterMark'
    	  if(m_waterMark.getSwitchTypeFlag()){
	       	  m_waterMark.setSwitchTypeFlag(false);
	          // The flag is cleared at once, so only the first query on the new type starts from
	          // zero. Later calls resume from the stored last id.
	          firstId = "0000000000000000";
    	  } else
    		  firstId = m_waterMark.getLastId();
    	  
          String migrationTypeName;
          if (m_typeBasedMigration != null) { //use the type based migration type if set. 
              migrationTypeName = m_typeBasedMigration;
              m_waterMark.setTypeName(m_typeBasedMigration);
          } else //get the type name from the water mark
              migrationTypeName = m_waterMark.getTypeName(); 
          
          // An empty result means the current type is exhausted. A non-empty result moves the mark
          // forward to its last id.
          idList = m_reindexQuery.query(session, firstId, m_batchSize, migrationTypeName);
          
          // if we don't have any items, then we are done with this phase
          if (idList.size() == 0) {
              if (m_typeBasedMigration != null) { //in case of type based migration, we  
                  // If the final mark cannot be written, the call returns false and ends nothing.
                  // A later call resumes from the old mark and tries again.
                  if(!m_waterMark.updateHighWateMarkFinal(firstId)) 
                      //fail to set the final last water mark. 
                      //Next time, it'll continue at the old last mark
                      return false; 
                  else {              
                      DfLogger.info(Context.getInstance().getBannerLogCategory(), getName() + " DONE.", null, null);
                      throw EndOfConnectorInternalException.makeEndOfDocbaseReindexConnectorException(getName());                        
                  }            
              }
              else {
                  // dm_group is the last type of a normal migration, so finishing it ends the
                  // connector. If the final update fails, the call returns false and dm_group is
                  // retried.
                  if(migrationTypeName.equalsIgnoreCase("dm_group")){
                      if(m_waterMark.updateHighWateMarkFinal(firstId))
                          //Done with dm_group, Done with the whole task
                          //Don't merge with the above since this one has nothing to
                          //do with type based migration.
                      {
                         DfLogger.info(Context.getInstance().getBannerLogCategory(), getName() + " DONE.", null, null);
                         throw EndOfConnectorInternalException.makeEndOfDocbaseReindexConnectorException(getName());                        
                      }
                      return false;
                  } else if (!migrationTypeName.equalsIgnoreCase("dm_acl")
                          && !migrationTypeName.equalsIgnoreCase("dm_group")) {
                      if(WaterMark.RegisteredSysTypes.size() > 1) {
                    	  // getNextType returns null when the current type is the last registered
                    	  // one. In that case, and when only one type is registered, the walk
                    	  // moves on to dm_acl.
                    	  String nextSysType = getNextType(WaterMark.RegisteredSysTypes, migrationTypeName);
                    	  if ((null != nextSysType) && (nextSysType.length() > 0)) {
                              m_waterMark.setTypeName(nextSysType);
                              m_waterMark.setSwitchTypeFlag(true);
                    	  }
                    	  else
                    	  {
                    		  m_waterMark.setTypeName("dm_acl");
                    	  }
                      }
                      else {
                          m_waterMark.setTypeName("dm_acl");
                      }
                  }
                  else if ( migrationTypeName.equalsIgnoreCase("dm_acl") )//Done with dm_acl object, next is dm_group
                      m_waterMark.setTypeName("dm_group");
                  
                  // True with no items queued: the caller calls again, and the next call queries
                  // the type just switched to.
                  return true;
              }
          }
          else {
              // The running total is counted before the mark update, so it grows even if that
              // update fails.
              m_totalItemsReturned += idList.size();
              
              // The last id of the list becomes the stored mark. The next call starts its query
              // from it.
              lastId = (String)idList.get(idList.size()-1);
              successfulWaterMarkUpdate = m_waterMark.updateHighWaterMark(lastId, idList.size());
          }
      }
      
      // When the mark fetch or update fails, nothing is queued and false is returned, so no id is
      // handed out without the mark covering it.
      if (successfulWaterMarkUpdate) {
        reindexBatch.create(session, m_queueUser, idList, m_saveQueueItems);
      
        // give the calling IBatch a reference back to us -- it needs us during finalize
        IConnectorClientData clientData = new DocbaseReindexConnectorClientData(
            reindexBatch);
      
        // now let the batch assemble the item batch from the user's item id list
        return reindexBatch.assembleBatch(session, idList, batch, this, clientData);
      }
      
      return false;
    }
    catch (DfServiceException e) {
      throw IndexAgentException.makeBadSessionException(e);
    }
    finally {
      // Runs on every exit, including the end-of-connector throws, so the session is always
      // released.
      if (session != null)
        Context.getInstance().getSessionManager().release(session);
    }
  }
  
  /**
   * Finalize the work item through the batch it belongs to.
   * Called from batch finalization.
   */
  public void finalizeProcessing(IWorkItem workItem)
  throws IndexAgentException {
    if (DfLogger.isDebugEnabled(this)) {
        DfLogger.debug(this, "DM_INDEX_AGENT_DOCBASE_CONNECTOR_FINALIZE",
            new String[] { workItem.getObjectId(),workItem.getStatus().toString() }, null);
    }
    
    // The client data must be the DocbaseReindexConnectorClientData attached in processBatch, or
    // this cast fails.
    DocbaseReindexConnectorClientData clientData = (DocbaseReindexConnectorClientData)workItem
        .getClientData();
    
    // Only done statuses reach the batch's finalize. Any other status trips the assertion when
    // assertions are on and is otherwise ignored.
    if (workItem.getStatus().isDoneStatus()) {
        finalizeItem(clientData, workItem);
    }
    else {
      assert false : "Only items with status DONE, WARNING, or FAILED should be finalized.  Got: "
        + workItem.getStatus().toString();
    }
  }
  
  /**
   * Do nothing, all resources released in finalize.
   */
  public void deinit() {
  }
  
  ///////////////////////////////////////////////////////////////
  // private methods - to get the next sysType
  // this migration by type is keyed off dm_sysobject subtypes
  ///////////////////////////////////////////////////
  private String getNextType(SortedSet<String> typeSet, String curTypeName)
  {
      String nextType	= null;
      // tailSet includes curTypeName when present. The result is the element after it, or the
      // first greater element if it is absent. With {a, b, c}: "b" gives "c", "bb" gives "c", and
      // "c" gives null.
      SortedSet<String> subset = typeSet.tailSet(curTypeName);
      if (subset.size() >= 1)
      {
    	  if (subset.first().equals(curTypeName))
    	  {
		      if (subset.size() > 1)
		      {
		    	  int i = 0;
			      for (String value : subset)
			      {
			    	  // Index 0 is curTypeName itself, so index 1 is its successor.
			    	  if (i == 1)
			    	  {
			    		  nextType = value;
			    		  break;
			    	  }
			    	  i++;
			      }   
		      }
    	  }
    	  else
    	  {
    		  nextType = subset.first();
    	  }
      }
      return nextType;
  }
  
  /**
   * Helper method - finalize the item through its batch.
   * @param clientData client data containing item specific information from processBatch call.
   * @param workItem the work item just processed.
   */
  private void finalizeItem(DocbaseReindexConnectorClientData clientData, IWorkItem workItem) 
  throws IndexAgentException {
    clientData.getBatch().finalize(workItem.getStatus());
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // Inner Classes
  //////////////////////////////////////////////////////////////////////////////
  
  private static class DocbaseReindexConnectorClientData implements IConnectorClientData {
    private IReindexBatch m_batch;
    
    DocbaseReindexConnectorClientData(IReindexBatch batch) {
      m_batch = batch;
    }
    
    public IReindexBatch getBatch() {
      return m_batch;
    }
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // Member Fields -- part of the connector's state
  //////////////////////////////////////////////////////////////////////////////

  private IDocbaseReindexHelperFactory m_docbaseReindexHelperFactory = null;
    
  private String m_docbase;
  private String m_agentInstanceName;
  private String m_typeBasedMigration = null;
  private int m_batchSize;
  //if item_limit is set, the agent will stop servicing the queue at this point
  private int m_itemLimit = 0;
  //The number of items returned so far
  private int m_totalItemsReturned = 0;
  private String m_queueUser; // the name of the user to set up as the queue's owner
  private boolean m_saveQueueItems;
  
  private IWaterMark m_waterMark;
  private IReindexQuery m_reindexQuery;
  
  // performance stuff
  private static boolean s_areQueriesOptimizable;
  
  //////////////////////////////////////////////////////////////////////////////
  // Constants & Static Members
  //////////////////////////////////////////////////////////////////////////////
  
  private static final String SERVER_VERSION_FIVE = "5";
  private static final String MIGRATION_PROGRESS = 
      "Migration Progress";
	  
  private static final String TYPE_BASED_MIGRATION = "type_based_migration";

  private static final String FULLTEXT_INDEX_USER = "fulltext_index_user";

  public static int processedItems = 0;
  public static int doneItems = 0;
  public static int failedItems = 0;
  public static int warningItems = 0;
  public static int filteredItems = 0;
}
