/*
 * Creates, updates and reads the repository objects that link a full-text index agent to its
 * engine. These are the engine configuration with its parallel param_name/param_value lists, the
 * full-text index that points at that engine, the per-agent configuration object, and the agent's
 * name and URI entries in the server configuration. createFTEngineObjectAndFtIndexObject writes
 * the engine config and then the index; createFTIndexAgentConfigObject writes the agent config and
 * registers its servlet URI, which deleteFTIndexAgentConfigObject removes again. One static
 * agent-config object is cached and shared by the synchronized accessors, whose changes reach the
 * repository only through save. Queue-item helpers read the newest re-index high water mark item.
 */
package com.seldevia.server.impl.fulltext.indexagentadmin;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.context.BadConfigException;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Holds only static helpers and the shared cache; instances are created only for the logging call
 * and the test entry point.
 */
public class FullTextObjects
{

    /**
     * Builds the mapping file path, creates or refreshes the engine config with it, then points
     * the repository's first full-text index at that engine's object id. portNumber must be a
     * decimal integer string, because every path derives further ports from it with
     * Integer.parseInt, which throws NumberFormatException otherwise.
     */
    public static void createFTEngineObjectAndFtIndexObject(IDfSession session, String hostName, String portNumber, String collectionName)
            throws DfException
    {
        // When no location object exists this is null, and the file name is then used alone.
        String locationPath = getFullTextLocation(session);
        String mappingFilePath;

        // The separator follows the server platform reported by the server config, not the
        // platform of this JVM: with location /opt/ft on a non-Windows server the path is
        // /opt/ft/dm_AttributeMapping.xml, and on a Windows server the two parts are joined with a
        // backslash.
        if(locationPath == null)
            mappingFilePath = "dm_AttributeMapping.xml";
        else if(isContentServerRunningOnWindows(session))
            mappingFilePath = (new StringBuilder()).append(locationPath).append("\\").append("dm_AttributeMapping.xml").toString();
        else
            mappingFilePath = (new StringBuilder()).append(locationPath).append("/").append("dm_AttributeMapping.xml").toString();

        IDfPersistentObject ftEngineObj = createFtEngineConfigObject(session, session.getLoginUserName(), hostName, portNumber, mappingFilePath,
                collectionName);
        // The index object stores this id string in ft_engine_id, so the engine object must
        // already be saved at this point; createFtEngineConfigObject saves it on both of its
        // paths.
        String strFtEngineObjectId = ftEngineObj.getObjectId().getId();
        // reinit is sent after the engine config is saved and before the index object is looked up
        // or written.
        session.apiExec("reinit", null);
        createFTIndexObject(session, session.getDocbaseName(), strFtEngineObjectId);
    }

    /**
     * Returns the file_system_path of the location object named fast40, or null when no such
     * location exists.
     */
    private static String getFullTextLocation(IDfSession session)
            throws DfException
    {
        String fullQualificationPath = "dm_location where object_name = 'fast40'";
        IDfSysObject ftLocationObj = (IDfSysObject) session.getObjectByQualification(fullQualificationPath);
        if(ftLocationObj == null)
            return null;
        else
            return ftLocationObj.getString("file_system_path");
    }

    /**
     * Overwrites the value paired with an existing parameter name. Names and values are kept
     * index-aligned, so the value slot has the same index as the name. A name that is not present
     * is skipped rather than appended, and nothing is saved here; the caller saves once after all
     * updates.
     */
    private static void updateAttribute(IDfPersistentObject ftEngineConfigObject, String attributeName, String attributeValue)
            throws DfException
    {
        int indexOfAttribute = ftEngineConfigObject.findString("param_name", attributeName);
        if(indexOfAttribute != -1)
            ftEngineConfigObject.setRepeatingString("param_value", indexOfAttribute, attributeValue);
    }

