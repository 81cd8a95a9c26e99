/*
 * Builds the exception that connectors throw to signal they have finished, through three static
 * factories: a file connector reaching its end, a docbase re-index that is done, and a re-index
 * that reached its item limit. Each factory resolves a message key through DfLogger into the
 * exception message, then records the connector name, the key and whichever of file name or item
 * count applies. Fields left unset stay null or zero, so getKey is what tells the three cases
 * apart.
 */
package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.common.DfLogger;

/**
 * Exception raised internally by connectors to signal that they are done running.
 *
 */
public class EndOfConnectorInternalException extends Exception {
  /**
   * Private so instances come only from the factories, which fill the fields after construction.
   */
  private EndOfConnectorInternalException(String message) {
    super(message);
  }
  
  public static EndOfConnectorInternalException makeEndOfFileConnectorException(
      String connectorName, String fileName) {
    
    String key = "DM_INDEX_AGENT_INTERNAL_EXCEPTION_END_OF_FILE_CONNECTOR";
    String message = DfLogger.getFullMessage(
        key, new String[]{connectorName, fileName});
    EndOfConnectorInternalException endOfConnectorInternalException = 
      new EndOfConnectorInternalException(message);
    endOfConnectorInternalException.m_connectorName = connectorName;
    endOfConnectorInternalException.m_fileName = fileName;
    endOfConnectorInternalException.m_key = key;
    return endOfConnectorInternalException;
  }
  
  /**
   * The docbase re-index connector throws this once its final type returns no more ids;
   * getFileName returns null for this case.
   */
  public static EndOfConnectorInternalException makeEndOfDocbaseReindexConnectorException(
      String connectorName) {
    
    String key = "DM_INDEX_AGENT_INTERNAL_EXCEPTION_DOCBASE_REINDEX_DONE";
    String message = DfLogger.getFullMessage(key, new String[]{connectorName});
    EndOfConnectorInternalException endOfConnectorInternalException = 
      new EndOfConnectorInternalException(message);
    endOfConnectorInternalException.m_connectorName = connectorName;
    endOfConnectorInternalException.m_key = key;
    return endOfConnectorInternalException;
  }
  
  /**
   * Thrown when the running item total reaches item_limit; the count goes into the message as
   * text, so 500 becomes "500".
   */
  public static EndOfConnectorInternalException makeEndOfDocbaseReindexConnectorException(
      String connectorName, int itemsCount) {
    
    String key = "DM_INDEX_AGENT_INTERNAL_EXCEPTION_DOCBASE_REINDEX_LIMIT";
    String message = DfLogger.getFullMessage(key, new String[]{connectorName, 
        (new Integer(itemsCount)).toString()});
    EndOfConnectorInternalException endOfConnectorInternalException = 
      new EndOfConnectorInternalException(message);
    endOfConnectorInternalException.m_connectorName = connectorName;
    endOfConnectorInternalException.m_itemsCount = itemsCount;
    endOfConnectorInternalException.m_key = key;
    return endOfConnectorInternalException;
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // Public methods
  //////////////////////////////////////////////////////////////////////////////
  
  public String getConnectorName() {
    return m_connectorName;
  }
  
  public String getFileName() {
    return m_fileName;
  }
  
  /**
   * Returns one of the three message keys, identifying which end case occurred.
   */
  public String getKey() {
    return m_key;
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // Member variables
  //////////////////////////////////////////////////////////////////////////////
  
  private String m_key = null;
  
  private String m_connectorName = null;
  private String m_fileName = null;
  private int m_itemsCount = 0;
}
