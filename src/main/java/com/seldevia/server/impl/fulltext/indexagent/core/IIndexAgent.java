package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;

import org.w3c.dom.Document;

/**
 * Interface to the index agent services, meant for internal use.
 */
public interface IIndexAgent
{
    /**
     * IndexAgentImpl runs this form in DocbaseMode with the given agent name.
     */
    public void start(IDfSessionManager p_sessionMngr, String docbaseName, String indexagentName)
    	throws IndexAgentException;
    
    /**
     * IndexAgentImpl runs this form in FileMode, with no agent name.
     */
    public void start(IDfSessionManager p_sessionMngr, String docbaseName)
    	throws IndexAgentException;

    /**
     * IndexAgentImpl treats "normal" (any case) as DocbaseMode and any other value as FileMode.
     */
    public void start(IDfSessionManager p_sessionMngr, String docbaseName, String indexagentName, String mode)
            throws IndexAgentException;
    
    public boolean isStarted()
    	throws IndexAgentException;

    /**
     * Shuts down the agent services. 
     * 
     * @throws IndexAgentException
     */
    public void shutdown()
        throws IndexAgentException;

    /**
     * Generates the agent status in XML.
     * 
     * @return the agent status as an XML document.
     * @throws IndexAgentException
     */
    public Document status()
        throws IndexAgentException;
}
