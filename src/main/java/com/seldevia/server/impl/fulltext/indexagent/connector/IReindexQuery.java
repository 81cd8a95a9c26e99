/*
 * Declares one query that takes a session, a watermark ID, a batch size and a type name, and
 * returns a List.
 */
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
    List query(IDfSession session, String waterMarkId, int batchSize, String typeName)
        throws IndexAgentException;
}
