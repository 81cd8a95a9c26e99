/*
 * Stand-in for the repository client library: a workflow template (dm_process): its activities and the links
 * between their ports.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IDfProcess extends IDfSysObject
{
    IDfId getActivityDefId(int index) throws DfException;

    int getProcessLinkCount() throws DfException;

    String getLinkSrcActivity(int index) throws DfException;

    String getLinkDestActivity(int index) throws DfException;

    String getLinkSrcPort(int index) throws DfException;

    String getLinkDestPort(int index) throws DfException;

    String getSpecialApp() throws DfException;
}
