package com.seldevia.server.impl.method.lifecycle;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.tcf.activity.Activity;
import com.seldevia.tcf.content.Content;
import com.seldevia.tcf.task.io.TaskInput;
import com.seldevia.tcf.task.io.TaskOutput;

/**
 * Unlinks the client's input object from a configured location. The task property
 * /link/linkLocation must be present. The location is alias-resolved, then its path attribute
 * values are resolved.
 */
public final class RemoveLink extends Action
{


    /**
     * Link Location value
     */
    private String m_linkLocation = null;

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
        tmpValue = activity.getTaskProperties().getValue("/link/linkLocation");
        if (tmpValue == null)
            throw new NullPointerException("linkLocation");
        else
            m_linkLocation = tmpValue;
    }

    /**
     * Gets the client's request input system object and remove
     * the specified link location from a list of linked source cabinet
     * locations.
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

        // Need to resolve any alias and path attributes
        String resolvedAliasLinkLocation = resolveAlias(sysObj, m_linkLocation);
        // The order matters: path attribute values are resolved on the string that alias
        // resolution already produced.
        String resolvedLinkLocation = resolvePathAttributeValues(sysObj, resolvedAliasLinkLocation);

        try
        {
            sysObj.unlink(resolvedLinkLocation);
        }
        catch(Exception e)
        {
            // If unlink already unlinked, it will throw DM_SYSOBJECT_E_NOT_LINKED.
            // No need to throw exception in this case.
            String errorMessage = e.getMessage();
            // Recognized only by the error text. An object that is not linked there counts as
            // success, so running the action again does not fail.
            if (errorMessage.indexOf("DM_SYSOBJECT_E_NOT_LINKED") == -1)
            {
                // Any other unlink failure becomes ActionException 1011, carrying the configured
                // location.
                String[] parameters = new String[] { m_linkLocation };
                ActionException actionException =
                    ActionException.getActionException(
                        1011,parameters,
                        e.getMessage());
                throw actionException;
            }
        }
    }

 }
