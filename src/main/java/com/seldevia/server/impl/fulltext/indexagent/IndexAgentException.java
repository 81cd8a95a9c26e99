/*
 * Defines the index agent's checked exception, whose text is built from a message key and an
 * argument array by DfLogger.getFullMessage, while the key itself is kept for callers to read
 * through getKey. The constructors are protected, so code outside the package and outside
 * subclasses such as ConnectorException gets instances through the static factories. Each factory
 * fixes the key and decides which strings become the message arguments.
 */
package com.seldevia.server.impl.fulltext.indexagent;

import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;

public class IndexAgentException extends Exception {
    /**
     * Key the message was built from, kept apart from the formatted text so callers can branch on
     * it.
     */
    private final String m_key;

    protected IndexAgentException(String key, String[] arguments, Throwable cause) {
        super(DfLogger.getFullMessage(key, arguments), cause);
        m_key = key;
    }

    /**
     * Same as the three-argument form with a null cause.
     */
    protected IndexAgentException(String key, String[] arguments) {
        this(key, arguments, null);
    }

    /**
     * The service failure's own message is the only argument, and the service failure is chained
     * as the cause.
     */
    public static IndexAgentException makeBadSessionException(DfServiceException cause) {
        return new IndexAgentException(
                "DM_INDEX_AGENT_BAD_SESSION",
                new String[]{cause.getMessage()},
                cause);
    }

    /**
     * Used when there is no underlying exception; the context string alone fills the message.
     */
    public static IndexAgentException makeBadSessionException(String context) {
        return new IndexAgentException(
                "DM_INDEX_AGENT_BAD_SESSION",
                new String[]{context});
    }

    /**
     * The context and the cause's message fill the two arguments, in that order.
     */
    public static IndexAgentException makeUnexpectedDfExceptionException(String context, DfException cause) {
        return new IndexAgentException(
                "DM_INDEX_AGENT_UNEXPECTED_DFC_EXCEPTION",
                new String[]{context, cause.getMessage()},
                cause);
    }

    public static IndexAgentException makeUnexpectedNullDFTXML(String objectId) {
        return new IndexAgentException(
                "DM_INDEX_AGENT_UNEXPECTED_NULL_DFTXML",
                new String[]{objectId});
    }

    /**
     * Accepts any Exception from the index engine; its message becomes the single argument.
     */
    public static IndexAgentException makeIndexServiceException(Exception cause) {
        return new IndexAgentException(
                "DM_INDEX_AGENT_UNEXPECTED_INDEX_ENGINE_EXCEPTION",
                new String[]{cause.getMessage()},
                cause);
    }

    public String getKey() {
        return m_key;
    }
}
