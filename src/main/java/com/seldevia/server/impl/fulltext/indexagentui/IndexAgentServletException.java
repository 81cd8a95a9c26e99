package com.seldevia.server.impl.fulltext.indexagentui;

import com.seldevia.fc.common.DfLogger;

import javax.servlet.ServletException;

/**
 * The top level exception that could be thrown from any function that
 * IndexAgentServlet handles. It could be an exception from an downstream
 * function call with appended error message.
 */

public class IndexAgentServletException extends ServletException
{
    /**
     * Primary constructor used internally with an already resolved detail message
     * @param message
     */
    protected IndexAgentServletException(String message, Throwable cause) {
        // The cause is handed to the superclass and also kept in m_cause, which getCause below returns.
        super(message, cause);
        m_cause = cause;
    }
    
    /**
     * Used by the factories that have no underlying cause: invalid argument value and null status.
     */
    protected IndexAgentServletException(String message) {
        super(message);
    }
    
    /**
     * Returns the field m_cause, which holds the cause given to the constructor.
     */
    public Throwable getCause() {
        return m_cause;
    }
    
    public String getKey() {
        return m_key;
    }

    /**
     * Constructors are protected, so instances come from the factories below, and every factory
     * sets this key.
     */
    protected String m_key = null;                                                  // Resource key    
    protected Throwable m_cause = null;                                                // Cause of this exception
    
    /**
     * The detail fields are filled only by their matching factory: argument by missing-argument,
     * docbase and user by connection, action by interrupted. Otherwise they stay null.
     */
    protected String m_argument = null;
    protected String m_user = null;
    protected String m_docbase = null;
    protected String m_action = null;
    
    /**
     * Each factory resolves its key through DfLogger into a full message. The array elements fill
     * the message arguments in order.
     */
    public static IndexAgentServletException makeMissingArgumentException(String argument) {
        String key = "DM_INDEX_AGENT_E_SERVLET_MISSING_ARGUMENT";
        String message = DfLogger.getFullMessage(key, new String[] { argument });
        IndexAgentServletException e = new IndexAgentServletException(message, null);
        e.m_argument = argument;
        e.m_key = key;
        
        return e;
    }
   
    /**
     * Generate status exception
     * @param cause Exception that cause status failure
     * @return <code>IndexAgentServletException</code> instance
     */
    public static IndexAgentServletException makeStatusException(Throwable cause)
    {
        String key = "DM_INDEX_AGENT_E_SERVLET_STATUS";
        // cause must not be null, because its message is read here. The same holds for the other
        // factories that take a cause.
        String message = DfLogger.getFullMessage(key, new String[] { cause.getMessage() });
        IndexAgentServletException e = new IndexAgentServletException(message, cause);
        e.m_key = key;
                
        return e;
    }
    
    /**
     * Generate docbase connection exception
     * @param docbase 
     * @param user
     * @param cause Exception caught during connection to docbase
     * @return <code>IndexAgentServletException</code> instance
     */
    public static IndexAgentServletException makeDocbaseConnectionException(
                                                            String docbase,
                                                            String user,
                                                            Throwable cause)
    {
        String key = "DM_INDEX_AGENT_E_SERVLET_CANT_CONNECT_TO_DOCBASE";
        // The argument order is docbase, then user, then the cause's message.
        String messsage = DfLogger.getFullMessage(key, new String[] { docbase, user, cause.getMessage() });
        
        IndexAgentServletException e = new IndexAgentServletException(messsage, cause);
        e.m_key = key;
        e.m_docbase = docbase;
        e.m_user = user;
        
        return e;
    }
    
    public static IndexAgentServletException makeInterruptedException(String action, Throwable cause)
    {
        String key = "DM_INDEX_AGENT_E_SERVLET_INTERRUPTED";
        String message = DfLogger.getFullMessage(key, new String[] { action, cause.getMessage() });
        IndexAgentServletException e = new IndexAgentServletException(message, cause);
        e.m_key = key;
        e.m_action = action;
       
        return e;  
    }
    
    /**
     * Generate startup exception
     * @param cause Exception caught during startup
     * @return <code>IndexAgentServletException</code> instance
     */
    public static IndexAgentServletException makeStartupException(Throwable cause)
    {
        String key = "DM_INDEX_AGENT_E_SERVLET_STARTUP";
        String message = DfLogger.getFullMessage(key, new String[] { cause.getMessage() });
        IndexAgentServletException e = new IndexAgentServletException(message, cause);
        e.m_key = key;
                
        return e;
    }
        
    /**
     * Generate shutdown exception
     * @param cause Exception caught during shutdown
     * @return <code>IndexAgentServletException</code> instance
     */
    public static IndexAgentServletException makeShutdown(Throwable cause)
    {
        String key = "DM_INDEX_AGENT_E_SERVLET_SHUTDOWN";
        String message = DfLogger.getFullMessage(key, new String[] { cause.getMessage() });
        IndexAgentServletException e = new IndexAgentServletException(message, cause);
        e.m_key = key;
                
        return e;
    }
        
    /**
     * Generate invalid argument value exception
     * @param argument Name of argument to cause this exception
     * @param value Value of the argument
     * @param range Valid value range of the argument
     * @return <code>IndexAgentServletException</code> instance
     */
    public static IndexAgentServletException makeInvalidArgValue(String argument, String value, String range)
    {
        String key = "DM_INDEX_AGENT_E_SERVLET_INVALID_ARGUMENT_VALUE";
        String message = DfLogger.getFullMessage(key, new String[] { argument, value, range });
        IndexAgentServletException e = new IndexAgentServletException(message);
        e.m_key = key;
        
        return e;
    }
    
    
    /**
     * Generate status exception for cases where a servlet component returned no result
     * @param component Servlet component that caused the null status
     * @return <code>IndexAgentServletException</code>
     */
    public static IndexAgentServletException makeUnexpectedNullStatus(String component)
    {
        String key = "DM_INDEX_AGENT_E_SERVLET_NULL_STATUS";
        String message = DfLogger.getFullMessage(key, new String[] { component });
        IndexAgentServletException e = new IndexAgentServletException(message);
        e.m_key = key;
        
        return e;
    }
    
    /**
     * Generates IOException unexpected error when serializing a IndexAgent Console.
     * @param cause IOException instance
     * @return <code>IndexAgentServletException</code> instance
     */
    public static IndexAgentServletException makeIOExceptionWhenSerializing(Throwable cause) {
        String key = "DM_INDEX_AGENT_E_SERVLET_IO_EXCEPTION";
        String message = DfLogger.getFullMessage(key, new String[] { cause.getMessage() });
        IndexAgentServletException e = new IndexAgentServletException(message, cause);
        e.m_key = key;
        e.m_cause = cause;        
        return e;
    }
}
