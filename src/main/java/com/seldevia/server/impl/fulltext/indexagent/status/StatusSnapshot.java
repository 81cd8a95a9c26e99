/*
 * Records the current time when created and collects resource counter sets keyed by their own
 * names in a sorted map. As a result, getResources returns them in name order, and adding a second
 * set under the same name replaces the first.
 */
package com.seldevia.server.impl.fulltext.indexagent.status;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

final class StatusSnapshot
{
    private Calendar m_time;
    private Map m_resources;

    StatusSnapshot()
    {
        m_time = Calendar.getInstance();
        m_resources = new TreeMap();
    }

    void addResource(IResourceCounters resource)
    {
        m_resources.put(resource.getName(), resource);
    }

    Calendar getTime()
    {
        return m_time;
    }

    long getTimeMillis()
    {
        return m_time.getTime().getTime();
    }

    Iterator getResources()
    {
        return m_resources.values().iterator();
    }

    ResourceCounters getResource(String resourceName)
    {
        // Returns null for an unknown name; a stored set that is not a ResourceCounters fails this
        // cast.
        return (ResourceCounters)m_resources.get(resourceName);
    }
}
