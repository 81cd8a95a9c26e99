/*
 * Declares what an index server controller offers: starting and stopping it, switching between
 * suspend and indexing modes, and reporting readiness, status, disk status, node names and node
 * log file paths, the latter given a temporary directory.
 */
package com.seldevia.server.impl.fulltext.indexagentadmin;

import com.seldevia.fc.common.DfException;

import java.util.List;
import java.util.Vector;

/**
 * Control of the external full-text index server: its processes, indexing mode, status, disks and log files.
 */
public interface IIndexServer
{
    boolean isReadyForIndexing();

    boolean isRunningInSuspendMode() throws DfException;

    boolean isStarted() throws DfException;

    void enableSuspendMode() throws DfException;

    void enableIndexingMode() throws DfException;

    Vector getLogFilePathFromAllNodes(String tempDir) throws DfException;

    String getLogFilePath(String nodeName, String tempDir) throws DfException;

    List getIndexServerNodeNames() throws DfException;

    String getStatus() throws DfException;

    List getDiskStatus() throws DfException;

    boolean start() throws DfException;

    boolean stop() throws DfException;
}
