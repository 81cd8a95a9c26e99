/*
 * Claims queue items in batches through a DBMS-specific API, hands them out as work items and
 * later finalizes each one. init must run first. It reads the options, opens a session to learn
 * the DBMS name, releases items this agent instance left acquired, and builds the API manager.
 * processBatch and finalizeProcessing each open and release their own session, so no session is
 * held between calls. Each work item carries the batch that produced it, which is how finalization
 * finds its way back to the batch.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.core.FTIndexPluginFactory;
import com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;

import java.util.List;
import java.util.Map;

/**
 * Docbase connector for processing the work queue in normal mode.
 */
public final class DocbaseNormalModeConnector implements IConnector
{
  /**
   * Initializes the connector from the given options.
   */
  public void init(Map options, FTIndexPluginFactory indexPluginFactory) throws IndexAgentException
  {
    assert options != null : "options can not be null";
    m_queueUser = (String)options.get(ConnectorOptionsDescriptor.QUEUE_USER);
    // The options must contain a Boolean and an Integer under these keys. A missing key makes the
    // unboxing throw NullPointerException.
    m_saveQueueItems = ((Boolean)options.get(ConnectorOptionsDescriptor.SAVE_QUEUE_ITEMS)).booleanValue();
    final int batchSize = ((Integer)options.get(ConnectorOptionsDescriptor.BATCH_SIZE)).intValue();
    m_batchSize = batchSize;
    m_agentConfigName = Context.getInstance().getConfig().getAgentInstanceName();

    m_docbase = Context.getInstance().getConfig().getDocbaseName();
    m_indexPluginFactory = indexPluginFactory;

    IDfSession session = null;
    try
    {
      session = Context.getInstance().getSessionManager().newSession(m_docbase);

      final String dbmsName = session.getDBMSName();
      // An unrecognized DBMS name leaves this null, and that null is later handed to the API
      // manager.
      m_dbmsEnumeration = DbmsEnumeration.valueOf(dbmsName);

      // Reset the items acquired by an earlier run of this agent instance.
      resetAcquiredItemsFromEarlierRun(session);
    }
    catch (DfException ex)
    {
      throw IndexAgentException.makeUnexpectedDfExceptionException("Init Connector", ex);
    }
    finally
    {
      if (session != null)
        Context.getInstance().getSessionManager().release(session);
    }

    // Runs only after the session work succeeds, because a DfException above leaves init by
    // throwing.
    m_normalModeDbmsApiManager = new NormalModeDbmsApiManager(m_agentConfigName, m_batchSize, m_queueUser);
  }

  public String getName()
  {
    return "Docbase_Normal_Mode_Connector";
  }

  public boolean processBatch(List items, IRetryableDocbaseOperationFactory retryableOperationFactory) throws IndexAgentException
  {
    IDfSession session = null;
    try
    {
      session = Context.getInstance().getSessionManager().newSession(m_docbase);

      INormalModeDbmsApi dbmsApi = m_normalModeDbmsApiManager.get(m_dbmsEnumeration);
      // Each call gets a fresh batch that keeps a reference to this connector and the retry
      // factory.
      final INormalModeBatch normalModeBatch = new NormalModeBatch(this, m_agentConfigName, m_queueUser, m_saveQueueItems, m_indexPluginFactory, retryableOperationFactory);
      // The returned flag goes back to the connector thread. When it is true, the thread asks for
      // the next batch at once instead of idling and waiting.
      boolean isContinue = dbmsApi.acquireBatch(session, normalModeBatch, retryableOperationFactory);
      DfLogger.info(this, "DM_INDEX_AGENT_NORMAL_MODE_CONNECTOR_QUERY_END", new String[]{new Integer(normalModeBatch.getItemCount()).toString()},null);
      // Copies the acquired items into the caller's list. The connector thread then puts each one
      // into the queue sink.
      normalModeBatch.getWorkItems(items);
      return isContinue;
    }
    catch (DfServiceException ex)
    {
      throw IndexAgentException.makeBadSessionException(ex);
    }
    catch (DfException ex)
    {
      throw IndexAgentException.makeUnexpectedDfExceptionException("process batch", ex);
    }
    finally
    {
      if (session != null)
        Context.getInstance().getSessionManager().release(session);
    }
  }

  public void finalizeProcessing(IWorkItem workItem) throws IndexAgentException
  {
    IDfSession session = null;
    try
    {
      session = Context.getInstance().getSessionManager().newSession(m_docbase);

      // Expects the client data to be the batch that created this work item; any other object
      // fails the cast.
      INormalModeBatch batch = (INormalModeBatch)workItem.getClientData();
      batch.finalizeItem(session, workItem);
    }
    catch (DfServiceException ex)
    {
      throw IndexAgentException.makeBadSessionException(ex);
    }
    catch (DfException ex)
    {
      throw IndexAgentException.makeUnexpectedDfExceptionException("process batch", ex);
    }
    finally
    {
      if (session != null)
        Context.getInstance().getSessionManager().release(session);
    }
  }

  /**
   * Nothing to release, since every method frees its session before returning.
   */
  public void deinit() throws ConnectorException
  {
  }

  /**
   * Clears task_state, sign_off_user, dequeued_by and message on items for this queue user that
   * are still acquired under this agent's name. Blank fields are what the DB2 claim query selects
   * on, so these items become eligible to be claimed again.
   */
  private void resetAcquiredItemsFromEarlierRun(IDfSession session) throws DfException
  {
    StringBuffer sb = new StringBuffer();
    sb.append("update dmi_queue_item objects ");
    sb.append("set task_state = ' ', ");
    sb.append("set sign_off_user = ' ', ");
    sb.append("set dequeued_by = ' ', ");
    sb.append("set message = ' ' ");
    sb.append("where ");
    sb.append("name = '");
      sb.append(m_queueUser);
    sb.append("' and ");
    sb.append("task_state = 'acquired' and ");
    sb.append("sign_off_user = '");
      sb.append(m_agentConfigName);
    sb.append("'");

    IDfQuery query = new DfQuery();
    String queryText = sb.toString();
    query.setDQL(queryText);
    IDfCollection coll = query.execute(session, IDfQuery.DF_EXEC_QUERY);
    if (DfLogger.isInfoEnabled(this))
      DfLogger.info(this, "DM_INDEX_AGENT_QUERY_BEGIN", new String[]{ queryText}, null);

    try
    {
      // An update query returns one row whose objects_updated column holds the number of changed
      // objects. That count is logged only when info logging is enabled.
      coll.next();
      int countUpdated = coll.getInt("objects_updated");
      if (DfLogger.isInfoEnabled(this))
        DfLogger.info(this, "DM_INDEX_AGENT_QUERY_UPDATE_COUNT", new String[]{String.valueOf(countUpdated)},null);
    }
    finally
    {
      coll.close();
    }
  }

  private String m_docbase;
  private String m_agentConfigName;

  /**
   * Passed to the API manager, where it becomes the row limit of each claim query.
   */
  private int m_batchSize;

  private String m_queueUser;
  private boolean m_saveQueueItems;
  private DbmsEnumeration m_dbmsEnumeration;
  private NormalModeDbmsApiManager m_normalModeDbmsApiManager;
  private FTIndexPluginFactory m_indexPluginFactory;

  /**
   * Option keys that init reads from the options map.
   */
  private static class ConnectorOptionsDescriptor
  {
    public static final String QUEUE_USER = "queue_user";
    public static final String SAVE_QUEUE_ITEMS = "save_queue_items";
    public static final String BATCH_SIZE = "batch_size";
  }
}
