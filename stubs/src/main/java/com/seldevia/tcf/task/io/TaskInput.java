/*
 * Stand-in for the task framework: the named input contents of a task.
 */
package com.seldevia.tcf.task.io;

import com.seldevia.tcf.content.Content;

public interface TaskInput
{
    /** The content of that name, or null. */
    Content getInputContent(String name);
}
