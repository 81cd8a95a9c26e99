/*
 * Stand-in for the task framework: an activity of the registry, named by its identifier; the task class performs
 * it with the activity's task properties.
 */
package com.seldevia.tcf.activity;

public class Activity
{
    private final String m_identifier;
    private final String m_taskClass;
    private final TaskProperties m_properties;

    public Activity(String identifier, String taskClass, TaskProperties properties)
    {
        m_identifier = identifier;
        m_taskClass = taskClass;
        m_properties = properties;
    }

    public String getIdentifier()
    {
        return m_identifier;
    }

    public String getTaskClassName()
    {
        return m_taskClass;
    }

    public TaskProperties getTaskProperties()
    {
        return m_properties;
    }
}
