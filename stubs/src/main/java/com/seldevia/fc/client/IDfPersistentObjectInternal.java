/*
 * Stand-in for the repository client library: the export of an object for full-text indexing.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOpManager;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportResult;
import com.seldevia.fc.client.fulltext.internal.IDfFtFileStoreMap;
import com.seldevia.fc.client.fulltext.internal.IDfFtOptions;
import com.seldevia.fc.common.DfException;

public interface IDfPersistentObjectInternal extends IDfPersistentObject
{
    /** The export document of the object for the operation ("reindex" or "reindexmetadata"). */
    IDfFtExportResult exportForFtIndexing(String operation, IDfFtOptions options, IDfFtFileStoreMap fileStoreMap,
            IDfFtBatchOpManager batchOpManager) throws DfException;
}
