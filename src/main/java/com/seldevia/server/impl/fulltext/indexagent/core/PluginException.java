/*
 * Builds index-agent exceptions for plugin failures through static factories that pair a fixed
 * message label with its arguments and an optional cause. The constructors are private, so the
 * factories are the only way to create one. Only the bad-DFTXML factory also stores the object id
 * in a field.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;

/**
 * Exceptional conditions that arise in connection with custom plugins.
 * @exclude
 */
public class PluginException extends IndexAgentException
{
    private PluginException(String labelName, String[] labelArguments, Throwable cause)
    {
        super(labelName, labelArguments, cause);
    }

    private PluginException(String labelName, String[] labelArguments)
    {
        // Delegates with a null cause.
        this(labelName, labelArguments, null);
    }

    /**
     * @exclude
     */
    public static PluginException makeConnectionException(Throwable cause)
    {
        return new PluginException(
            "DM_INDEX_AGENT_PLUGIN_CONNECTION_EXCEPTION", new String[0], cause);
    }

    /**
     * @exclude
     */
    public static PluginException makeBadDftxmlException(String objectId, Throwable cause)
    {
        // The object id goes into the label arguments and into m_objectId.
        PluginException pe = new PluginException(
            "DM_INDEX_AGENT_PLUGIN_BAD_DFTXML_EXCEPTION", new String[] {objectId}, cause);
        pe.m_objectId = objectId;
        return pe;
    }

    /**
     * @exclude
     */
    public static PluginException makeUnexpectedPluginException(Throwable cause)
    {
        // The cause must not be null, because its class name, e.g.
        // java.lang.IllegalStateException, becomes the only label argument.
        return new PluginException(
            "DM_INDEX_AGENT_UNEXPECTED_PLUGIN_EXCEPTION", new String[] {cause.getClass().getName()}, cause);
    }

    /**
     * @exclude
     */
    public static PluginException makeUnexpectedPluginError(Throwable cause)
    {
        return new PluginException(
            "DM_INDEX_AGENT_UNEXPECTED_PLUGIN_ERROR", new String[] {}, cause);
    }
    
    /**
     * @exclude
     */
    private String m_objectId = null;
}