    /**
     * Finds the engine config by its fixed object name and refreshes it, or creates it with the
     * full default parameter set. The object is saved before it is returned on both paths.
     */
    private static IDfPersistentObject createFtEngineConfigObject(IDfSession session, String docbaseUser, String hostName, String portNumber,
            String ftLocationPath, String collectionName)
            throws DfException
    {
        String fullQualificationPath = "dm_ftengine_config where object_name = 'FAST Fulltext Engine Configuration'";
        IDfPersistentObject ftEngineConfigObject = session.getObjectByQualification(fullQualificationPath);
        // When the object exists, only seven parameters are rewritten: base port, config host,
        // config port, name server port, query engine host and port, and collection. Tuning
        // values, the indexer class and query_plugin_mapping_file keep their stored values, so
        // ftLocationPath has no effect on this path.
        if(ftEngineConfigObject != null) {
            updateAttribute(ftEngineConfigObject, "fds_base_port", portNumber);
            updateAttribute(ftEngineConfigObject, "fds_config_host", hostName);
            // Worked example: with portNumber 13000 this writes 16005 as the config port, 16099 as
            // the name server port and, two lines below, 16099 as the query engine port.
            updateAttribute(ftEngineConfigObject, "fds_config_port", getConfigPortNumber(portNumber));
            updateAttribute(ftEngineConfigObject, "fds_config_name_server_port", getNameServerPort(portNumber));
            updateAttribute(ftEngineConfigObject, "query_engine_host_name", hostName);
            updateAttribute(ftEngineConfigObject, "query_engine_port", getQueryEnginePort(portNumber));
            updateAttribute(ftEngineConfigObject, "fds_collection", collectionName);
            ftEngineConfigObject.save();
            return ftEngineConfigObject;
        }
        ftEngineConfigObject = session.newObject("dm_ftengine_config");
        ftEngineConfigObject.setString("object_name", "FAST Fulltext Engine Configuration");
        ftEngineConfigObject.setString("acl_name", "dm_fulltext_admin_acl");
        // The ACL domain is the owner of the dm_fulltext_admin_acl ACL when that ACL exists. When
        // the ACL is missing, or Utils.isNull reports its owner as missing, the login user passed
        // in as docbaseUser is used instead.
        String acl_objectOwner = getAclObjectOwner(session);
        if(Utils.isNull(acl_objectOwner))
            acl_objectOwner = docbaseUser;
        ftEngineConfigObject.setString("acl_domain", acl_objectOwner);
        ftEngineConfigObject.setString("group_name", "dm_fulltext_admin");
        // i is the shared index for each pair: the name is written at i and its value at i before
        // i is incremented. This keeps both lists aligned at 19 entries, indexes 0 through 18,
        // with the mapping file last.
        int i = 0;
        ftEngineConfigObject.setRepeatingString("param_name", i, "indexer_class_name");
        ftEngineConfigObject.setRepeatingString("param_value", i++, "com.seldevia.server.impl.fulltext.indexagent.plugins.fast.FdsFTPlugin");
        ftEngineConfigObject.setRepeatingString("param_name", i, "fds_base_port");
        ftEngineConfigObject.setRepeatingString("param_value", i++, portNumber);
        ftEngineConfigObject.setRepeatingString("param_name", i, "fds_config_host");
        ftEngineConfigObject.setRepeatingString("param_value", i++, hostName);
        ftEngineConfigObject.setRepeatingString("param_name", i, "fds_config_port");
        ftEngineConfigObject.setRepeatingString("param_value", i++, getConfigPortNumber(portNumber));
        ftEngineConfigObject.setRepeatingString("param_name", i, "fds_config_name_server_port");
        ftEngineConfigObject.setRepeatingString("param_value", i++, getNameServerPort(portNumber));
        ftEngineConfigObject.setRepeatingString("param_name", i, "fds_batch_size");
        ftEngineConfigObject.setRepeatingString("param_value", i++, "5");
        ftEngineConfigObject.setRepeatingString("param_name", i, "fds_callback_wait_time");
        ftEngineConfigObject.setRepeatingString("param_value", i++, "600");
        ftEngineConfigObject.setRepeatingString("param_name", i, "fds_max_callback_queue_size");
        ftEngineConfigObject.setRepeatingString("param_value", i++, "2000");
        ftEngineConfigObject.setRepeatingString("param_name", i, "fds_number_of_retries");
        ftEngineConfigObject.setRepeatingString("param_value", i++, "0");
        ftEngineConfigObject.setRepeatingString("param_name", i, "fds_flush_test_wait");
        ftEngineConfigObject.setRepeatingString("param_value", i++, "10");
        ftEngineConfigObject.setRepeatingString("param_name", i, "fds_max_flush_time");
        ftEngineConfigObject.setRepeatingString("param_value", i++, "30");
        ftEngineConfigObject.setRepeatingString("param_name", i, "fds_collection");
        ftEngineConfigObject.setRepeatingString("param_value", i++, collectionName);
        ftEngineConfigObject.setRepeatingString("param_name", i, "query_engine_host_name");
        ftEngineConfigObject.setRepeatingString("param_value", i++, hostName);
        ftEngineConfigObject.setRepeatingString("param_name", i, "query_engine_port");
        ftEngineConfigObject.setRepeatingString("param_value", i++, getQueryEnginePort(portNumber));
        ftEngineConfigObject.setRepeatingString("param_name", i, "fds_poll_batch_time");
        ftEngineConfigObject.setRepeatingString("param_value", i++, "120");
        ftEngineConfigObject.setRepeatingString("param_name", i, "fds_dup_key_queue_size");
        ftEngineConfigObject.setRepeatingString("param_value", i++, "20");
        ftEngineConfigObject.setRepeatingString("param_name", i, "fds_resource_wait_time");
        ftEngineConfigObject.setRepeatingString("param_value", i++, "20");
        ftEngineConfigObject.setRepeatingString("param_name", i, "fds_q_wait_time");
        ftEngineConfigObject.setRepeatingString("param_value", i++, "30");
        ftEngineConfigObject.setRepeatingString("param_name", i, "query_plugin_mapping_file");
        // The last pair uses i without incrementing because no further entry follows.
        ftEngineConfigObject.setRepeatingString("param_value", i, ftLocationPath);
        ftEngineConfigObject.save();
        return ftEngineConfigObject;
    }

