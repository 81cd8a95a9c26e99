/*
 * Stand-in for the DSearch engine's client: feeds index requests to one domain of the engine.
 */
package com.emc.documentum.core.fulltext.client.index;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.emc.documentum.core.fulltext.client.DSearchClientException;
import com.emc.documentum.core.fulltext.common.index.IFtDocument;

public interface IFtDocumentFeeder
{
    enum FeederOption
    {
        max_requests_in_batch, max_batch_wait_msec, request_timeout_sec, max_pending_requests, max_tries
    }

    /** Where a document goes: its category, or else its collection, of the domain. */
    enum IndexOption
    {
        category, collection
    }

    /** The routing of requests that name none of their own. */
    void setIndexOptions(HashMap<IndexOption, String> options) throws DSearchClientException;

    void startup() throws DSearchClientException;

    long addDocument(IFtDocument document, Map<IndexOption, String> options) throws FtFeederException;

    /** Replaces the document; fields names the parts to replace, null for all. */
    long updateDocument(IFtDocument document, Map<IndexOption, String> options, Set<String> fields)
            throws FtFeederException;

    long deleteDocument(String documentId, Map<IndexOption, String> options) throws FtFeederException;

    void shutdown();
}
