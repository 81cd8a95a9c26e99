package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOpManager;
import com.seldevia.fc.common.DfException;

import java.util.List;

/**
 * Special batch operation manager that is able to map
 * objects to work items
 * 
 */
public interface IFileBatch extends IDfFtBatchOpManager
{
    /**
     * FileConnector passes a trimmed line, itself as the finalize callback target, and a session
     * it releases after the batch.
     */
    void addItem(String id, List workItems, IConnector connector, IDfSession session) 
        throws DfException;
}
