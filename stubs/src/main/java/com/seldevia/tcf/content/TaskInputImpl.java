/*
 * Stand-in for the task framework: task input contents by name.
 */
package com.seldevia.tcf.content;

import java.util.HashMap;
import java.util.Map;

import com.seldevia.tcf.task.io.TaskInput;

public class TaskInputImpl implements TaskInput
{
    private final Map m_contents = new HashMap();

    public void add(String name, Content content)
    {
        m_contents.put(name, content);
    }

    public Content getInputContent(String name)
    {
        return (Content) m_contents.get(name);
    }
}
