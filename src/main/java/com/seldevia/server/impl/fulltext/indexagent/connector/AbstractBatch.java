/*
 * Collects the ids of a batch's objects so that each batch operation can fetch data for all of
 * them in one batchRetrieval call, caching the resulting map per operation. addPObjectToWorkItem
 * records ids, skipping delete operations, and getBatchOpMap returns the cached or newly retrieved
 * map. Ids must be added before the first successful getBatchOpMap call for an operation, because
 * a retrieved map is never refreshed.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOpManager;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOperation;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.server.impl.fulltext.indexagent.core.IRetryableDocbaseOperationFactory;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemOperation;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;
import com.seldevia.server.impl.fulltext.indexagent.queue.PrepWorkItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Common base for batches; collects the objects of a batch so that
 * batch operations can retrieve them together.
 */
public abstract class AbstractBatch implements IDfFtBatchOpManager{
    /**
     * Ids appended by addPObjectToWorkItem with no duplicate check, passed whole to each
     * batchRetrieval.
     */
    private Collection<IDfId> m_pObj_collection = new ArrayList<IDfId>();
    /**
     * Keyed by the operation's toString, so operation objects with equal strings share one cached
     * map.
     */
    private HashMap m_batchOpMaps = new HashMap();
    private IRetryableDocbaseOperationFactory m_retryableOperationFactory;

    public AbstractBatch(IRetryableDocbaseOperationFactory retryableOperationFactory) {
        m_retryableOperationFactory = retryableOperationFactory;
    }
    /**
     * Uses two levels of locking. m_batchOpMaps is locked only to find or create the holder, and
     * the holder's own lock guards retrieval, so different operations can retrieve in parallel
     * while concurrent callers for the same operation share one retrieval. Returns null while no
     * ids are collected and tries again on the next call.
     */
    public Map getBatchOpMap(IDfFtBatchOperation bo) throws DfException {
        BatchOpMapHolder holder = null;
        Map retMap = null;
        synchronized (m_batchOpMaps) {
            holder = (BatchOpMapHolder) m_batchOpMaps.get(bo.toString());
            if (holder == null) {
                holder = new BatchOpMapHolder();
                m_batchOpMaps.put(bo.toString(), holder);
            }
        }
        // An already retrieved map is read under the same holder lock that stored it.
        synchronized (holder) {
            if (holder.batchOpMap == null) {
                if (m_pObj_collection != null && !m_pObj_collection.isEmpty()) {
                    holder.batchOpMap = bo.batchRetrieval(m_pObj_collection);
                }
            }
            retMap = holder.batchOpMap;
        }
        return retMap;
    }

    /**
     * Finalize an item in the single-item error state.
     */
    protected abstract void finalizeErrorItem(IDfSession session, IWorkItem workItem,
                                              IDfId queueItemId, String eMsg) throws DfException;

    /**
     * Delete operations are not added to the retrieval set; both paths return true.
     */
    protected boolean addPObjectToWorkItem(IDfSession session, PrepWorkItem workItem,
                                           IDfId pObjId, IDfId itemId) throws DfException {
        if (workItem.getOperation() == ItemOperation.DELETE) {
            return true;
        }

        // maintain a collection and retrieve Pobject in batch. 
        m_pObj_collection.add(pObjId);
        return true;
    }

    /**
     * Marks the item DONE and stores the null-DFTXML message for its object id instead of failing
     * it.
     */
    private void itemDeletedHandling(IDfSession session, PrepWorkItem item) {
        DfLogger.debug(this, "DM_INDEX_AGENT_DELETED_OBJECT_IGNORED", new String[]{item.getObjectId()}, null);
        item.updateWithMessage(ItemStatus.DONE, DfLogger.getFullMessage("DM_INDEX_AGENT_UNEXPECTED_NULL_DFTXML", new String[]{item.getObjectId()}));
        return;
    }

}
