/*
 * Implements the four lifecycle callbacks with fixed test rules. Validation fails for a policy
 * whose name starts with "broken", and entry fails when the object's subject is "blocked". The
 * action appends " by " and the user name to the title. Post-processing throws on subject
 * "frozen"; otherwise it writes "entered " plus the target state into subject and saves.
 */
package com.seldevia.server.impl.method.lifecycle;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.lifecycle.IDfLifecycleUserAction;
import com.seldevia.fc.lifecycle.IDfLifecycleUserEntryCriteria;
import com.seldevia.fc.lifecycle.IDfLifecycleUserPostProcessing;
import com.seldevia.fc.lifecycle.IDfLifecycleValidate;

/** The lifecycle services that the test policy names: they go by the object's subject and the policy's name. */
public class LifecycleServices implements IDfLifecycleValidate, IDfLifecycleUserEntryCriteria, IDfLifecycleUserAction,
        IDfLifecycleUserPostProcessing
{
    public boolean userValidate(IDfSysObject policy, String userName) throws DfException
    {
        return !policy.getObjectName().startsWith("broken");
    }

    public boolean userEntryCriteria(IDfSysObject sysObject, String userName, String targetState) throws DfException
    {
        return !sysObject.getString("subject").equals("blocked");
    }

    public void userAction(IDfSysObject sysObject, String userName, String targetState) throws DfException
    {
        // With title "Contract" and user alice the title becomes "Contract by alice"; the object
        // is changed here but not saved.
        sysObject.setString("title", sysObject.getString("title") + " by " + userName);
    }

    public void userPostProcessing(IDfSysObject sysObject, String userName, String targetState) throws DfException
    {
        if (sysObject.getString("subject").equals("frozen"))
            throw new DfException("frozen");
        sysObject.setString("subject", "entered " + targetState);
        // Unlike userAction, this callback saves the object itself after setting subject.
        sysObject.save();
    }
}