    /**
     * Parses the base port and adds QUERY_ENGINE_PORT_OFFSET, so 13000 becomes 16099; the input
     * must be a decimal integer string.
     */
    private static String getQueryEnginePort(String portNumber)
    {
        int portBase = Integer.parseInt(portNumber);
        return Integer.toString(portBase + QUERY_ENGINE_PORT_OFFSET);
    }
    /**
     * Returns the owner_name of the dm_fulltext_admin_acl ACL, or null when that ACL does not
     * exist.
     */
    private static String getAclObjectOwner(IDfSession session)throws DfException
    {
    	String fullQualificationPath = "dm_acl where object_name = 'dm_fulltext_admin_acl'";
    	IDfPersistentObject aclObj = session.getObjectByQualification(fullQualificationPath);
        if(aclObj == null)
            return null;
        else
            return aclObj.getString("owner_name");

    }

    /**
     * Returns an empty string when Utils.isNull reports the base port as missing. Otherwise it
     * returns base plus NAME_SERVER_PORT_OFFSET, so 13000 gives 16099.
     */
    public static String getNameServerPort(String basePort)
    {
        if(Utils.isNull(basePort))
            return "";
        int portBase = Integer.parseInt(basePort);
        return Integer.toString(portBase + NAME_SERVER_PORT_OFFSET);
    }

    /**
     * Returns an empty string when Utils.isNull reports the base port as missing. Otherwise it
     * returns base plus CONFIG_PORT_OFFSET, so 13000 gives 16005.
     */
    public static String getConfigPortNumber(String basePort)
    {
        if(Utils.isNull(basePort))
            return "";
        int portBase = Integer.parseInt(basePort);
        return Integer.toString(portBase + CONFIG_PORT_OFFSET);
    }

    // Doubles single quotes so a value can be placed inside a quoted DQL literal.
    private static String escapeDql(String value)
    {
        if(value == null)
            return null;
        // Example: the value a'b becomes a''b, which reads back as a'b once placed between the
        // surrounding quotes.
        return value.replace("'", "''");
    }

    /**
     * The index name comes from the repository name, so repository repo1 gives repo1_ftindex_01.
     * Only the non-standby index with that name is considered.
     */
    private static IDfPersistentObject createFTIndexObject(IDfSession session, String docbaseName, String strFtEngineObjectId)
            throws DfException
    {
        String ftIndexName = (new StringBuilder()).append(docbaseName).append("_ftindex_01").toString();
        String fullQualificationPath = (new StringBuilder()).append("dm_fulltext_index where index_name = '").append(escapeDql(ftIndexName)).append("' and is_standby = FALSE").toString();
        IDfPersistentObject ftIndexObj = session.getObjectByQualification(fullQualificationPath);
        if(ftIndexObj != null)
        {
            String fulltextEngineId = ftIndexObj.getString("ft_engine_id");
            // If ft_engine_id already names this engine, nothing is written. A different id is
            // replaced, which moves the index to the engine config just saved.
            if(fulltextEngineId.equals(strFtEngineObjectId))
            {
                return ftIndexObj;
            } else
            {
                ftIndexObj.setString("ft_engine_id", strFtEngineObjectId);
                ftIndexObj.save();
                return ftIndexObj;
            }
        } else
        {
            // The new index is created as non-standby, so the same qualification finds it on the
            // next call instead of creating a second one.
            ftIndexObj = session.newObject("dm_fulltext_index");
            ftIndexObj.setString("index_name", ftIndexName);
            ftIndexObj.setBoolean("is_standby", false);
            ftIndexObj.setString("ft_engine_id", strFtEngineObjectId);
            ftIndexObj.save();
            return ftIndexObj;
        }
    }

