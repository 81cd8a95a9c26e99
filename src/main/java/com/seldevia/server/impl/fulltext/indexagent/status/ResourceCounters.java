/*
 * Keeps one resource's counters as name-to-value pairs in a sorted map. As a result, keys() walks
 * counter names in ascending order, putting an existing name replaces its value, and get returns
 * null for a name never set.
 */
package com.seldevia.server.impl.fulltext.indexagent.status;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

final class ResourceCounters
        implements IResourceCounters
{
    private String m_name;
    private Map m_counters;

    ResourceCounters(String name)
    {
        m_name = name;
        m_counters = new TreeMap();
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public void put(String name, Object value)
    {
        m_counters.put(name, value);
    }

    @Override
    public Object get(String name)
    {
        return m_counters.get(name);
    }

    @Override
    public Iterator keys()
    {
        return m_counters.keySet().iterator();
    }
}
