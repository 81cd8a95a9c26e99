/*
 * Holds the settings of one index agent instance: docbase login, timeouts, status reporting,
 * preparation and index queue and worker settings, local content storage, the indexer plugin,
 * connectors, partitioning, filtering and error handling. Most setters are protected, so values
 * are filled in from within this package or a subclass, while other code reads them through the
 * public getters. Every setter stores the reference it is given without copying, so arrays, maps
 * and lists stay shared with whoever built them. Fields never set keep their initializers: a few
 * timeouts and intervals have non-zero defaults, other numbers read 0, booleans false and objects
 * null, except the local file store map, which is never null.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Config implements IConfig
{

    /**
     * Public like setErrorHandlerConfig, so code outside this package can set the instance name.
     */
    public String getInstanceName()
    {
        return m_instanceName;
    }

    public void setInstanceName(String instanceName)
    {
        m_instanceName = instanceName;
    }

    /**
     * The array is stored as given, and the same array is handed out by getConnectors.
     */
    protected void setConnectorConfigs(ConnectorConfig[] connectorConfigs)
    {
        m_connectorConfigs = connectorConfigs;
    }

    protected void setDocbaseName(String docbaseName)
    {
        m_docbaseName = docbaseName;
    }

    protected void setDocbaseUser(String docbaseUser)
    {
        m_docbaseUser = docbaseUser;
    }

    protected void setDocbasePassword(String docbasePassword)
    {
        m_docbasePassword = docbasePassword;
    }

    protected void setDocbaseDomain(String docbaseDomain)
    {
        m_docbaseDomain = docbaseDomain;
    }

    protected void setRunawayThreadTimeout(int runawayThreadTimeout)
    {
        m_runawayThreadTimeout = runawayThreadTimeout;
    }

    protected void setUpdateWMInterval(int updateWMInterval)
    {
        m_updateWMInterval = updateWMInterval;
    }

    /**
     * Sets the field that getUpdateFilterInSec returns; it defaults to 60 * 60, that is 3600.
     */
    protected void setUpdateFilterInSec(int updateFilterInterval)
    {
        m_updateFilterInterval = updateFilterInterval;
        
    }
    
    protected void setRunawayItemTimeout(int runawayItemTimeout)
    {
        m_runawayItemTimeout = runawayItemTimeout;
    }

    /**
     * The map is kept by reference and returned by getInstanceOptionalParams; a null stays null.
     */
    protected void setOptionalInstanceParams(Map optionalInstanceParams)
    {
        m_optionalInstanceParams = optionalInstanceParams;
    }

    protected void setStatusFrequency(int statusFrequency)
    {
        m_statusFrequency = statusFrequency;
    }

    protected void setStatusHistorySize(int statusHistorySize)
    {
        m_statusHistorySize = statusHistorySize;
    }

    protected void setPrepQSize(int prepQSize)
    {
        m_prepQSize = prepQSize;
    }

    protected void setPrepQLowPercentage(int prepQLowPercentage)
    {
        m_prepQLowPercentage = prepQLowPercentage;
    }

    protected void setPrepWaitTime(int prepWaitTime)
    {
        m_prepWaitTime = prepWaitTime;
    }

    protected void setPrepWorkers(int prepWorkers)
    {
        m_prepWorkers = prepWorkers;
    }

    protected void setPrepShutdownTimeout(int prepShutdownTimeout)
    {
        m_prepShutdownTimeout = prepShutdownTimeout;
    }

    protected void setPrepRunawayTimeout(int prepRunawayTimeout)
    {
        m_prepRunawayTimeout = prepRunawayTimeout;
    }

    protected void setAreAllFilestoresLocal(boolean areAllFilestoresLocal)
    {
        m_areAllFilestoresLocal = areAllFilestoresLocal;
    }

    protected void setLocalContentArea(String localContentArea)
    {
        m_localContentArea = localContentArea;
    }

    /**
     * Unlike the other setters, null is replaced by a new empty HashMap, so getLocalFileStoreMap
     * never returns null and callers can look up keys without a null check.
     */
    protected void setLocalFileStoreMap(Map localFileStoreMap)
    {
        if (localFileStoreMap == null)
            m_localFileStoreMap = new HashMap();
        else
        m_localFileStoreMap = localFileStoreMap;
    }

    protected void setLocalContentRemoteMount(String localContentRemoteMount)
    {
        m_localContentRemoteMount = localContentRemoteMount;
    }

    protected void setContentCleanInterval(int contentCleanInterval)
    {
        m_contentCleanInterval = contentCleanInterval;
    }

    protected void setKeepDftxml(boolean keepDftxml)
    {
        m_keepDftxml = keepDftxml;
    }

    /**
     * Process timeout and kill interval have no defaults here and read back as 0 until set.
     */
    protected void setProcessTimeout(int processTimeout)
    {
        m_processTimeout = processTimeout;
    }

    protected void setProcessKillInterval(int processKillInterval)
    {
        m_processKillInterval = processKillInterval;
    }

    /**
     * Stored as given and returned by getContentExportOptions; null until set.
     */
    protected void setContentOptionsConfigs(ContentOptionConfig[] options) {
        m_contentOptions = options;
    }

    protected void setPrepOptionalParameters(Map prepOptionalParameters)
    {
        m_prepOptionalParameters = prepOptionalParameters;
    }

    protected void setIndexQSize(int indexQSize)
    {
        m_indexQSize = indexQSize;
    }

    protected void setIndexQLowPercentage(int indexQLowPercentage)
    {
        m_indexQLowPercentage = indexQLowPercentage;
    }
    
    protected void setCallbackQSize(int callbackQSize)
    {
        m_callbackQSize = callbackQSize;
    }

    protected void setCallbackQLowPercentage(int callbackQLowPercentage)
    {
        m_callbackQLowPercentage = callbackQLowPercentage;
    }
    
    /**
     * Index wait time, workers and timeouts are stored without checks; unset values read as 0.
     */
    protected void setIndexWaitTime(int indexWaitTime)
    {
        m_indexWaitTime = indexWaitTime;
    }

    protected void setIndexWorkers(int indexWorkers)
    {
        m_indexWorkers = indexWorkers;
    }

    protected void setIndexShutdownTimeout(int indexShutdownTimeout)
    {
        m_indexShutdownTimeout = indexShutdownTimeout;
    }

    protected void setIndexRunawayTimeout(int indexRunawayTimeout)
    {
        m_indexRunawayTimeout = indexRunawayTimeout;
    }

    protected void setPluginClassName(String pluginClassName)
    {
        m_pluginClassName = pluginClassName;
    }

    /**
     * Stored as given and returned by getIndexerParams, which pairs with getIndexerClassName.
     */
    protected void setPluginParams(Map pluginParams)
    {
        m_pluginParams = pluginParams;
    }

    protected void setPartitionConfig(PartitionConfig partitionConfig)
    {
        m_partitionConfig = partitionConfig;
    }
    
    protected void setFilterConfig(ObjectFilter objectFilter)
    {
        m_objectFilter = objectFilter;
    }
    
    protected void setEngineType(String engineType)
    {
        m_engineType = engineType;
    }

    /**
     * Same value as getInstanceName, since both read m_instanceName.
     */
    public String getAgentInstanceName()
    {
        return getInstanceName();
    }

    public String getDocbaseName()
    {
        return m_docbaseName;
    }

    public String getDocbaseUser()
    {
        return m_docbaseUser;
    }

    public String getDocbasePassword()
    {
        return m_docbasePassword;
    }

    public String getDocbaseDomain()
    {
        return m_docbaseDomain;
    }

    public int getRunawayThreadTimeout()
    {
        return m_runawayThreadTimeout;
    }
    
    public int getUpdateWMInterval()
    {
        return m_updateWMInterval;
    }

    /**
     * Returns 3600 unless setUpdateFilterInSec was called.
     */
    public int getUpdateFilterInSec()
    {
        return m_updateFilterInterval;
    }
    
    public int getRunawayItemTimeout()
    {
        return m_runawayItemTimeout;
    }

    public Map getInstanceOptionalParams()
    {
        return m_optionalInstanceParams;
    }

    public int getStatusFrequency()
    {
        return m_statusFrequency;
    }

    public int getStatusHistorySize()
    {
        return m_statusHistorySize;
    }

    public int getPrepQSize()
    {
        return m_prepQSize;
    }

    public int getPrepQLowPercentage()
    {
        return m_prepQLowPercentage;
    }

    public int getPrepWaitTime()
    {
        return m_prepWaitTime;
    }

    public int getPrepWorkers()
    {
        return m_prepWorkers;
    }

    public int getPrepShutdownTimeout()
    {
        return m_prepShutdownTimeout;
    }

    public int getPrepRunawayTimeout()
    {
        return m_prepRunawayTimeout;
    }

    /**
     * False until setAreAllFilestoresLocal is called.
     */
    public boolean areAll_filestores_local()
    {
        return m_areAllFilestoresLocal;
    }

    public String getLocalContentArea()
    {
        return m_localContentArea;
    }

    /**
     * Never null, see setLocalFileStoreMap; the returned map is the stored one, so changes made
     * through it alter this config.
     */
    public Map getLocalFileStoreMap()
    {
        return m_localFileStoreMap;
    }

    public String getLocalContentRemoteMount()
    {
        return m_localContentRemoteMount;
    }

    public int getContentCleanInterval()
    {
        return m_contentCleanInterval;
    }

    public boolean getKeepDftxml()
    {
        return m_keepDftxml;
    }

    public int getProcessTimeout()
    {
        return m_processTimeout;
    }

    public int getProcessKillInterval()
    {
        return m_processKillInterval;
    }

    public Map getPrepOptionalParameters()
    {
        return m_prepOptionalParameters;
    }

    public int getIndexQSize()
    {
        return m_indexQSize;
    }

    public int getIndexQLowPercentage()
    {
        return m_indexQLowPercentage;
    }

    public int getCallbackQSize()
    {
        return m_callbackQSize;
    }

    public int getCallbackQLowPercentage()
    {
        return m_callbackQLowPercentage;
    }
    
    public int getIndexWaitTime()
    {
        return m_indexWaitTime;
    }

    public int getIndexWorkers()
    {
        return m_indexWorkers;
    }

    public int getIndexShutdownTimeout()
    {
        return m_indexShutdownTimeout;
    }

    public int getIndexRunawayTimeout()
    {
        return m_indexRunawayTimeout;
    }

    /**
     * Returns the plugin class name stored by setPluginClassName, or null if it was never set.
     */
    public String getIndexerClassName()
    {
        return m_pluginClassName;
    }

    public Map getIndexerParams()
    {
        return m_pluginParams;
    }

    /**
     * Null if setConnectorConfigs was never called; otherwise the caller gets the stored array
     * itself, not a copy.
     */
    public ConnectorConfig[] getConnectors()
    {
        return m_connectorConfigs;
    }

    public PartitionConfig getPartitionConfig()
    {
        return m_partitionConfig;
    }
    
    public ObjectFilter getFilterConfig()
    {
        return m_objectFilter;
    }
    
    public ContentOptionConfig[] getContentExportOptions() {
        return m_contentOptions;
    }
    
    public String getEngineType()
    {
        return m_engineType;
    }

    /**
     * Public like setInstanceName; the list is kept by reference.
     */
    public void setErrorHandlerConfig(List<ErrorHandlerConfig> errorConfig)
    {
        m_errorConfig = errorConfig;
    }

    /**
     * Null until setErrorHandlerConfig is called.
     */
    public List<ErrorHandlerConfig> getErrorConfig()
    {
        return m_errorConfig;
    }

    /**
     * Docbase login details, all null until their setters run.
     */
    private String m_instanceName;
    private String m_docbaseName;
    private String m_docbaseUser;
    private String m_docbasePassword;
    private String m_docbaseDomain;

    // other properties
    private int m_runawayThreadTimeout = 500;
    /**
     * Both runaway timeouts start at 500 when not configured.
     */
    private int m_runawayItemTimeout = 500;
    private Map m_optionalInstanceParams;
    /**
     * Default 120 when setUpdateWMInterval is not called.
     */
    private int m_updateWMInterval = 120;
    /**
     * Written as 60 * 60, giving 3600, the value getUpdateFilterInSec returns by default.
     */
    private int m_updateFilterInterval = 60 * 60;
    
    /**
     * Status and preparation settings below default to 0 until set.
     */
    private int m_statusFrequency;
    private int m_statusHistorySize;
    private String m_statusDocbaseObject;

    private int m_prepQSize;
    private int m_prepQLowPercentage;
    private int m_prepWaitTime;
    private int m_prepWorkers;
    private int m_prepShutdownTimeout;
    private int m_prepRunawayTimeout;

    /**
     * Local content settings; the file store map starts as an empty HashMap rather than null.
     */
    private boolean m_areAllFilestoresLocal;
    private String m_localContentArea;
    private Map m_localFileStoreMap = new HashMap();
    private String m_localContentRemoteMount;

    /**
     * Default 180000 when setContentCleanInterval is not called.
     */
    private int m_contentCleanInterval = 180000;
    private boolean m_keepDftxml;

    private Map m_prepOptionalParameters;
    private int m_processTimeout;
    private int m_processKillInterval;
    private ContentOptionConfig[] m_contentOptions;
    
    private String m_engineType;

    /**
     * Index and callback queue settings default to 0 until set.
     */
    private int m_indexQSize;
    private int m_indexQLowPercentage;
    private int m_indexWaitTime;
    private int m_indexWorkers;
    private int m_indexShutdownTimeout;
    private int m_indexRunawayTimeout;

    private int m_callbackQSize;
    private int m_callbackQLowPercentage;

    /**
     * Plugin class name and parameters, read back through getIndexerClassName and
     * getIndexerParams.
     */
    private String m_pluginClassName = null;
    private Map m_pluginParams = null;

    private PartitionConfig m_partitionConfig;
    private ObjectFilter m_objectFilter;

    /**
     * Null until setConnectorConfigs runs.
     */
    private ConnectorConfig[] m_connectorConfigs;

    private List<ErrorHandlerConfig> m_errorConfig;
}
