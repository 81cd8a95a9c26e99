/*
 * Stand-in for the task framework: performs an activity chain, one task per activity of the chain, in order, on
 * the same input.
 */
package com.seldevia.tcf.task;

import java.util.ArrayList;
import java.util.List;

import com.seldevia.tcf.activity.Activity;
import com.seldevia.tcf.activity.ActivityChain;
import com.seldevia.tcf.activity.registry.ModuleTaskFactory;
import com.seldevia.tcf.task.io.TaskInput;
import com.seldevia.tcf.task.io.TaskOutput;

public class TaskChain implements Task
{
    private final ModuleTaskFactory m_factory;
    private final List m_tasks = new ArrayList();

    public TaskChain(ModuleTaskFactory factory)
    {
        m_factory = factory;
    }

    public void init(Activity activity) throws Exception
    {
        List activities = ((ActivityChain) activity).getActivities();
        for (int i = 0; i < activities.size(); i++)
        {
            Activity a = (Activity) activities.get(i);
            Task task = a instanceof ActivityChain ? new TaskChain(m_factory) : m_factory.newTask(a);
            task.init(a);
            m_tasks.add(task);
        }
    }

    public void execute(TaskInput input, TaskOutput output) throws Exception
    {
        for (int i = 0; i < m_tasks.size(); i++)
            ((Task) m_tasks.get(i)).execute(input, output);
    }

    public void destroy()
    {
        for (int i = 0; i < m_tasks.size(); i++)
            ((Task) m_tasks.get(i)).destroy();
    }
}
