package com.seldevia.server.impl.fulltext.indexagent.queue;

/**
 * Fixed set of two instances with a private constructor, so modes can be compared with ==.
 * toString gives the tag, e.g. "debug".
 */
public final class ItemDebugMode {
    public static final ItemDebugMode NORMAL = new ItemDebugMode("normal");
    public static final ItemDebugMode DEBUG = new ItemDebugMode("debug");

    // Private constructor prevents instantiation by users.
    private ItemDebugMode(String stateTag) {
        m_stateTag = stateTag;
    }

    public String toString() {
        return m_stateTag;
    }

    // Immutable. These variables are set specific debugMode states and not
    // intended to change.
    private String m_stateTag = null;
}
