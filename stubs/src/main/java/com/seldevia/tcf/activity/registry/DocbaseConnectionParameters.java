/*
 * Stand-in for the task framework: how the activity registry reaches its repository.
 */
package com.seldevia.tcf.activity.registry;

import com.seldevia.fc.client.IDfSessionManager;

public interface DocbaseConnectionParameters
{
    IDfSessionManager getSessionManager();

    /** The repository name as the session manager knows it ("docbase" or "docbase.serverconfig"). */
    String getDocbaseName();
}