    /**
     * Derives the agent config object name from the instance name and creates that object with
     * defaults if it is missing. It then registers the agent's name and servlet URI in the server
     * config and issues reinit.
     */
    public static void createFTIndexAgentConfigObject(IDfSession session, String strAgentInstanceName, String hostName, int port)
            throws DfException
    {
        String strIndexAgentConfigObjectName = null;

        // An instance name that already contains _IndexAgent is used as the full object name, and
        // the part after that underscore becomes the instance used in the URI. For example,
        // myhost_IndexAgent1 keeps that object name and yields the instance IndexAgent1.
        int instanceName_index = strAgentInstanceName.indexOf("_IndexAgent");
        if(instanceName_index != -1)
        {
            strIndexAgentConfigObjectName = strAgentInstanceName;
            strAgentInstanceName = strAgentInstanceName.substring(instanceName_index + 1);
        } else
        {
            // Otherwise the name is host_instance, kept to at most 32 characters. For the instance
            // IndexAgent1 (11 characters) the allowed host length is 20. A 20-character host gives
            // a 32-character name, while a 25-character host is cut to 19 characters, giving 31.
            int allowedHostnameLength = 32 - (strAgentInstanceName.length() + 1);
            if(hostName.length() > allowedHostnameLength)
                strIndexAgentConfigObjectName = (new StringBuilder()).append(hostName.substring(0, allowedHostnameLength - 1)).append("_").append(strAgentInstanceName).toString();
            else
                strIndexAgentConfigObjectName = (new StringBuilder()).append(hostName).append("_").append(strAgentInstanceName).toString();
        }
        // An existing agent config is kept as it is and only a missing one is created, so running
        // this again does not reset values tuned since.
        IDfSysObject ftIndexAgentConfigObject = getFTIndexAgentConfigObject(strIndexAgentConfigObjectName, session);
        if(ftIndexAgentConfigObject == null)
        {
            // These defaults apply when the configuration file cannot be read. Each assignment
            // inside the try replaces one default in turn, so a BadConfigException partway through
            // keeps the values already read and the defaults for the rest.
            int exporter_thread_count = 3;
            int save_queue_items = 0;
            int connectors_batch_size = 1000;
            int docbase_connector_wait_time = 60;
            int runaway_item_timeout = 600;
            int checkpoint_interval = 180;
            try
            {
                ConfigXmlFileReader xmlReader = ConfigXmlFileReader.getInstance();
                exporter_thread_count = xmlReader.getExportThreadCount();
                // The file's boolean is stored as the integer 1 when true and 0 when false.
                save_queue_items = !xmlReader.getSaveQueueItem() ? 0 : 1;
                connectors_batch_size = xmlReader.getConnecterBatchSize();
                // The file holds milliseconds, the object seconds.
                docbase_connector_wait_time = xmlReader.getConnectorsWaitTime() / 1000;
                runaway_item_timeout = xmlReader.getRunawayTimeout() / 1000;
                checkpoint_interval = xmlReader.getCheckpointInterval() / 1000;
            }
            catch(BadConfigException badConfigException)
            {
                // A read failure is logged at info level, and creation continues with whatever
                // defaults remain.
                DfLogger.info(new FullTextObjects(), "getFTIndexAgentConfigObject", null, badConfigException);
            }
            ftIndexAgentConfigObject = (IDfSysObject)session.newObject("dm_ftindex_agent_config");
            ftIndexAgentConfigObject.setObjectName(strIndexAgentConfigObjectName);
            ftIndexAgentConfigObject.setGroupName("dm_fulltext_admin");
            ftIndexAgentConfigObject.setACLName("dm_fulltext_admin_acl");
            ftIndexAgentConfigObject.setACLDomain(session.getLoginUserName());
            // index_name must equal the name createFTIndexObject builds, because getPluginParams
            // joins the agent config to the index on this value.
            ftIndexAgentConfigObject.setString("index_name", (new StringBuilder()).append(session.getDocbaseName()).append("_ftindex_01").toString());
            ftIndexAgentConfigObject.setString("queue_user", "dm_fulltext_index_user");
            ftIndexAgentConfigObject.setInt("r_is_active", 0);
            ftIndexAgentConfigObject.setInt("shut_down_requested", 0);
            ftIndexAgentConfigObject.setInt("exporter_thread_count", exporter_thread_count);
            ftIndexAgentConfigObject.setInt("force_inactive", 0);
            ftIndexAgentConfigObject.setInt("save_queue_items", save_queue_items);
            ftIndexAgentConfigObject.setInt("connectors_batch_size", connectors_batch_size);
            ftIndexAgentConfigObject.setInt("docbase_connector_wait_time", docbase_connector_wait_time);
            ftIndexAgentConfigObject.setString("active_connectors", "normal");
            ftIndexAgentConfigObject.setInt("exporter_queue_threshold", 500);
            ftIndexAgentConfigObject.setInt("indexer_queue_threshold", 500);
            ftIndexAgentConfigObject.setInt("runaway_item_timeout", runaway_item_timeout);
            ftIndexAgentConfigObject.setInt("checkpoint_interval", checkpoint_interval);
            ftIndexAgentConfigObject.save();
            // The static cache is filled here only when a new agent config is created. Otherwise
            // it stays as it was; the getters and setters load the agent they are asked for.
            m_indexAgentConfig = ftIndexAgentConfigObject;
        }
        // app_server_name and app_server_uri are parallel repeating lists in the server config, so
        // the index of a name locates its URI.
        IDfSysObject dmServerConfigObject = getDmServerConfigObject(session);
        String uri = getUri(hostName, Integer.toString(port), strAgentInstanceName);
        int indexOfAppServerName = dmServerConfigObject.findString("app_server_name", strIndexAgentConfigObjectName);
        // A new name appends both values together, so their indexes stay equal. A known name
        // replaces only the URI at the same index, so a changed host or port updates the entry
        // without duplicating it.
        if(indexOfAppServerName == -1)
        {
            dmServerConfigObject.appendString("app_server_name", strIndexAgentConfigObjectName);
            dmServerConfigObject.appendString("app_server_uri", uri);
        } else
        {
            dmServerConfigObject.setRepeatingString("app_server_uri", indexOfAppServerName, uri);
        }
        dmServerConfigObject.save();
        // reinit follows the saved server config change.
        session.apiExec("reinit", null);
    }

