/*
 * Stand-in for the repository client library: a retrieval done once for all objects of a batch.
 */
package com.seldevia.fc.client.fulltext.internal;

import java.util.Collection;
import java.util.Map;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IDfFtBatchOperation
{
    /** The retrieved data of each object, by object id. */
    Map batchRetrieval(Collection<IDfId> objectIds) throws DfException;
}
