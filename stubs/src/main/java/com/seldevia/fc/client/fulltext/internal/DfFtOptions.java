/*
 * Stand-in for the repository client library: export options from a map of names to values.
 */
package com.seldevia.fc.client.fulltext.internal;

import java.util.HashMap;
import java.util.Map;

public class DfFtOptions implements IDfFtOptions
{
    private final Map m_options;

    public DfFtOptions(Map options)
    {
        m_options = new HashMap(options);
    }

    public String getOption(String name)
    {
        Object value = m_options.get(name);
        return value == null ? null : value.toString();
    }
}
