package com.seldevia.server.impl.method.lifecycle;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.tcf.activity.Activity;
import com.seldevia.tcf.content.Content;
import com.seldevia.tcf.task.io.TaskInput;
import com.seldevia.tcf.task.io.TaskOutput;

/**
 * This class creates a content rendition according to the task
 * properties specified in the configuration file
 *
 * The task property must have the following entry:
 *
 *     /render/formatName Format Name
 *     /render/renderEnv Rendering Environment
 *
 */
public final class Rendition extends Action
{
    /**
     * Allowed renderEnv values: 0 queues to the Windows renderer, 1 to the Macintosh renderer. Any
     * other value queues nothing, and execute returns without error.
     */
    private final int RENDER_ON_WINDOWS = 0;
    private final int RENDER_ON_MACINTOSH = 1;

    /**
     * Format name
     */
    private String m_formatName = null;

    /**
     * Rendering environment
     */
    private int m_renderEnv = -1;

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
        tmpValue = activity.getTaskProperties().getValue("/render/formatName");
        if (tmpValue == null)
            throw new NullPointerException("formatName");
        else
            m_formatName = tmpValue;

        // renderEnv must be an integer, or Integer.parseInt throws NumberFormatException during
        // init.
        tmpValue = activity.getTaskProperties().getValue("/render/renderEnv");
        if (tmpValue == null)
            throw new NullPointerException("renderEnv");
        else
            m_renderEnv = Integer.parseInt(tmpValue);
    }

    /**
     * Queues a rendition request for client's request input system object
     * to the rendering environment.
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
        try
        {
            IDfId idObject = DfId.DF_NULLID;
            if (m_renderEnv == RENDER_ON_WINDOWS)
            {
                // IDfSysObject.queue arguments here are queue owner, event "rendition", priority
                // 0, no mail, no due date, and the message text.
                idObject = sysObj.queue("dm_autorender_win31",
                    "rendition", 0, false, null,
                    "rendition_req_ps_pdf");
            }
            else
            if (m_renderEnv == RENDER_ON_MACINTOSH)
            {
                idObject = sysObj.queue("dm_autorender_mac",
                    "rendition", 0, false, null,
                    "rendition_req_ps_pdf");
            }
        }
        catch(Exception e)
        {
            // Failures become ActionException 1015, reporting the format name and renderEnv as
            // text, e.g. "0".
            String[] parameters = new String[] {
                m_formatName, Integer.toString(m_renderEnv) };
            ActionException actionException =
                ActionException.getActionException(
                    1015,parameters,
                    e.getMessage());
            throw actionException;
        }
    }
}
