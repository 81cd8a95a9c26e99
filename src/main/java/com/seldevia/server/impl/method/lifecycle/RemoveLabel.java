package com.seldevia.server.impl.method.lifecycle;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.tcf.activity.Activity;
import com.seldevia.tcf.content.Content;
import com.seldevia.tcf.task.io.TaskInput;
import com.seldevia.tcf.task.io.TaskOutput;

/**
 * Removes a version label, alias-resolved, from the client's input object. The task property
 * /label/versionLabel must be present.
 */
public final class RemoveLabel extends Action
{
    /**
     * label value
     */
    private String m_versionLabel = null;

    /**
     * Initialize all internal variables/properties for run method.
     *
     * @param activity activity with all properties copied from the task
     *                 configuration
     * @throws NullPointerException If replacement property is null
     */
    @Override
    public void init(Activity activity)
    throws Exception
    {
        // stores the value of the task propery
        String tmpValue = null;

        // Load property and throw exception if one is null
        tmpValue = activity.getTaskProperties().getValue("/label/versionLabel");
        if (tmpValue == null)
            throw new NullPointerException("versionLabel");
        else
            m_versionLabel = tmpValue;
    }

    /**
     * Gets the client's request input system object and removes
     * the resolved version label if the object carries it.
     *
     * @param input Input object which is SysObject
     * @param output Output object which is ignored in this action
     *
     * @throws ActionException A default exception for the action
     * @throws Exception Rethrow any exception from called method
     *
     */
    @Override
    public void execute(TaskInput input, TaskOutput output)
    throws Exception
    {
        // Get client's request input object
        Content content = input.getInputContent("object");
        IDfSysObject sysObj = (IDfSysObject) content.getObject();

        // Resolve alias
        String resolvedVersionLabel = resolveAlias(sysObj, m_versionLabel);

        try
        {
            // unmark is called only when the object carries the label. An object without it is
            // left unchanged and no exception is raised here.
            int i = sysObj.findString("r_version_label", resolvedVersionLabel);
            if (i != -1)
                sysObj.unmark(resolvedVersionLabel);
        }
        catch(Exception e)
        {
            // The error reports the configured label, not the alias-resolved one.
            String[] parameters = new String[] { m_versionLabel };
            ActionException actionException =
                ActionException.getActionException(
                    1008,parameters,
                    e.getMessage());
            throw actionException;
        }
    }

 }
