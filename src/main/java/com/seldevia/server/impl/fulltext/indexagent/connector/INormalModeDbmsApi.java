/*
 * Contract for claiming pending queue items into an INormalModeBatch, run through a retryable
 * docbase operation.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory;

public interface INormalModeDbmsApi
{
    /**
     * GenericNormalModeDbmsApi returns true only when the batch ends up exactly full.
     */
    boolean acquireBatch(IDfSession session, INormalModeBatch batch, 
        IRetryableDocbaseOperationFactory retryableOperationFactory) throws DfException, IndexAgentException;
}