    /**
     * Returns null when no agent config has that object_name; createFTIndexAgentConfigObject and
     * deleteFTIndexAgentConfigObject check for null.
     */
    public static IDfSysObject getFTIndexAgentConfigObject(String strIndexAgentConfigObjectName, IDfSession session)
            throws DfException
    {
        String fullQualificationPath = (new StringBuilder()).append("dm_ftindex_agent_config where object_name = '").append(escapeDql(strIndexAgentConfigObjectName)).append("'").toString();
        return (IDfSysObject)session.getObjectByQualification(fullQualificationPath);
    }

    private static IDfSysObject getDmServerConfigObject(IDfSession session)
            throws DfException
    {
        String fullQualificationPath = (new StringBuilder()).append("dm_server_config where object_name = '").append(escapeDql(session.getDocbaseName())).append("'").toString();
        return (IDfSysObject)session.getObjectByQualification(fullQualificationPath);
    }

    private static String getUri(String hostName, String port, String instanceName)
    {
        return (new StringBuilder()).append("http://").append(hostName.toLowerCase()).append(":").append(port).append("/").append(instanceName).append("/servlet/IndexAgent").toString();
    }

    /**
     * Uses the same name derivation as createFTIndexAgentConfigObject, so the same instance name
     * and host resolve to the same agent config and server config entry.
     */
    public static void deleteFTIndexAgentConfigObject(IDfSession session, String strAgentInstanceName, String hostName, int port)
            throws DfException
    {
        String strIndexAgentConfigObjectName = null;
        int instanceName_index = strAgentInstanceName.indexOf("_IndexAgent");
        if(instanceName_index != -1)
        {
            strIndexAgentConfigObjectName = strAgentInstanceName;
            strAgentInstanceName = strAgentInstanceName.substring(instanceName_index + 1);
        } else
        {
            int allowedHostnameLength = 32 - (strAgentInstanceName.length() + 1);
            if(hostName.length() > allowedHostnameLength)
                strIndexAgentConfigObjectName = (new StringBuilder()).append(hostName.substring(0, allowedHostnameLength - 1)).append("_").append(strAgentInstanceName).toString();
            else
                strIndexAgentConfigObjectName = (new StringBuilder()).append(hostName).append("_").append(strAgentInstanceName).toString();
        }
        IDfSysObject ftIndexAgentConfigObject = getFTIndexAgentConfigObject(strIndexAgentConfigObjectName, session);
        if(ftIndexAgentConfigObject != null)
            ftIndexAgentConfigObject.destroy();
        IDfSysObject dmServerConfigObject = getDmServerConfigObject(session);
        int indexOfAppServerName = dmServerConfigObject.findString("app_server_name", strIndexAgentConfigObjectName);
        String uri = getUri(hostName, Integer.toString(port), strAgentInstanceName);
        int indexOfAppServerUri = indexOfAppServerName != -1 && uri.equals(dmServerConfigObject.getRepeatingString("app_server_uri", indexOfAppServerName)) ? indexOfAppServerName : -1;
        // The server config entry is removed only when the name is found with the exact URI at its
        // index. The URI must be built exactly as on creation, including the lowercased host. The
        // agent config object is destroyed either way.
        if(indexOfAppServerName != -1 && indexOfAppServerUri != -1)
        {
            // Name and URI are removed at the same index so the parallel lists stay aligned.
            // reinit runs only when an entry was removed.
            dmServerConfigObject.remove("app_server_name", indexOfAppServerName);
            dmServerConfigObject.remove("app_server_uri", indexOfAppServerUri);
            dmServerConfigObject.save();
            session.apiExec("reinit", null);
        }
    }

    /**
     * True when r_server_version contains win32 in any letter case. The server config is found by
     * the repository name.
     */
    private static boolean isContentServerRunningOnWindows(IDfSession session)
            throws DfException
    {
        IDfSysObject dmServerConfigObject = getDmServerConfigObject(session);
        String serverVersion = dmServerConfigObject.getString("r_server_version");
        return serverVersion.toLowerCase().indexOf("Win32".toLowerCase()) != -1;
    }

