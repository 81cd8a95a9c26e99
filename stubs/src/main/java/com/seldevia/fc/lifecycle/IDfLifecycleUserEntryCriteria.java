/*
 * Stand-in for the lifecycle service interfaces: the entry criteria of a state, true when the object may enter it.
 * A module or service of the repository's module registry implements it.
 */
package com.seldevia.fc.lifecycle;

import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

public interface IDfLifecycleUserEntryCriteria extends IDfModule
{
    boolean userEntryCriteria(IDfSysObject sysObject, String userName, String targetState) throws DfException;
}
