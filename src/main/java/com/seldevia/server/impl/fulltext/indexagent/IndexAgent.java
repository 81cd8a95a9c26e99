/*
 * Exposes the index agent's lifecycle (start in three forms, isStarted, status, shutdown) through
 * a thin class in which every method forwards to one IIndexAgent taken from
 * IndexAgentImpl.getInstance(). Because that delegate is held in a static field, all IndexAgent
 * instances drive the same underlying agent, so starting through one instance and shutting down
 * through another act on the same state.
 */
package com.seldevia.server.impl.fulltext.indexagent;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.server.impl.fulltext.indexagent.core.IIndexAgent;
import com.seldevia.server.impl.fulltext.indexagent.core.IndexAgentImpl;

import org.w3c.dom.Document;

public final class IndexAgent implements IIndexAgent {

    /**
     * Set once when the class is loaded and shared by every instance; no method here replaces it.
     */
    private static IIndexAgent s_indexAgent = IndexAgentImpl.getInstance();

    /**
     * See IIndexAgent.start().
     */
    public void start(IDfSessionManager sessionManager, String docbase, String configKey) throws IndexAgentException {
        s_indexAgent.start(sessionManager, docbase, configKey);
    }

    /**
     * See IIndexAgent.start().
     */
    public void start(IDfSessionManager sessionManager, String docbase) throws IndexAgentException {
        s_indexAgent.start(sessionManager, docbase);
    }

    /**
     * Passes the extra mode string through unchanged, together with the config key, to the shared
     * delegate.
     */
    public void start(IDfSessionManager sessionManager, String docbase, String configKey, String mode)
            throws IndexAgentException {
        s_indexAgent.start(sessionManager, docbase, configKey, mode);
    }

    /**
     * See IIndexAgent.isStarted().
     */
    public boolean isStarted() throws IndexAgentException {
        return s_indexAgent.isStarted();
    }

    /**
     * See IIndexAgent.shutdown().
     */
    public void shutdown() throws IndexAgentException {
        s_indexAgent.shutdown();
    }

    /**
     * See IIndexAgent.status().
     */
    public Document status() throws IndexAgentException {
        return s_indexAgent.status();
    }
}