    /**
     * True only when getType returns a non-null type for both the agent-config and engine-config
     * type names.
     */
    public static boolean is53CompatibleDocbase(IDfSession session)
            throws DfException
    {
        if(getObjectType(session, "dm_ftindex_agent_config") != null && getObjectType(session, "dm_ftengine_config") != null)
            return true;
        else
            return false;
    }

    private static IDfType getObjectType(IDfSession session, String objType)
            throws DfException
    {
        return session.getType(objType);
    }

    /**
     * Reads the agent instance name from the configuration file and finds the engine config whose
     * id is the ft_engine_id of the index named in that agent's config. Its parameter pairs are
     * copied into a map. When no engine config matches, the result is null, not an empty map.
     */
    public static Map getPluginParams(IDfSession session)
            throws DfException, BadConfigException
    {
        ConfigXmlFileReader xmlReader = ConfigXmlFileReader.getInstance();
        String strIndexAgentName = xmlReader.getAgentInstanceName();
        String qualificationPath = (new StringBuilder()).append("dm_ftengine_config where r_object_id in (select fti.ft_engine_id from dm_fulltext_index fti, dm_ftindex_agent_config iac where fti.index_name = iac.index_name and iac.object_name = '").append(escapeDql(strIndexAgentName)).append("')").toString();
        IDfPersistentObject ftEngineObj = session.getObjectByQualification(qualificationPath);
        Map params = null;
        if(ftEngineObj != null)
        {
            // The count comes from param_name, and each value is read at the same index. A
            // repeated name keeps the value seen last.
            int paramCount = ftEngineObj.getValueCount("param_name");
            params = new HashMap(paramCount);
            for(int i = 0; i < paramCount; i++)
            {
                String name = ftEngineObj.getRepeatingString("param_name", i);
                String value = ftEngineObj.getRepeatingString("param_value", i);
                params.put(name, value);
            }

        }
        return params;
    }

    /**
     * Returns the newest re-index high water mark queue item, ordered by date_sent descending, or
     * null when none exists. The collection is closed in finally on both the found and empty
     * paths.
     */
    public static IDfTypedObject getCurrentQueueItem(IDfSession session)
            throws DfException
    {
        DfQuery q = new DfQuery();
        q.setDQL("select * from dmi_queue_item where event='FT re-index' and item_name='Full-text re-index high water mark' order by date_sent desc");
        IDfCollection col = null;
        try
        {
            col = q.execute(session, IDfQuery.DF_READ_QUERY);
            // Only the first row is read, so older items with the same event and item name are
            // ignored.
            if(col.next())
            {
                return col.getTypedObject();
            }
        }
        finally
        {
            if(col != null)
                col.close();
        }
        return null;
    }

    /**
     * Returns the message of the newest item, or null when there is no item.
     */
    public static String getMessageFromCurrentQueueItem(IDfSession session)
            throws DfException
    {
        IDfTypedObject queueItem = getCurrentQueueItem(session);
        if(queueItem != null)
            return queueItem.getString("message");
        else
            return null;
    }

    /**
     * Returns the task_state of the newest item, or null when there is no item.
     */
    public static String getTaskState(IDfSession session)
            throws DfException
    {
        IDfTypedObject queueItem = getCurrentQueueItem(session);
        if(queueItem != null)
            return queueItem.getString("task_state");
        else
            return null;
    }

    /**
     * All accessors below are synchronized on the class, so loading the shared cache and reading
     * or setting it cannot interleave between them.
     */
    public static synchronized int getExportThreadCount(String strAgentInstanceName, IDfSession session)
            throws DfException
    {
        // When nothing matches, m_indexAgentConfig is null and getInt throws NullPointerException.
        loadIndexAgentConfig(strAgentInstanceName, session);
        return m_indexAgentConfig.getInt("exporter_thread_count");
    }

    /**
     * The cached object is shared by all callers and is loaded again when the session or the
     * instance name differs from its own. The lookup uses the given name directly as object_name.
     */
    private static void loadIndexAgentConfig(String strAgentInstanceName, IDfSession session)
            throws DfException
    {
        // A different session reloads the object even for the same name, because the check
        // compares the cached object's own session with the caller's.
        if(m_indexAgentConfig == null || m_indexAgentConfig.getSession() != session || !m_indexAgentConfig.getObjectName().equals(strAgentInstanceName))
            m_indexAgentConfig = getFTIndexAgentConfigObject(strAgentInstanceName, session);
    }

    /**
     * Changes the value only in the cached object. To reach the repository, save must be called
     * afterwards and before any call with another name or session replaces the cache.
     */
    public static synchronized void setExportThreadCount(IDfSession session, String strAgentInstanceName, int value)
            throws DfException
    {
        loadIndexAgentConfig(strAgentInstanceName, session);
        m_indexAgentConfig.setInt("exporter_thread_count", value);
    }

