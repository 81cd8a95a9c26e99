package com.seldevia.server.impl.method.lifecycle;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.tcf.activity.Activity;
import com.seldevia.tcf.content.Content;
import com.seldevia.tcf.task.io.TaskInput;
import com.seldevia.tcf.task.io.TaskOutput;

/**
 * This class removes attribute values from client's request input object
 * according to the task properties specified in the configuration file
 *
 * The task property must have the following entry:
 *
 *     /attribute/attrName Attribute Name
 *     /attribute/attrValue Attribute Value
 *     /attribute/attrIndex Attribute Index
 *
 */
public final class RemoveAttribute extends Action
{
    /**
     * Sentinel for attrIndex: -1 clears every value of the attribute. Any other index means
     * "remove each occurrence of attrValue", and the number is never used as a position.
     */
    private final static int REMOVE_ALL_VALUES = -1;

    /**
     * Attribute Name
     */
    private String m_attrName = null;

    /**
     * Attribute value to remove; may be an alias
     */
    private String m_attrValue = null;

    /**
     * Attribute Index; REMOVE_ALL_VALUES removes every value
     */
    private int m_attrIndex = REMOVE_ALL_VALUES;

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

        // attrIndex must parse as an int. A non-numeric entry makes Integer.parseInt throw
        // NumberFormatException, so init fails.
        tmpValue = activity.getTaskProperties().getValue("/attribute/attrIndex");
        if (tmpValue == null)
            throw new NullPointerException("attrIndex");
        else
            m_attrIndex = Integer.parseInt(tmpValue);
    }

    /**
     * Gets the client's request input system object and and delete
     * the specified value for the attribute.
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
        // The cast and resolveAlias run outside the try, so their exceptions reach the caller
        // unwrapped rather than as ActionException.
        IDfSysObject sysObj = (IDfSysObject) content.getObject();

        // Resolve alias for attribute value
        String resolvedAttrValue = resolveAlias(sysObj, m_attrValue);

        try
        {
            // With the -1 sentinel, attrValue is ignored and truncating to length 0 empties the
            // attribute.
            if (m_attrIndex == REMOVE_ALL_VALUES)
                sysObj.truncate(m_attrName, 0);
            else
            {
                // Each removal shifts the later values down one slot, so the search restarts after
                // every removal. For [a,b,a], removing "a" hits index 0, then index 1, leaving
                // [b]. A value that is absent means no removal and no error.
                int valueIndex = sysObj.findString(m_attrName, resolvedAttrValue);
                while(valueIndex != -1)
                {
                    sysObj.remove(m_attrName, valueIndex);
                    valueIndex = sysObj.findString(m_attrName, resolvedAttrValue);
                }
            }
        }
        catch(Exception e)
        {
            // Any repository failure is rethrown as ActionException: code 1004 for clearing all
            // values, 1003 for removing a value.
            ActionException actionException = null;
            if (m_attrIndex == REMOVE_ALL_VALUES)
            {
                String[] parameters = new String[] { m_attrName };
                actionException = ActionException.getActionException(
                    1004,parameters,
                    e.getMessage());
            }
            else
            {
                // The message reports the configured value as written, before alias resolution.
                String[] parameters = new String[] { m_attrName, m_attrValue };
                actionException = ActionException.getActionException(
                    1003,parameters,
                    e.getMessage());
            }
            throw actionException;
        }
    }
}
