/*
 * Stand-in for the DSearch engine's client: told of the end of each request, by its request id.
 */
package com.emc.documentum.core.fulltext.client.index;

public interface IFtIndexCallback
{
    void successful(long requestId, String documentId, String warning);

    void failed(long requestId, String documentId, String error);
}
