/*
 * Holds one content-export option: the option name and the type-name list read for it. getOptions
 * returns that same list object, not a copy.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

import java.util.LinkedList;
import java.util.List;

public final class ContentOptionConfig {
    private String m_contentOption = null;
    private LinkedList<String> m_typeNames = null;

    public ContentOptionConfig(String option, LinkedList<String> typeNames) {
        m_contentOption = option;
        m_typeNames = typeNames;
    }

    public String getContentOption() {
        return m_contentOption;
    }

    public List getOptions() {
        return m_typeNames;
    }
}