    /**
     * Persists whichever agent config is cached, either the one last loaded by an accessor or the
     * one last created by createFTIndexAgentConfigObject. It does nothing when the cache is empty.
     */
    public static synchronized void save(IDfSession session) throws DfException
    {
        if(m_indexAgentConfig != null)
            m_indexAgentConfig.save();
    }

    /**
     * Returns the queue user of the cached agent config after loading it for this name and
     * session.
     */
    public static synchronized String getQueueUser(IDfSession session, String strAgentInstanceName)
            throws DfException
    {
        loadIndexAgentConfig(strAgentInstanceName, session);
        return m_indexAgentConfig.getString("queue_user");
    }

    /**
     * Returns the value in seconds, as createFTIndexAgentConfigObject stores it after dividing the
     * file's milliseconds by 1000.
     */
    public static synchronized int getCheckpointInterval(String strAgentInstanceName, IDfSession session)
            throws DfException
    {
        loadIndexAgentConfig(strAgentInstanceName, session);
        return m_indexAgentConfig.getInt("checkpoint_interval");
    }

    /**
     * Uses the same load-then-set pattern as setExportThreadCount; call save afterwards to persist
     * the change.
     */
    public static synchronized void setCheckpointInterval(IDfSession session, String strAgentInstanceName, int value)
            throws DfException
    {
        loadIndexAgentConfig(strAgentInstanceName, session);
        m_indexAgentConfig.setInt("checkpoint_interval", value);
    }

    /**
     * Returns the value in seconds, like the checkpoint interval.
     */
    public static synchronized int getDocbaseConnectorWaitTime(String strAgentInstanceName, IDfSession session)
            throws DfException
    {
        loadIndexAgentConfig(strAgentInstanceName, session);
        return m_indexAgentConfig.getInt("docbase_connector_wait_time");
    }

    /**
     * Changes only the cached object; it is written to the repository only when save is called
     * afterwards.
     */
    public static synchronized void setDocbaseConnectorWaitTime(IDfSession session, String strAgentInstanceName, int value)
            throws DfException
    {
        loadIndexAgentConfig(strAgentInstanceName, session);
        m_indexAgentConfig.setInt("docbase_connector_wait_time", value);
    }

    private static final String EXPORTER_THREAD_COUNT = "exporter_thread_count";
    /**
     * Shared cache for the agent-config accessors. It is null until an object is created or
     * loaded, and becomes null again when a load finds no match.
     */
    private static IDfSysObject m_indexAgentConfig;
    private static final String QUEUE_USER = "queue_user";
    private static final String CHECKPOINT_INTERVAL = "checkpoint_interval";
    private static final String DOCBASE_CONNECTOR_WAIT_TIME = "docbase_connector_wait_time";
    private static final String DM_FTINDEX_AGENT_CONFIG = "dm_ftindex_agent_config";
    private static final String DM_FULLTEXT_ADMIN_ACL = "dm_fulltext_admin_acl";
    private static final String DM_FULLTEXT_ADMIN = "dm_fulltext_admin";
    private static final String INDEXER_CLASS_NAME = "indexer_class_name";
    private static final String INDEXER_CLASS_NAME_VALUE = "com.seldevia.server.impl.fulltext.indexagent.plugins.fast.FdsIndexer";
    private static final String FDS_BATCH_SIZE = "fds_batch_size";
    private static final String FDS_BATCH_SIZE_VALUE = "5";
    private static final String FDS_CALLBACK_WAIT_TIME = "fds_callback_wait_time";
    private static final String FDS_CALLBACK_WAIT_TIME_VALUE = "600";
    private static final String FDS_MAX_CALLBACK_QUEUE_SIZE = "fds_max_callback_queue_size";
    private static final String FDS_MAX_CALLBACK_QUEUE_SIZE_VALUE = "2000";
    private static final String FDS_NUMBER_OF_RETRIES = "fds_number_of_retries";
    private static final String FDS_NUMBER_OF_RETRIES_VALUE = "0";
    private static final String FDS_FLUSH_TEST_WAIT = "fds_flush_test_wait";
    private static final String FDS_FLUSH_TEST_WAIT_VALUE = "10";
    private static final String FDS_MAX_FLUSH_TIME = "fds_max_flush_time";
    private static final String FDS_MAX_FLUSH_TIME_VALUE = "30";
    public static final String FDS_COLLECTION = "fds_collection";
    private static final String FDS_COLLECTION_VALUE = "documentum";
    private static final String QUERY_ENGINE_HOST_NAME = "query_engine_host_name";
    private static final String QUERY_ENGINE_PORT = "query_engine_port";
    private static final String QUERY_PLUGIN_MAPPING_FILE = "query_plugin_mapping_file";
    private static final String FT_DM_USER_OBJECT_NAME = "dm_fulltext_index_user";
    public static final String QUERY_PLUGIN_MAPPING_FILE_NAME = "dm_AttributeMapping.xml";
    public static final String FDS_Q_WAIT_TIME = "fds_q_wait_time";
    public static final String FDS_Q_WAIT_TIME_VALUE = "30";
    public static final String FDS_RESOURCE_WAIT_TIME = "fds_resource_wait_time";
    public static final String FDS_RESOURCE_WAIT_TIME_VALUE = "20";
    public static final String FDS_POLL_BATCH_TIME = "fds_poll_batch_time";
    public static final String FDS_POLL_BATCH_TIME_VALUE = "120";
    public static final String FDS_DUP_KEY_QUEUE_SIZE = "fds_dup_key_queue_size";
    public static final String FDS_DUP_KEY_QUEUE_SIZE_VALUE = "20";
    public static final String FT_CONFIG_OBJECT_NAME = "FAST Fulltext Engine Configuration";
    /**
     * The query engine and name server offsets are equal, so both ports derived from one base port
     * have the same value.
     */
    private static final int QUERY_ENGINE_PORT_OFFSET = 3099;
    private static final String FDS_CONFIG_NAME_SERVICE_PORT = "fds_config_name_server_port";
    public static final String FDS_CONFIG_HOST = "fds_config_host";
    public static final String FDS_BASE_PORT = "fds_base_port";
    public static final String FDS_CONFIG_PORT = "fds_config_port";
    /**
     * Example: base port 13000 plus this offset gives the config port 16005.
     */
    public static final int CONFIG_PORT_OFFSET = 3005;
    private static final int NAME_SERVER_PORT_OFFSET = 3099;
    private static final String APP_SERVER_NAME = "app_server_name";
    private static final String APP_SERVER_URI = "app_server_uri";

