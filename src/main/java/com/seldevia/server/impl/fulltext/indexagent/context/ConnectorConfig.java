/*
 * Pairs a connector class name with its option map; there are no setters, but the map is stored
 * and returned by reference, so edits to it show through.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

import java.util.Map;

public final class ConnectorConfig
{
    private String m_className;
    private Map m_options;

    public ConnectorConfig(String className, Map options)
    {
        m_className = className;
        m_options = options;
    }

    public String getClassName()
    {
        return m_className;
    }

    public Map getOptions()
    {
        return m_options;
    }

}
