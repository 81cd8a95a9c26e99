/*
 * Stand-in for the task framework: the properties an activity gives its task, each under a path such as
 * "/attribute/attrName".
 */
package com.seldevia.tcf.activity;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaskProperties
{
    private final Map m_values = new LinkedHashMap();

    public void setValue(String path, String value)
    {
        m_values.put(path, value);
    }

    /** The value under the path, or null. */
    public String getValue(String path)
    {
        return (String) m_values.get(path);
    }
}
