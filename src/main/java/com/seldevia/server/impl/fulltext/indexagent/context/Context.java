/*
 * Builds and holds the index agent's process-wide state as a single instance, created by
 * initialize and fetched with getInstance. Construction runs in a fixed order. It reads the
 * configuration from a file, the repository or a named class, sets up the session manager, and
 * loads exclusion filters into the static lists of defaultFilters. It then builds version data,
 * status, content area, filestore map, partition lookup and content options, records whether the
 * session user is a superuser, and initializes the configured filters. The private helpers that
 * open a session release it in a finally block, and DfExceptions they catch are rethrown as
 * BadConfigException.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfUser;
import com.seldevia.fc.client.fulltext.internal.DfFtFileStoreMapFactory;
import com.seldevia.fc.client.fulltext.internal.IDfFtFileStoreMap;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.InternalRuntimeException;
import com.seldevia.server.impl.fulltext.indexagent.filter.defaultFilters;
import com.seldevia.server.impl.fulltext.indexagent.status.AgentStatus;
import com.seldevia.server.impl.fulltext.indexagent.status.IAgentStatus;

import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.Vector;

public final class Context {
    public final static String FILE_MODE = "FileMode";
    public final static String DOCBASE_MODE = "DocbaseMode";
    private final static String INDEX_AGENT_DUMP_BANNER_CATEGORY = "indexagent.AgentInfo";

    private Context(final String mode) throws IndexAgentException {
        this(mode, null);
    }

    private Context(final String mode, IDfSessionManager sMgr) throws IndexAgentException {
        this(mode,sMgr,null,null);
    }

    /**
     * Order matters: initConfig runs first because it sets m_config and m_sMgr, which every later
     * step reads. Creating the ContentArea deletes leftover files in the content folder. Filter
     * initialization runs last.
     */
    private Context(final String mode, IDfSessionManager sMgr, String configId,String docbase) throws IndexAgentException {
        initConfig(mode, configId, sMgr, docbase);
        m_versionData = new VersionData(getSessionManager(),getConfig().getDocbaseName());
        DfLogger.info(Context.INDEX_AGENT_DUMP_BANNER_CATEGORY, InfoBanner.write(m_versionData, docbase, m_config).toString(), null, null);
        m_status = new AgentStatus(getConfig().getStatusHistorySize());
        m_contentArea = new ContentArea(m_config);
        initFileStoreMap(getConfig().getDocbaseName());
        m_partitionLookup = new PartitionLookup(m_config.getPartitionConfig(), getConfig().getDocbaseName());
        m_contentOptions = m_config.getContentExportOptions();
        m_isSuperUser = getAccountMode();
        getConfig().getFilterConfig().initFilters(getSessionManager(),getConfig().getDocbaseName());
    }

    /**
     * With assertions disabled the check is skipped, and null is returned if initialize has not
     * run.
     */
    static public synchronized Context getInstance() {
        assert s_ourInstance != null: "Context is not initialized";

        return s_ourInstance;
    }

    /**
     * FILE_MODE and DOCBASE_MODE select a built-in reader; any other string is loaded as a config
     * class name. With assertions disabled, a second call replaces the existing instance.
     */
    static public synchronized void initialize(final String mode) throws IndexAgentException {
        assert s_ourInstance == null: "Does not support multiple init";

        s_ourInstance = new Context(mode);
    }

    /**
     * A null session manager makes the context build its own from the config credentials. A null
     * or empty config id falls back to the agent instance name for the filter lookup.
     */
    static public synchronized void initialize(final String mode, IDfSessionManager sMgr, String configId,String docbase) throws IndexAgentException {
        assert s_ourInstance == null: "Does not support multiple init";

        s_ourInstance = new Context(mode,sMgr,configId,docbase);
    }


    static public synchronized boolean isInitialized() {
        return s_ourInstance != null;
    }

    /**
     * Only drops the reference so initialize can run again; sessions, folders and the static
     * filter lists are left as they are.
     */
    static public synchronized void deinitialize() {
        s_ourInstance = null;
    }

    public IConfig getConfig() { return m_config; }

    public IAgentStatus getStatus() { return m_status; }

    public ContentArea getContentArea() { return m_contentArea; }

    public IDfSessionManager getSessionManager() { return m_sMgr; }

    public VersionData getVersionInfo() { return m_versionData; }

    public String getBannerLogCategory() { return Context.INDEX_AGENT_DUMP_BANNER_CATEGORY; }

    public IDfFtFileStoreMap getFilestoreMap() { return m_fileStoreMap; }

    public boolean isSuperUser() { return m_isSuperUser; }

    public PartitionLookup getPartitionLookup() { return m_partitionLookup; }

    public ContentOptionConfig[] getContentOptions() { return m_contentOptions; }

    /**
     * When all filestores are local, the factory receives a null map; otherwise it receives the
     * configured local map.
     */
    private void initFileStoreMap(String docbase) throws BadConfigException {

        Map localFileStoreMap;
        if (m_config.areAll_filestores_local()) {
            localFileStoreMap = null;
        }
        else {
            localFileStoreMap = m_config.getLocalFileStoreMap();
        }

        m_fileStoreMap = null;

        IDfSession session = null;
        try {
			session = getSessionManager().newSession(docbase);
			m_fileStoreMap = DfFtFileStoreMapFactory.getFileStoreMap(session, localFileStoreMap);
        }
        catch(DfException e) {
            throw BadConfigException.makeDfException("creating filestore map", e.getMessage(), e);
        }
        finally {
            if (session != null) {
                getSessionManager().release(session);
            }
        }
    }

    /**
     * Returns the isSuperUser flag of the user object the session gives for a null name; the
     * constructor stores it once in m_isSuperUser.
     */
    private boolean getAccountMode() throws BadConfigException {
        IDfSession session = null;
        try {
			session = getSessionManager().newSession(getConfig().getDocbaseName());
			IDfUser user = session.getUser(null);
            return user.isSuperUser();
        }
        catch(DfException e) {
            throw BadConfigException.makeDfException("checking user mode", e.getMessage(), e);
        }
        finally {
            if (session != null) {
                getSessionManager().release(session);
            }
        }
    }

    /**
     * A supplied manager is used as is; otherwise one is built from the docbase name, user and
     * password in the config, so m_config must already be set.
     */
    private void initSessionManager(IDfSessionManager sMgr) throws BadConfigException {
        if (sMgr != null) {
            m_sMgr = sMgr;
            return;
        } else {
	        m_sMgr = createSessionManager(
	                getConfig().getDocbaseName(),
	                getConfig().getDocbaseUser(),
	                getConfig().getDocbasePassword());
        }

    }

    private void initConfig(final String mode, String configId, IDfSessionManager sMgr, String docbase) throws BadConfigException {

        DfLogger.registerResourceBundle(
            PropertyResourceBundle.getBundle(Context.DEFAULT_ERROR_BUNDLE));
	    if (mode.equals(Context.FILE_MODE)) {
            m_config = new Config();
            new FileConfigReader().readConfig((Config)m_config);
        }
        else if (mode.equals(Context.DOCBASE_MODE)) {
	        m_config = new Config();
	        new DocbaseConfigReader().readConfig((Config)m_config,configId, sMgr,docbase);
        }
        else { // treat as class name to read configuration from
            m_config = loadDynamicConfig(mode);
        }

        // The docbase reader above receives the config id as given; only the filter lookup below
        // uses the fallback to the agent instance name.
        if (configId == null || configId.length() == 0)
        {
	        configId = m_config.getAgentInstanceName();
        }

        // The session manager is set up after the config is read because it may need the config's
        // credentials. The filter lookup needs that manager and prefers an explicit docbase over
        // the config's.
        initSessionManager(sMgr);
        loadFilterSetting(getSessionManager(), configId, docbase != null ? docbase : m_config.getDocbaseName());
    }   

    // doubles single quotes so a value can be placed inside a quoted DQL literal
    private static String quoteDql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
  
    /**
     * Follows two lookups. The dm_ftindex_agent_config whose object_name equals configKey supplies
     * index_name, and the dm_fulltext_index with that index_name supplies ft_engine_id. Both
     * values go through quoteDql, so a key like it's is queried as it''s. A missing object at
     * either step raises a docbase config error.
     */
    private IDfId getFtEngineID(IDfSession session, String configKey) throws BadConfigException {
           
    	IDfPersistentObject persistentObject = null;
    	
        try {
        	persistentObject = session.getObjectByQualification("dm_ftindex_agent_config" + 
        	" where object_name= '" + quoteDql(configKey) + "'");

            if ( persistentObject == null) {
            	String action = "Retrieving dm_ftindex_agent_config object with object_name='" +
                	configKey + "'";
                throw BadConfigException.makeDocbaseConfigException(
                	action, " returned null object", null);
            }

            String fulltextIndexName = persistentObject.getString("index_name");

            IDfPersistentObject ftIndexObject = session.getObjectByQualification("dm_fulltext_index" +
            " where index_name='" + quoteDql(fulltextIndexName) + "'");
            
            if (ftIndexObject == null) {
            	String action = "Retrieving dm_fulltext_index object with index_name='" +
                fulltextIndexName + "'";
            	throw BadConfigException.makeDocbaseConfigException(action, " returned null object", null);
            }
            return ftIndexObject.getId("ft_engine_id");
        }
        catch(DfException e) {
            throw BadConfigException.makeDfException("reading configuration object " + configKey,e.getMessage(), e);
        }
    }   
   
    //load the hardcoded default filter settings
    private void loadDefaultFilterSetting() {
    	
    	// Touches only foldersToExclude. A non-empty list is cleared in place, while a null or
    	// empty one is replaced by a new Vector. cabinetsToExclude, typesToExclude and the ID
    	// lists keep what they held.
    	DfLogger.info(this, "Loading default filter setting", null, null);
    	
    	//foldersToExclude
    	if (defaultFilters.foldersToExclude != null && defaultFilters.foldersToExclude.size() > 0) {
			defaultFilters.foldersToExclude.clear();
		}
		else
		{
			defaultFilters.foldersToExclude = new Vector();
		}
		
    	//exclude the three folders by default
		defaultFilters.foldersToExclude.add("/Temp/Jobs");
		defaultFilters.foldersToExclude.add("/System/Sysadmin/Reports");
		defaultFilters.foldersToExclude.add("/System/Sysadmin/Jobs");
		
		DfLogger.info(this, "Filter foldersToExclude Value: /Temp/Jobs, /System/Sysadmin/Reports, /System/Sysadmin/Jobs", null, null);
    }
    
    //reload filter settings from the dm_ftfilter_config object
    private void loadFilterSettingFromConfig(IDfSession session, IDfId filterID) throws BadConfigException {
    	
    	IDfPersistentObject filterObject = null;
    	
    	try {
    		//clear the filter settings before reload them 
    		clearFilterSettings();
    		
    		// The filter object is fetched by id, and its three repeating attributes fill
    		// cabinetsToExclude, typesToExclude and foldersToExclude in that order.
    		filterObject = session.getObject(filterID);
			loadOneFilterSetting(filterObject, "cabinets_to_exclude");
			loadOneFilterSetting(filterObject, "types_to_exclude");
			loadOneFilterSetting(filterObject, "folders_to_exclude");
        }
        catch(DfException e) {
        	String action = "dm_ftfilter_config where r_object_id='" +
            filterID + "'";
        	throw BadConfigException.makeDfException("Fetching filter config object " + filterID, e.getMessage(), e);
        }
    }
    
    //reload the values of attribute filterAttrName from filterObject
    private void loadOneFilterSetting(IDfPersistentObject filterObject, String filterAttrName)  throws BadConfigException {
    	
    	StringBuffer logInfo = null;
    	try {
    		
			// A count of zero adds and logs nothing, so the list stays as clearFilterSettings left
			// it, or null if it was never created.
			int valueCount = filterObject.getValueCount(filterAttrName);
			if ( valueCount > 0) {	
				//instantiate the related filter object at the first init loop
				if (filterAttrName.equals("cabinets_to_exclude")) {
					if (defaultFilters.cabinetsToExclude == null) {
						defaultFilters.cabinetsToExclude = new Vector();
					}
				}
				else if (filterAttrName.equals("types_to_exclude")) {
					if (defaultFilters.typesToExclude == null) {
						defaultFilters.typesToExclude = new Vector();
					}
				}
				else if (filterAttrName.equals("folders_to_exclude")) {
					if (defaultFilters.foldersToExclude == null) {
						defaultFilters.foldersToExclude = new Vector();
					}					
				}
				//load setting values from dm_ftfilter_config object
				for (int i = 0; i < valueCount; i++) {
					String attrValue = filterObject.getRepeatingString(filterAttrName, i);
					if ( i == 0 ) {
						logInfo = new StringBuffer("Filter " + filterAttrName + " value: ");
					}
					
					// Values are appended in repeating order and duplicates are kept. Any
					// attribute name other than the three known ones is logged but stored nowhere.
					if (filterAttrName.equals("cabinets_to_exclude")) {
						defaultFilters.cabinetsToExclude.add(attrValue);
					}
					else if (filterAttrName.equals("types_to_exclude")) {
						defaultFilters.typesToExclude.add(attrValue);
					}
					else if (filterAttrName.equals("folders_to_exclude")) {
						defaultFilters.foldersToExclude.add(attrValue);
					}
						
					// Every value, the last included, gets a trailing separator: values a and b
					// log as "Filter types_to_exclude value: a, b, ".
					logInfo.append(attrValue).append(", ");
				}
				
				if (logInfo != null && logInfo.length() > 0 ) {
					DfLogger.info(this, logInfo.toString(), null, null);
				}
			}
		} catch (DfException e) {
			throw BadConfigException.makeDfException("reading filter attribute " + filterAttrName,e.getMessage(), e);
		}    	
    }
    
    //clear Filter settings of defaultFilter object
    private void clearFilterSettings() {
    	// Lists are cleared in place rather than replaced, so any code holding the same Vector
    	// sees them empty; null lists are skipped.
    	if (defaultFilters.cabinetsToExclude != null && defaultFilters.cabinetsToExclude.size() > 0) {
			defaultFilters.cabinetsToExclude.clear();
		}
		
    	if (defaultFilters.m_cabinetIDs != null && defaultFilters.m_cabinetIDs.size() > 0	) {
			defaultFilters.m_cabinetIDs.clear();
		}
		
    	if (defaultFilters.typesToExclude != null && defaultFilters.typesToExclude.size() > 0) {
			defaultFilters.typesToExclude.clear();
		}
		
    	if (defaultFilters.foldersToExclude != null && defaultFilters.foldersToExclude.size() > 0) {
			defaultFilters.foldersToExclude.clear();
		}
		
    	if (defaultFilters.m_folderIDs != null && defaultFilters.m_folderIDs.size() > 0	) {
			defaultFilters.m_folderIDs.clear();
		}   
    }
    
    /**
     * Engine id leads to dm_ftengine_config, which leads to filter_config_id. An unset filter id
     * falls back to the hard-coded defaults. The session comes from the manager passed in.
     */
    private void loadFilterSetting(IDfSessionManager sMgr, String configKey, String docbase) throws BadConfigException {

    	IDfSession       session   = null;
	    IDfPersistentObject persistentObject = null;
	    
        IDfId ftEngineID = null;
        
    	try {
    		// The session comes from the manager argument and is released in finally on every
    		// path, including when a config error is thrown.
    		session = sMgr.newSession(docbase);
        	ftEngineID = getFtEngineID(session,configKey);
      
        	// An unset engine id is a configuration error, whereas an unset filter id only
        	// switches to the defaults.
        	if (ftEngineID == null || ftEngineID.isNull()) {
        		String action = "null engine id";
        		throw BadConfigException.makeDocbaseConfigException(action, null, null);         		
        	}
        	
        	persistentObject = session.getObject(ftEngineID);
	        
            if (persistentObject == null) {
            	String action = "dm_ftengine_config where r_object_id='" + ftEngineID + "'";
            	throw BadConfigException.makeDocbaseConfigException(action, " returned null object", null);
            }
            
            IDfId filterID = persistentObject.getId("filter_config_id");
            
            if (filterID == null || filterID.isNull()) {
            	//filter_config_id is not set, using the hard coded default filter config
            	loadDefaultFilterSetting();
            }
            else
            {
            	//load the filter settings from doc base object
            	loadFilterSettingFromConfig(session, filterID);
            }
    	} catch(DfException e) {
    		throw BadConfigException.makeDfException("reading configuration object " + configKey,e.getMessage(), e);
    	} finally {
    		if ( session != null) sMgr.release(session);
    	}
    }

    /**
     * The class needs an accessible no-argument constructor. Reflection failures are rethrown
     * unchecked as InternalRuntimeException, while a class that does not implement IConfig fails
     * with ClassCastException at the cast.
     */
    private IConfig loadDynamicConfig(final String mode) {
        try {
            Class clazz = Class.forName(mode);
            return (IConfig)clazz.newInstance();
        }
        catch (ClassNotFoundException e) {
            throw new InternalRuntimeException(e);
        }
        catch (InstantiationException e) {
            throw new InternalRuntimeException(e);
        }
        catch (IllegalAccessException e) {
            throw new InternalRuntimeException(e);
        }
    }

    /**
     * Getting the local client and binding the identity can each fail; both failures are wrapped
     * as BadConfigException naming the step. The login domain is set to null, and the identity is
     * bound for the given docbase only.
     */
    private IDfSessionManager createSessionManager(
            String docbase,
        String user,
        String pass) throws BadConfigException
    {
        IDfClientX clientx = new DfClientX();
	    IDfClient client = null;
        try {
            client = clientx.getLocalClient();
        }
        catch(DfException dfe) {
            throw BadConfigException.makeDfException(
                "obtaining local client from class " + IDfClientX.class.getName(),
                dfe.getMessage(), dfe);
        }

	    IDfSessionManager sMgr = client.newSessionManager();

	    IDfLoginInfo loginInfoObj = clientx.getLoginInfo();
	    loginInfoObj.setUser(user);
	    loginInfoObj.setPassword(pass);
	    loginInfoObj.setDomain(null);
	    try {
			sMgr.setIdentity(docbase, loginInfoObj);
        }
        catch(DfServiceException dfe) {
            throw BadConfigException.makeDfServiceException(
                "binding session manager to login info",
                dfe.getMessage(), dfe);
        }

        return sMgr;
    }

    /**
     * Every static method that reads or writes this field is synchronized, so access goes through
     * the class lock.
     */
    static private Context s_ourInstance = null;

    private static final String DEFAULT_ERROR_BUNDLE =
            "com.seldevia.server.impl.fulltext.indexagent.IndexAgentResourceBundle";

    private IConfig                   m_config;
    private IAgentStatus              m_status;
    private boolean                   m_isSuperUser;
	private IDfSessionManager         m_sMgr = null;
	private ContentArea               m_contentArea = null;
	private VersionData               m_versionData = null;
	private IDfFtFileStoreMap         m_fileStoreMap;
	/**
	 * Final, so the constructor must assign it on every path that completes.
	 */
	private final PartitionLookup     m_partitionLookup;
	private ContentOptionConfig[]     m_contentOptions;
}
