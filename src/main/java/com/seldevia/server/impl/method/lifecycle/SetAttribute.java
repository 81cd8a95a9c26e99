package com.seldevia.server.impl.method.lifecycle;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.tcf.activity.Activity;
import com.seldevia.tcf.content.Content;
import com.seldevia.tcf.task.io.TaskInput;
import com.seldevia.tcf.task.io.TaskOutput;

/**
 * This class sets the attribute value of the client's request input
 * object according to the task properties specified in the configuration
 * file.
 *
 * The task property must have the following entry:
 *
 *     /attribute/attrName Attribute Name
 *     /attribute/attrValue Attribute Value
 *     /attribute/attrIndex Attribute Index
 *
 */
public final class SetAttribute extends Action
{
    /**
     * Attribute Name
     */
    private String m_attrName = null;

    /**
     * Attribute Value
     */
    private String m_attrValue = null;

    /**
     * Attribute Index
     */
    private int m_attrIndex = -1;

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
        tmpValue = activity.getTaskProperties().getValue("/attribute/attrName");
        if (tmpValue == null)
            throw new NullPointerException("attrName");
        else
            m_attrName = tmpValue;

        tmpValue = activity.getTaskProperties().getValue("/attribute/attrValue");
        if (tmpValue == null)
            throw new NullPointerException("attrValue");
        else
            m_attrValue = tmpValue;

        // attrIndex must be an integer. -1 selects a single-valued set, and any other number is a
        // repeating position.
        tmpValue = activity.getTaskProperties().getValue("/attribute/attrIndex");
        if (tmpValue == null)
            throw new NullPointerException("attrIndex");
        else
            m_attrIndex = Integer.parseInt(tmpValue);
    }

    /**
     * Gets the client's request input system object and update
     * the attribute value with resolved alias.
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

        // Resolve alias for attribute value
        String resolvedAttrValue = resolveAlias(sysObj, m_attrValue);

        try
        {
            // An index of -1 sets the attribute with setString. Otherwise only the value at that
            // repeating position is replaced.
            if (m_attrIndex == -1)
                sysObj.setString(m_attrName, resolvedAttrValue);
            else
                sysObj.setRepeatingString(m_attrName, m_attrIndex,
                    resolvedAttrValue);

            // Applies only when acl_name is set. If a dm_dbo-owned ACL has that name, acl_domain
            // is set to dm_dbo as well. Otherwise acl_domain is left as it was.
            if (m_attrName.equals("acl_name"))
            {
                // Check ACL exists or not
                IDfSession session = sysObj.getSession();
                // Quotes in the value are doubled to keep it a single DQL literal
                String quotedAttrValue = resolvedAttrValue == null ? null
                    : resolvedAttrValue.replace("'", "''");
                // For the value O'Brien this yields: dm_acl where owner_name = 'dm_dbo' and
                // object_name = 'O''Brien'.
                String qualification = "dm_acl" + " where " +
                    "owner_name" + " = 'dm_dbo'" + " and " +
                    " " + "object_name" + " = '" + quotedAttrValue + "'";

                // Returns the ID of the ACL matching the qualification.
                IDfId aclID = session.getIdByQualification(qualification);

                // Use the dm_dbo domain only when an ACL with this name
                // owned by dm_dbo exists.
                if (aclID != DfId.DF_NULLID)
                    sysObj.setString("acl_domain", "dm_dbo");
            }
        }
        catch(Exception e)
        {
            ActionException actionException = null;
            // Error code 1001 is for a single-valued set. Code 1002 is for a repeating position
            // and also reports the index.
            if (m_attrIndex == -1)
            {
                String[] parameters = new String[] { m_attrName, m_attrValue };
                actionException = ActionException.getActionException(
                    1001,parameters,
                    e.getMessage());
            }
            else
            {
                String[] parameters = new String[] { m_attrName, m_attrValue,
                    Integer.toString(m_attrIndex) };
                actionException = ActionException.getActionException(
                    1002,parameters,
                    e.getMessage());
            }
            throw actionException;
        }
    }
}
