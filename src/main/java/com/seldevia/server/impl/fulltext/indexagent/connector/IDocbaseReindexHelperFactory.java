package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory;

/**
 * ReindexHelperFactory interface
 * 
 */
public interface IDocbaseReindexHelperFactory
{
    /**
     * Creates instance of IWaterMark interface 
     */
    IWaterMark getWaterMark();

    /**
     * Creates instance of IReindexQuery interface 
     * @return IReindexQuery
     */
    IReindexQuery getReindexQuery();

    /**
     * Create instance of IReindexBatch interface
     * @param retryableDocbaseOperationFactory
     */
    IReindexBatch getReindexBatch(IRetryableDocbaseOperationFactory retryableDocbaseOperationFactory);
}
