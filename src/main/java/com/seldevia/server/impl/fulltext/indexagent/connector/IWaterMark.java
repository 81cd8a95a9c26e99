package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.status.IResource;

/**
 * WaterMark interface
 * 
 */
public interface IWaterMark 
    extends IResource
{
    /**
     * @param agentInstanceName
     * @param queueUser
     * @param docbaseName
     * @param areQueriesOptimizable
     * @throws IndexAgentException
     */
    void init(String agentInstanceName, String queueUser, String docbaseName, boolean areQueriesOptimizable)
        throws IndexAgentException;
    
    /**
     * @param dfSession
     * @throws IndexAgentException
     */
    boolean fetchSystemWaterMark(IDfSession dfSession)
        throws IndexAgentException;

    /**
     * The value a re-index pass resumes after.
     */
    String getLastId();
    
    /**
     * @param newId
     * @param numberOfObjects
     * @throws IndexAgentException
     */
    boolean updateHighWaterMark(String newId, int numberOfObjects)
        throws ConnectorException, IndexAgentException;
        
    /**
     * @param newId
     * @throws IndexAgentException
     */
    boolean updateHighWateMarkFinal(String newId)
        throws ConnectorException, IndexAgentException;
    
    /**
     * @param typeName
     */
    void setTypeName(String typeName);

    /**
     * The type name currently held by this watermark.
     */
    String getTypeName();

    /**
     * Flag read and set by callers. This interface attaches no behaviour to it.
     */
    boolean getSwitchTypeFlag();
    
    /**
     * @param flag
     */
    void setSwitchTypeFlag(boolean flag);
        
}
