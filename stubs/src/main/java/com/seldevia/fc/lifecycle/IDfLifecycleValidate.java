/*
 * Stand-in for the lifecycle service interfaces: the lifecycle's validation, run on the policy object. A module or
 * service of the repository's module registry implements it.
 */
package com.seldevia.fc.lifecycle;

import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

public interface IDfLifecycleValidate extends IDfModule
{
    boolean userValidate(IDfSysObject policy, String userName) throws DfException;
}
