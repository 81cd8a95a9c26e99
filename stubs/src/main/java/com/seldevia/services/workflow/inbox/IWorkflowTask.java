/*
 * Stand-in for the inbox service: a workflow task (a workitem) that its performer acquires and completes.
 */
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;

public interface IWorkflowTask
{
    int getRuntimeState() throws DfException;

    void acquire() throws DfException;

    /** The output ports that the task leaves by when it completes. */
    void setNextActivitiesByPortNames(IDfList portNames) throws DfException;

    void completeTask() throws DfException;
}
