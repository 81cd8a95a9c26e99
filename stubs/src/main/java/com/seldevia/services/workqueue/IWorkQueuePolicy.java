/*
 * Stand-in for the work-queue service: a work-queue policy (dmc_workqueue_policy).
 */
package com.seldevia.services.workqueue;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;

public interface IWorkQueuePolicy extends IDfPersistentObject
{
    int getPercentQualityCheck() throws DfException;

    int getMaxPriority() throws DfException;

    /** The task count above which the queue's admin is told; 0 for none. */
    int getMaxThreshold() throws DfException;
}
