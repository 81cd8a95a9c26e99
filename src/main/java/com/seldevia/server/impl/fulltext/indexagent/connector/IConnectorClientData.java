/*
 * Empty marker interface; implementations carry connector-specific data into
 * IReindexBatch.assembleBatch.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

public interface IConnectorClientData
{
}
