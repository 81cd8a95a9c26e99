/*
 * Stand-in for the work-queue service: the work queues of a repository.
 */
package com.seldevia.services.workqueue;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;

public interface IWorkQueueMgmt extends IDfModule
{
    void setDocbase(String docbaseName);

    /** The queue of that name, or null. */
    IWorkQueue getWorkQueue(String queueName) throws DfException;

    /**
     * The open tasks of the named queues, highest r_priority first (columns r_object_id, a_wq_name, r_priority).
     * The first argument is not used by the stand-in (the callers pass null).
     */
    IDfCollection getHighestPriorityTasks(Object filter, IDfList queueNames) throws DfException;
}
