/*
 * Stand-in for the task framework: makes the task of an activity, an instance of its task class.
 */
package com.seldevia.tcf.activity.registry;

import com.seldevia.tcf.activity.Activity;
import com.seldevia.tcf.task.Task;

public class ModuleTaskFactory
{
    public ModuleTaskFactory(DocbaseConnectionParameters parameters)
    {
    }

    public Task newTask(Activity activity) throws Exception
    {
        return (Task) Class.forName(activity.getTaskClassName()).newInstance();
    }
}
