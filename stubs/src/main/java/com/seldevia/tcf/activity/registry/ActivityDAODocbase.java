/*
 * Stand-in for the task framework: the activity registry kept in a repository folder. Each activity is a
 * dmc_tcf_activity object in the folder: act_identifier, task_class, the task properties as the repeating pair
 * property_path / property_value, and for a chain the identifiers of its activities in act_chain.
 */
package com.seldevia.tcf.activity.registry;

import java.util.ArrayList;
import java.util.List;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.tcf.activity.Activity;
import com.seldevia.tcf.activity.ActivityChain;
import com.seldevia.tcf.activity.TaskProperties;

public class ActivityDAODocbase implements ActivityDAO
{
    private final DocbaseConnectionParameters m_parameters;
    private final String m_path;

    public ActivityDAODocbase(ActivityTemplateDAO templates, DocbaseConnectionParameters parameters, String path,
            boolean cached)
    {
        m_parameters = parameters;
        m_path = path;
    }

    public Activity get(String identifier) throws Exception
    {
        IDfSessionManager manager = m_parameters.getSessionManager();
        IDfSession session = manager.getSession(m_parameters.getDocbaseName());
        try
        {
            IDfFolder folder = session.getFolderByPath(m_path);
            if (folder == null)
                throw new DfException("The activity registry folder " + m_path + " does not exist.");
            IDfPersistentObject o = session.getObjectByQualification("dmc_tcf_activity where act_identifier = '"
                    + identifier.replace("'", "''") + "' and any i_folder_id = '" + folder.getObjectId() + "'");
            if (o == null)
                throw new DfException("The activity " + identifier + " is not registered in " + m_path + ".");
            if (o.getValueCount("act_chain") > 0)
            {
                List activities = new ArrayList();
                for (int i = 0; i < o.getValueCount("act_chain"); i++)
                    activities.add(get(o.getRepeatingString("act_chain", i)));
                return new ActivityChain(identifier, activities);
            }
            TaskProperties properties = new TaskProperties();
            for (int i = 0; i < o.getValueCount("property_path"); i++)
                properties.setValue(o.getRepeatingString("property_path", i), o.getRepeatingString("property_value", i));
            return new Activity(identifier, o.getString("task_class"), properties);
        }
        finally
        {
            manager.release(session);
        }
    }
}
