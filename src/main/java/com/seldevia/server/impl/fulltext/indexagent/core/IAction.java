package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;

/**
 * Defines the interface for actions that WorkItems may need to execute.
 */
public interface IAction
{
    /**
     * Executes the action, possibly modifying {@link IWorkItem}s during its
     * execution.
     * 
     * @param item is the WorkItem on which the action is to be undertaken
     * @param workerThreadState contains worker thread state data, could be null.
     * @param retryableDocbaseOperationFactory is the factory for docbase
     *            operations
     * @return the WorkItem to be used on the next Action. Can simply be the one
     *         passed in.
     * @throws IndexAgentException if the execution fails
     */
    IWorkItem execute(IWorkItem item, WorkerThreadState workerThreadState,
            IRetryableDocbaseOperationFactory retryableDocbaseOperationFactory)
            throws IndexAgentException;

    /**
     * Returns the name of this action, possibly for logging and tracking
     * purposes.
     * 
     * @return a non-null string.
     */
    public String getName();
}
