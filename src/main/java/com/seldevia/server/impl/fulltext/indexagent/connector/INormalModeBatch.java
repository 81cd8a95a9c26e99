/*
 * Batch filled while acquiring queue items in normal mode. GenericNormalModeDbmsApi calls addItem
 * once per acquired queue item and compares getItemCount with its batch size. It also writes
 * getBatchId into each queue item's dequeued_by.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOpManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;

import java.util.List;

public interface INormalModeBatch
    extends IDfFtBatchOpManager
{
    /**
     * dateSentUnix receives the queue item's send date in milliseconds since the epoch.
     */
    void addItem(String event, int eventFlags, IDfId itemId, IDfId queueId, long dateSentUnix,
        String taskType, String taskSubject, IDfSession session, String itemType) 
        throws DfException;
    
    void clear();
    
    void finalizeItem(IDfSession session, IWorkItem workItem)
        throws DfException;
    
    String getBatchId();
    
	void getWorkItems(List dest);
    
    int getItemCount();
}
