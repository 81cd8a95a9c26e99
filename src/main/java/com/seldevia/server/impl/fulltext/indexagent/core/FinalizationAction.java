package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;

/**
 * FinalizationAction is in charge to launch finalization process in the work item.
 */
public final class FinalizationAction implements IAction
{
    private static final String THIS_ACTION_NAME = "Finalization Action";

    // ----------------------------------------------------------------
    // Implementation of the IAction interface
    // ----------------------------------------------------------------

    /**
     * @see IAction
     */
    public IWorkItem execute(IWorkItem item, WorkerThreadState status, IRetryableDocbaseOperationFactory retryableDocbaseOperationFactory)
    {
        // The guard avoids building item.toString() when debug is off.
        if (DfLogger.isDebugEnabled(this))
            DfLogger.debug(this, "execute: {0}", new String[] { item.toString() },
                    null);
        // The same item is returned, so the next action continues on it.
        item.finalizeProcessing(retryableDocbaseOperationFactory);
        return item;
    }

    /**
     * @see IAction
     */
    public String getName()
    {
        return THIS_ACTION_NAME;
    }
}
