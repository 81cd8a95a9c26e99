package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfQueueItem;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.core.IDocbaseOperation;
import com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;

/**
 * The generic implementation of the INormalModeDbmsApi interface 
 */
class GenericNormalModeDbmsApi 
    implements INormalModeDbmsApi
{
    /**
     * @param agentConfigName
     * @param batchSize
     * @param queueUser
     */
    GenericNormalModeDbmsApi(String agentConfigName, int batchSize, String queueUser)
    {
        m_agentConfigName = agentConfigName;
        m_batchSize = batchSize;
        m_queueUser = queueUser;
    }

    /**
     * @see com.seldevia.server.impl.fulltext.indexagent.connector.INormalModeDbmsApi#acquireBatch(com.seldevia.fc.client.IDfSession, com.seldevia.server.impl.fulltext.indexagent.connector.INormalModeBatch, com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory)
     */
    public boolean acquireBatch(final IDfSession session, final INormalModeBatch batch, 
        IRetryableDocbaseOperationFactory retryableOperationFactory) throws DfException, IndexAgentException
	{
        // The whole acquisition, query included, runs inside the retryable operation.
        IDocbaseOperation operation = retryableOperationFactory.getRetryableDocbaseOperation(new IDocbaseOperation()
        {
            public Object doIt()
                throws DfException, IndexAgentException
            {
                acquireBatchImpl(session, batch);
                return null;
            }
        });
        operation.doIt();

        // True only when a full batch was acquired. With batch size 50, 50 items returns true and
        // 37 returns false.
        return batch.getItemCount() == m_batchSize;
	}

    /**
     * Acquire a batch of objects to be processed
     * @param session - IDfSession: the dfc session object to be used for acquiring the batch  
     * @param batch - INormalModeBatch: the batch of objects to be acquired 
     * @throws DfException
     */
    private void acquireBatchImpl(IDfSession session, INormalModeBatch batch)
        throws DfException, IndexAgentException
    {
        IDfCollection coll = null;
        try
        {
            coll = getCollection(session);
            addCollectionToBatch(session, coll, batch);
        }
        finally
        {
            if (coll != null)
                coll.close();
        }
    }

    /**
     * Add a collection of objects to the batch
     * @param session
     * @param coll
     * @param batch
     */
    private int addCollectionToBatch(IDfSession session, IDfCollection coll, INormalModeBatch batch) 
        throws DfException, IndexAgentException
    {
        // coll.next() is evaluated before the size check. The query returns at most m_batchSize
        // rows, so rows lost to other acquirers leave the batch short.
        while (coll.next() && batch.getItemCount() < m_batchSize)
        {
            final IDfId queueItemId = coll.getId("r_object_id");
            // The full queue item is fetched because it is modified and saved in acquireQueueItem.
            final IDfQueueItem queueItem = (IDfQueueItem) session.getObject(queueItemId);
            
            final IDfId itemId = queueItem.getId("item_id");
            final String taskSubject = queueItem.getString("task_subject");
            final String itemType = queueItem.getString("item_type");
            if (acquireQueueItem(queueItem, queueItemId.getId(), batch))
            {
                batch.addItem(queueItem.getEvent(), queueItem.getInt("i_event_flags"), itemId, queueItemId, queueItem.getDateSent().getDate().getTime(), queueItem.getTaskType(), taskSubject, session, itemType);
            }
        }

        DfLogger.debug(this, "DM_INDEX_AGENT_NORMAL_MODE_CONNECTOR_BATCH_DONE", new String[]{batch.getBatchId(), (new Integer(batch.getItemCount())).toString()}, null);
        
        return batch.getItemCount();
    }
    
    /**
     * Acquire the queue item
     * @param queueItem - IDfQueueItem: the object queue item that needs to be acquired
     * @param queueId - String: the object id of the queue item
     */
    private boolean acquireQueueItem(IDfQueueItem queueItem, String queueId, INormalModeBatch batch)
        throws DfException, IndexAgentException
    {
        String taskState = queueItem.getString("task_state");
        String userName = m_agentConfigName;
        // Any non-empty task_state means another acquirer claimed the item after the query ran.
        if (taskState.length() != 0)
        {
            DfLogger.info(this, "DM_INDEX_AGENT_UNABLE_TO_ACQUIRE_QUEUE_ITEM", new String[]{queueId, userName, queueItem.getString("task_state")}, null);

            return false;
        }

        try
        {
            // These three fields are what the query filters on, so once saved the item no longer
            // matches the query.
            queueItem.setString("task_state", ItemStatus.ACQUIRED.toString());
            queueItem.setString("sign_off_user", userName);
            queueItem.setString("dequeued_by", batch.getBatchId());

            queueItem.save();
            return true;
        }
        catch (DfException e)
        {
            // A version mismatch on save means another session saved the item first. It is treated
            // as a lost claim, not an error.
            if (isVersionMismatch(e))
            {
                DfLogger.info(this, "DM_INDEX_AGENT_UNABLE_TO_ACQUIRE_QUEUE_ITEM", new String[]{queueId, userName, "?"}, null);

                return false;
            }
			throw IndexAgentException.makeUnexpectedDfExceptionException("Saving queue item", e);
        }
    }

    /**
     * Get the collection of objects that needs to be dequeued in the queue
     * @param session
     */
    private IDfCollection getCollection(IDfSession session)
        throws DfException
    {
        IDfQuery query = new DfQuery();
        // escape single quotes so the queue user name cannot break out of the DQL literal
        final String queueUser = m_queueUser == null ? null : m_queueUser.replace("'", "''");
        // Oldest items at the lowest priority value come first. With batch size 50 the query ends
        // "RETURN_TOP 50, OPTIMIZE_TOP 50".
        final String queryString = ("select item_id, r_object_id, date_sent, priority, item_type from dmi_queue_item where name='" + queueUser + "' and sign_off_user=' ' and task_state=' ' and dequeued_by = ' ' order by priority, date_sent ENABLE (RETURN_TOP " + m_batchSize + ", OPTIMIZE_TOP " + m_batchSize + ")");

        query.setDQL(queryString);
        DfLogger.info(this, "DM_INDEX_AGENT_NORMAL_MODE_CONNECTOR_QUERY_BEGIN", new String[]{queryString}, null);
        return query.execute(session, IDfQuery.DF_EXECREAD_QUERY);
    }

    /**
     * Check if a version mismatch occurred
     * @param e
     */
    private static boolean isVersionMismatch(DfException e)
    {
        // Matches the error code anywhere in the message text.
        return e.getMessage().indexOf(DM_OBJ_MGR_E_VERSION_MISMATCH) != -1;
    }

    /**
     * The agent configuration name
     */
    private final String m_agentConfigName;
    
    /**
     * The batch size
     */
    private final int m_batchSize;
    
    /**
     * The queue user 
     */
    private final String m_queueUser;
    
	/**
	 * The object manager version mismatch error
	 */
    private static final String DM_OBJ_MGR_E_VERSION_MISMATCH = "DM_OBJ_MGR_E_VERSION_MISMATCH";
}
