/*
 * Stand-in for the workflow runtime utilities: the custom parameters of the activity that a workitem performs,
 * kept on the dm_activity object as the repeating pair param_name / param_value.
 */
package com.seldevia.bpm.rtutil;

import java.util.HashMap;
import java.util.Map;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfProperties;

public class ActivityParameter
{
    private IDfSessionManager m_sessionManager;
    private String m_docbaseName;

    public void init(IDfSessionManager sessionManager, String docbaseName)
    {
        m_sessionManager = sessionManager;
        m_docbaseName = docbaseName;
    }

    public IDfProperties getParameters(IDfId workitemId) throws DfException
    {
        IDfSession session = m_sessionManager.getSession(m_docbaseName);
        try
        {
            IDfPersistentObject workitem = session.getObject(workitemId);
            IDfPersistentObject activity = session.getObject(workitem.getId("r_act_def_id"));
            final Map values = new HashMap();
            for (int i = 0; i < activity.getValueCount("param_name"); i++)
                values.put(activity.getRepeatingString("param_name", i), activity.getRepeatingString("param_value", i));
            return new IDfProperties() {
                public String getString(String name)
                {
                    return (String) values.get(name);
                }

                public int getInt(String name) throws DfException
                {
                    String value = getString(name);
                    try
                    {
                        return value == null || value.trim().length() == 0 ? 0 : Integer.parseInt(value.trim());
                    }
                    catch (NumberFormatException e)
                    {
                        throw new DfException("Parameter " + name + " is not a number: " + value);
                    }
                }
            };
        }
        finally
        {
            m_sessionManager.release(session);
        }
    }
}
