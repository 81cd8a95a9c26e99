/*
 * Stand-in for the repository client library: a workitem (dmi_workitem), the task of one performer for one
 * activity of a workflow.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IDfWorkitem extends IDfPersistentObject
{
    int DF_WI_STATE_DORMANT = 0;
    int DF_WI_STATE_ACQUIRED = 1;
    int DF_WI_STATE_FINISHED = 2;

    int getRuntimeState() throws DfException;

    String getPerformerName() throws DfException;

    IDfId getWorkflowId() throws DfException;

    /** A dormant workitem becomes acquired by the session's user. */
    void acquire() throws DfException;

    /** An acquired workitem becomes finished. */
    void complete() throws DfException;
}
