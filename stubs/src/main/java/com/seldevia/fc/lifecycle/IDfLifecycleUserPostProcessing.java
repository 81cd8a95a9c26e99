/*
 * Stand-in for the lifecycle service interfaces: the post-processing run after an object has entered a state. A
 * module or service of the repository's module registry implements it.
 */
package com.seldevia.fc.lifecycle;

import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

public interface IDfLifecycleUserPostProcessing extends IDfModule
{
    void userPostProcessing(IDfSysObject sysObject, String userName, String targetState) throws DfException;
}