    /**
     * Holds constants for the engine parameter names; the private constructor prevents instances.
     */
    private static class PluginDescriptor
    {

        public static final String PARAM_NAME = "param_name";
        public static final String PARAM_VALUE = "param_value";
        public static final String INDEXER_CLASS_NAME = "indexer_class_name";
        public static final String FDS_NAMED_SERVICE_PORT = "fds_config_name_service_port";
        public static final String FDS_NAMED_SERVER_PORT = "fds_config_name_server_port";


        private PluginDescriptor()
        {
        }
    }

    /**
     * Command-line entry point that runs the queue-item check below.
     */
    public static void main(String args[])
    {
        (new FullTextObjects()).testGetCurrentQueueItemMethod();
    }

    /**
     * Connects to the test1 repository and prints fields of the newest re-index queue item. It
     * then scans the item's message for document counts.
     */
    private void testGetCurrentQueueItemMethod()
    {
        try
        {
            IDfSessionManager mgr = Utils.createSessionManager("test1", "dmadmin", "<password>", null);
            IDfTypedObject item = FullTextObjects.getCurrentQueueItem(mgr.getSession("test1"));
            System.out.println((new StringBuilder()).append("Object   id: ").append(item.getObjectId()).toString());
            System.out.println((new StringBuilder()).append("Object name: ").append(item.getString("name")).toString());
            System.out.println((new StringBuilder()).append("Task   Name: ").append(item.getString("task_name")).toString());
            System.out.println((new StringBuilder()).append("item   Name: ").append(item.getString("item_name")).toString());
            System.out.println((new StringBuilder()).append("Date   sent: ").append(item.getTime("date_sent")).toString());
            System.out.println((new StringBuilder()).append("Message    : ").append(item.getString("message")).toString());
            String message = item.getString("message");
            // The token after TotalDocs is taken as the count. For the message TotalDocs 1200
            // ProcessedDocs 300 this prints 1200, and -1 remains when the word is absent.
            StringTokenizer st = new StringTokenizer(message);
            long totalDocs = -1L;
            while(st.hasMoreTokens())
            {
                String token = st.nextToken();
                if(token.equalsIgnoreCase("TotalDocs"))
                    totalDocs = (new BigInteger(st.nextToken())).longValue();
            }
            System.out.println((new StringBuilder()).append("TotalDoc Counts: ").append(totalDocs).toString());
            totalDocs = -1L;
            // A fresh tokenizer rescans the whole message for ProcessedDocs and reuses the
            // totalDocs variable, so the same example prints 300.
            for(st = new StringTokenizer(message); st.hasMoreTokens();)
            {
                String token = st.nextToken();
                if(token.equalsIgnoreCase("ProcessedDocs"))
                    totalDocs = (new Integer(st.nextToken())).longValue();
            }

            System.out.println((new StringBuilder()).append("ProcessedDocs: ").append(totalDocs).toString());
        }
        catch(DfException dfe)
        {
            dfe.printStackTrace();
        }
    }
}
