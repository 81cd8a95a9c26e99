/*
 * Stand-in for the work-queue service: one work queue and its open tasks.
 */
package com.seldevia.services.workqueue;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

public interface IWorkQueue
{
    IDfId getWQPolicyId() throws DfException;

    String getWorkQueueAdmin() throws DfException;

    /** The number of open tasks. */
    int getTaskCount() throws DfException;

    /**
     * Raises the priority of each open task (suspended ones too when asked) by the policy's increment; the ids of
     * the tasks that failed, or null when none did. The second argument is not used by the stand-in.
     */
    IDfList incrementTasksPriorities(boolean includeSuspended, Object filter) throws DfException;
}
