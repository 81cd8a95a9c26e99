package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.core.FTIndexPluginFactory;
import com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;

import java.util.List;
import java.util.Map;

/**
 * Document connector implements an interface to any kind of information
 * source: Documentum docbase, flat file, etc.
 * 
 */
public interface IConnector
{
    /**
     * @param options
     * @throws IndexAgentException
     */
	public void init(Map options, FTIndexPluginFactory indexPluginFactory)
        throws IndexAgentException;

    /**
     * FileConnector uses this name in its exception messages. processBatch returns false when the
     * connector has no source to read.
     */
    public String getName();
    
    /**
     * @param batch
     * @throws EndOfConnectorInternalException
     * @throws IndexAgentException
     */
    boolean processBatch(List batch, IRetryableDocbaseOperationFactory retryableOperationFactory)
        throws EndOfConnectorInternalException, IndexAgentException;
    
    /**
     * Callback informing connector that specified work item
     * is completed
     * @param workItem completed work item
     * @throws IndexAgentException
     */
    void finalizeProcessing(IWorkItem workItem) 
        throws IndexAgentException;
    
    /**
     * Deinitializes connnector
     * @throws IndexAgentException
     */
     void deinit()
        throws IndexAgentException;
}
