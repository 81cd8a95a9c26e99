/*
 * Stand-in for the task framework: connection parameters fixed at construction.
 */
package com.seldevia.tcf.activity.registry;

import com.seldevia.fc.client.IDfSessionManager;

public class StaticDocbaseConnectionParameters implements DocbaseConnectionParameters
{
    private final IDfSessionManager m_sessionManager;
    private final String m_docbaseName;

    public StaticDocbaseConnectionParameters(IDfSessionManager sessionManager, String docbaseName)
    {
        m_sessionManager = sessionManager;
        m_docbaseName = docbaseName;
    }

    public IDfSessionManager getSessionManager()
    {
        return m_sessionManager;
    }

    public String getDocbaseName()
    {
        return m_docbaseName;
    }
}
