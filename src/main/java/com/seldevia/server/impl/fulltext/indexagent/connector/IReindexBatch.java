package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.IDfQueueItem;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOpManager;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;

import java.util.List;

/**
 * A re-index batch is created, assembled into work items, and then finalized with a status. The
 * connector passed to assembleBatch receives feedback for each completed work item. The ghostBatch
 * flag selects full ghost mode.
 */
public interface IReindexBatch
    extends IDfFtBatchOpManager
{
    /**
     * Creates re-index (re-partition) batch containing all the objects
     * specified   
     * @param session
     * @param contenPartition name of content partition
     * @param objectIds list of object ids
     * @param ghostBatch if it is run in full ghost mode
     * @throws IndexAgentException
     */
    IDfQueueItem create(IDfSession session, String contenPartition, List objectIds, boolean ghostBatch)
        throws IndexAgentException;
    
    /**
     * Finalizes re-index batch, updating its status and closing it
     * @param status
     * @throws IndexAgentException
     */
    void finalize(ItemStatus status)
        throws IndexAgentException;
    
    /**
     * Assemble batch of documents of specified types
     * @param session
     * @param objectTypes
     * @param batch the newly assembled batch
     * @param connector connector client (used for getting feedback about each completed
     * work item)
     * @param connectorClientData additional connector-specific data
     * @return true if assembling a batch was successful, false if not
     * @throws IndexAgentException
     */
    boolean assembleBatch(IDfSession session, List objectTypes, List batch, 
        IConnector connector, IConnectorClientData connectorClientData) 
        throws IndexAgentException;
}
