/*
 * Stand-in for the task framework: a task, set up from its activity and run on the input contents.
 */
package com.seldevia.tcf.task;

import com.seldevia.tcf.activity.Activity;
import com.seldevia.tcf.task.io.TaskInput;
import com.seldevia.tcf.task.io.TaskOutput;

public interface Task
{
    void init(Activity activity) throws Exception;

    void execute(TaskInput input, TaskOutput output) throws Exception;

    void destroy();
}
