/*
 * Stand-in for the repository client library: a running workflow (dm_workflow) with the state of each of its
 * activity instances.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IDfWorkflow extends IDfPersistentObject
{
    IDfId getProcessId() throws DfException;

    int getRuntimeState() throws DfException;

    int getActivityCount() throws DfException;

    int getActSeqno(int index) throws DfException;

    int getActState(int index) throws DfException;

    /** A suspended activity instance (state 3) becomes active again, with its halted workitems. */
    void resume(int actSeqno) throws DfException;
}
