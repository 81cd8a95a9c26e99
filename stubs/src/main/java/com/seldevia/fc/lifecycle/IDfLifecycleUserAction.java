/*
 * Stand-in for the lifecycle service interfaces: the user action run when an object enters a state. A module or
 * service of the repository's module registry implements it.
 */
package com.seldevia.fc.lifecycle;

import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

public interface IDfLifecycleUserAction extends IDfModule
{
    void userAction(IDfSysObject sysObject, String userName, String targetState) throws DfException;
}
