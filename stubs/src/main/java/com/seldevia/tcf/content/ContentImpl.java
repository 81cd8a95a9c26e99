/*
 * Stand-in for the task framework: a content holding an object and the caller's data about it.
 */
package com.seldevia.tcf.content;

import java.util.HashMap;
import java.util.Map;

public class ContentImpl implements Content
{
    private Object m_object;
    private final Map m_userData = new HashMap();

    public void setObject(Object object)
    {
        m_object = object;
    }

    public Object getObject()
    {
        return m_object;
    }

    public Map getUserData()
    {
        return m_userData;
    }
}
