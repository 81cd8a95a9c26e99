/*
 * Stand-in for the inbox service: the workflow tasks of a repository.
 */
package com.seldevia.services.workflow.inbox;

import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IInbox extends IDfModule
{
    void setDocbase(String docbaseName);

    /** The task of the workitem, or null when there is no such workitem; the flag is not used by the stand-in. */
    IWorkflowTask getWorkflowTask(IDfId workitemId, boolean flag) throws DfException;
}
