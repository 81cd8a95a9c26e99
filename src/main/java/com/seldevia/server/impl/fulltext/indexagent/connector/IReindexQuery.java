package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;

import java.util.List;

/**
 * ReindexQuery interface
 * 
 */
public interface IReindexQuery
{
    /**
     * Returns a raw List, so this signature does not fix the element type.
     */
    List query(IDfSession session, String docbaseName, int batchSize, String lastId)
        throws IndexAgentException;
}
