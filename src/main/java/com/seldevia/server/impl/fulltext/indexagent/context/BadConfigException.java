/*
 * Builds the configuration errors the index agent raises, each tagged with a fixed message id, a
 * string array of message arguments and an optional cause, all handed to the IndexAgentException
 * constructor. Both constructors are private, so every instance comes from one of the static
 * factories below. Most factories also copy their inputs into the private fields at the end of the
 * class, each setting only the fields that match its arguments and leaving the rest null.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;

public class BadConfigException extends IndexAgentException {

    /**
     * The single path to the superclass: errId picks the message and args are passed on in exactly
     * the order each factory lists them.
     */
    private BadConfigException(String errId, String[] args, Throwable t) {
        super(errId, args, t);
    }

    /**
     * Used when there is no underlying exception, so the cause is set to null.
     */
    private BadConfigException(String errId, String[] args)
    {
        this(errId, args, null);
    }
    
    /**
     * Reports a configured class that could not be found; the arguments are the config item name
     * then the class name, and the ClassNotFoundException is kept as the cause.
     */
    public static BadConfigException makeClassNotFoundException(String configItemName, String className, ClassNotFoundException cnfe) {
        BadConfigException bce = new BadConfigException("DM_INDEX_AGENT_BAD_CONFIG_CLASS_NOT_FOUND",
                                                        new String[] { configItemName, className },
                                                        cnfe);
        bce.m_configItemName = configItemName;
        bce.m_className = className;
        return bce;        
    }
    
    /**
     * Covers any other failure while loading the class and adds t.getMessage() as a third
     * argument, so t must not be null or this throws NullPointerException before any exception is
     * built.
     */
    public static BadConfigException makeClassLoadException(String configItemName, String className, Throwable t) {
        BadConfigException bce = new BadConfigException("DM_INDEX_AGENT_BAD_CONFIG_CLASS_LOAD_EXCEPTION",
                                                        new String[] { configItemName, className, t.getMessage() },
                                                        t);
        bce.m_configItemName = configItemName;
        bce.m_className = className;
        return bce;        
    }
    
    /**
     * Records the file name and details for an I/O failure on a config file; t is only passed on
     * as the cause.
     */
    public static BadConfigException makeIOException(String fileName, String details, Throwable t)
    {
        BadConfigException bce = new BadConfigException("DM_INDEX_AGENT_BAD_CONFIG_IO_EXCEPTION",
                                                        new String[] { fileName, details },
                                                        t);
        bce.m_fileName = fileName;
        bce.m_details = details;
        return bce;                
    }
    
    /**
     * Only the file name is recorded here; m_details stays null.
     */
    public static BadConfigException makeFileNotFoundException(String fileName, Throwable t) {
        BadConfigException bce = new BadConfigException("DM_INDEX_AGENT_BAD_CONFIG_FILE_NOT_FOUND_EXCEPTION",
                                                        new String[] { fileName },
                                                        t);
        bce.m_fileName = fileName;
        return bce;
    }
    
    /**
     * This and the next two factories share one shape and differ only in message id: file name and
     * details become both the arguments and the fields.
     */
    public static BadConfigException makeSAXException(String fileName, String details, Throwable t)
    {
        BadConfigException bce = new BadConfigException("DM_INDEX_AGENT_BAD_CONFIG_SAX_EXCEPTION",
                                                        new String[] { fileName, details },
                                                        t);
        bce.m_fileName = fileName;
        bce.m_details = details;
        return bce;            
    }
    
    public static BadConfigException makeParserConfigException(String fileName, String details, Throwable t)
    {
        BadConfigException bce = new BadConfigException("DM_INDEX_AGENT_BAD_CONFIG_PARSER_CONFIG_EXCEPTION",
                                                        new String[] { fileName, details },
                                                        t);
        bce.m_fileName = fileName;
        bce.m_details = details;
        return bce;            
    }

    public static BadConfigException makeInvalidXMLException(String fileName, String details, Throwable t)
    {
        BadConfigException bce = new BadConfigException("DM_INDEX_AGENT_BAD_CONFIG_INVALID_XML_EXCEPTION",
                                                        new String[] { fileName, details },
                                                        t);
        bce.m_fileName = fileName;
        bce.m_details = details;
        return bce;            
    }
    
    /**
     * Errors from a docbase action carry the action and error details instead of a file name; this
     * and the next two factories differ only in message id.
     */
    public static BadConfigException makeDfException(String docbaseAction, String errorDetails, Throwable t) {
        BadConfigException bce = new BadConfigException("DM_INDEX_AGENT_BAD_CONFIG_DF_EXCEPTION",
                                                        new String[] { docbaseAction, errorDetails},
                                                        t);
        bce.m_docbaseAction = docbaseAction;
        bce.m_details = errorDetails;
        return bce;        
    }

    public static BadConfigException makeDfServiceException(String docbaseAction, String errorDetails, Throwable t) {
        BadConfigException bce = new BadConfigException("DM_INDEX_AGENT_BAD_CONFIG_DFSERVICE_EXCEPTION",
                                                        new String[] { docbaseAction, errorDetails},
                                                        t);
        bce.m_docbaseAction = docbaseAction;
        bce.m_details = errorDetails;
        return bce;        
    }

    public static BadConfigException makeDocbaseConfigException(String docbaseAction, String errorDetails, Throwable t) {
        BadConfigException bce = new BadConfigException("DM_INDEX_AGENT_BAD_DOCBASE_CONFIG_EXCEPTION",
                                                        new String[] { docbaseAction, errorDetails},
                                                        t);
        bce.m_docbaseAction = docbaseAction;
        bce.m_details = errorDetails;
        return bce;
    }
    
    /**
     * Uses t.getMessage() as the only argument, so t must be non-null; no fields are set.
     */
    public static BadConfigException makePluginConfigException(Throwable t)
    {
        return new BadConfigException("DM_INDEX_AGENT_BAD_PLUGIN_CONFIG_EXCEPTION",
                                                        new String[] { t.getMessage() },
                                                        t);
    }
    
    /**
     * Has no cause; only the file name goes into the message, and no field is set.
     */
    public static BadConfigException missingDefaultCollectionException(String fileName) {
        return new BadConfigException("DM_INDEX_AGENT_MISSING_DEFAULT_COLLECTION_CONFIG_EXCEPTION",
                                                        new String[] { fileName } );
    }
    
    /**
     * Each field starts null and is set only by the factories that receive the matching input.
     */
    private String m_configItemName = null;
    private String m_className = null;
    private String m_fileName = null;
    private String m_details = null;
    private String m_docbaseAction = null;
}
