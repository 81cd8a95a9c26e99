/*
 * Connector-specific IndexAgentException whose only constructor is private, so instances come only
 * from its static factories. Each factory fixes a message key and decides which strings become
 * arguments. The file IO, create water mark and reindex factories add the cause's message as an
 * argument, the others only chain the cause, and the rename and acquire-lock factories have no
 * cause.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.common.DfException;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ConnectorException extends IndexAgentException {
    private ConnectorException(String key, String[] arguments, Throwable cause) {
        super(key, arguments, cause);
    }

    /**
     * Arguments are the connector name, the file name and the IO message, in that order.
     */
    public static ConnectorException makeFileConnectorIOException(String connectorName, String fileName,
                                                                  IOException cause) {
        return new ConnectorException(
                "DM_INDEX_AGENT_FILE_CONNECTOR_IO_EXCEPTION",
                new String[]{connectorName, fileName, cause.getMessage()},
                cause);
    }

    /**
     * The message leaves out the cause's text; the cause is still chained.
     */
    public static ConnectorException makeFileConnectorFileNotFoundException(
            String connectorName, String fileName, FileNotFoundException cause) {
        return new ConnectorException(
                "DM_INDEX_AGENT_FILE_CONNECTOR_FILE_NOT_FOUND_EXCEPTION",
                new String[]{connectorName, fileName},
                cause);
    }

    public static ConnectorException makeFileConnectorUnsupportedEncodingException(
            String connectorName, String fileName, UnsupportedEncodingException cause) {
        return new ConnectorException(
                "DM_INDEX_AGENT_FILE_CONNECTOR_UNSUPPORTED_ENCODING_EXCEPTION",
                new String[]{connectorName, fileName},
                cause);
    }

    /**
     * With no cause, the failure is described only by the two file names.
     */
    public static ConnectorException makeFileConnectorRenameFailedException(
            String fromName, String toName) {
        return new ConnectorException(
                "DM_INDEX_AGENT_FILE_CONNECTOR_RENAME_FAILED",
                new String[]{fromName, toName},
                null);
    }

    public static ConnectorException makeConnectorQueryExecuteException(String connectorName, String dql, DfException cause) {
        return new ConnectorException(
                "DM_INDEX_AGENT_CONNECTOR_QUERY_EXECUTE_EXCEPTION",
                new String[]{connectorName, dql},
                cause);
    }

    /**
     * The reason text is the second argument; the number parse failure is chained as the cause.
     */
    public static ConnectorException makeConnectorWaterMarkMessageUpdateException(String connectorName, String reason, NumberFormatException cause) {
        return new ConnectorException(
                "DM_INDEX_AGENT_CONNECTOR_WATER_MARK_MESSAGE_UPDATE_EXCEPTION",
                new String[]{connectorName, reason},
                cause);
    }

    public static ConnectorException makeConnectorWaterMarkException(String connectorName, String dql, DfException cause) {
        return new ConnectorException(
                "DM_INDEX_AGENT_CONNECTOR_WATER_MARK_EXCEPTION",
                new String[]{connectorName, dql},
                cause);
    }

    /**
     * Four arguments: connector name, docbase user, agent instance and the cause's message.
     */
    public static ConnectorException makeConnectorCreateWaterMarkException(String connectorName, String docbaseUser, String agentInstance, DfException cause) {
        return new ConnectorException(
                "DM_INDEX_AGENT_CONNECTOR_CREATE_WATER_MARK_EXCEPTION",
                new String[]{connectorName, docbaseUser, agentInstance, cause.getMessage()},
                cause);
    }

    public static ConnectorException makeConnectorReindexBatchException(String connectorName, DfException cause) {
        return new ConnectorException(
                "DM_INDEX_AGENT_CONNECTOR_REINDEX_BATCH_DFEXCEPTION",
                new String[]{connectorName, cause.getMessage()},
                cause);
    }

    /**
     * Thrown by the normal-mode acquire when no lock object is found; lockName describes the
     * object that was looked for.
     */
    public static ConnectorException makeConnectorAcquireLockException(String lockName) {
        return new ConnectorException(
                "DM_INDEX_AGENT_NORMAL_MODE_CONNECTOR_GET_ACQUIRE_LOCK_EXCEPTION",
                new String[]{lockName},
                null);
    }
}
