/*
 * Stand-in for the repository client library: an ordered list of values.
 */
package com.seldevia.fc.common;

import java.util.ArrayList;
import java.util.List;

public class DfList implements IDfList
{
    private final List m_values = new ArrayList();

    public DfList()
    {
    }

    /** A list for values of one type (the IDfAttr type numbers); the stand-in keeps values of any type. */
    public DfList(int elementType, int size)
    {
    }

    public int getCount()
    {
        return m_values.size();
    }

    public Object get(int index)
    {
        return m_values.get(index);
    }

    public String getString(int index)
    {
        Object value = m_values.get(index);
        return value == null ? null : value.toString();
    }

    public void append(Object value)
    {
        m_values.add(value);
    }

    public void appendString(String value)
    {
        m_values.add(value);
    }

    public String toString()
    {
        return m_values.toString();
    }

    public void setElementType(int elementType)
    {
    }
}
