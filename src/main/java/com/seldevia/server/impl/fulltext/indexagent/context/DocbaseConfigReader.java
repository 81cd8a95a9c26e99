/*
 * Builds the agent's Config by loading the file-based settings first and then overlaying values
 * from a repository config object looked up by name. readConfig opens a session, fetches that
 * object, builds the repository connector from its mode, pairs it with the file connector, and
 * copies queue, worker and timeout values. It then follows the object's index name to a full-text
 * engine object, whose repeating name/value pairs become indexer plugin settings. If the index or
 * engine lookup fails, a warning is logged and whatever engine config object the session returns
 * is used instead. Once a session is opened, it is released on every path.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.server.impl.fulltext.indexagent.connector.DocbaseNormalModeConnector;
import com.seldevia.server.impl.fulltext.indexagent.connector.DocbaseReindexConnector;
import com.seldevia.server.impl.fulltext.indexagent.connector.FileConnector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DocbaseConfigReader
{
	/**
	 * Attribute names of the agent config object read by readConfig and readDocbaseConnector.
	 */
	private static class Descriptor
	{

		public static final String OBJECT_NAME = "object_name";
		public static final String QUEUE_USER = "queue_user";
		public static final String EXPORTER_THREAD_COUNT = "exporter_thread_count";
		public static final String SAVE_QUEUE_ITEMS = "save_queue_items";
		public static final String CONNECTORS_BATCH_SIZE = "connectors_batch_size";
		public static final String DOCBASE_CONNECTOR_WAIT_TIME = "docbase_connector_wait_time";
		public static final String ACTIVE_CONNECTORS = "active_connectors";
		public static final String EXPORTER_QUEUE_THRESHOLD = "exporter_queue_threshold";
		public static final String INDEXER_QUEUE_THRESHOLD = "indexer_queue_threshold";
		public static final String RUNAWAY_ITEM_TIMEOUT = "runaway_item_timeout";
		public static final String INDEX_NAME = "index_name";

		private Descriptor()
		{
		}
	}

	/**
	 * Accepted values of the active_connectors attribute; readDocbaseConnector compares them
	 * case-sensitively.
	 */
	private static class ModeDescriptor
	{

		public static final String NORMAL = "normal";
		public static final String REINDEX = "reindex";

		private ModeDescriptor()
		{
		}
	}

	private static class PluginDescriptor
	{

		public static final String PARAM_NAME = "param_name";
		public static final String PARAM_VALUE = "param_value";
		public static final String INDEXER_CLASS_NAME = "indexer_class_name";
		public static final String FDS_NAMED_SERVICE_PORT = "fds_config_name_service_port";
		public static final String FDS_NAMED_SERVER_PORT = "fds_config_name_server_port";
		public static final String FDS_COLLECTION = "fds_collection";

		private PluginDescriptor()
		{
		}
	}


	private static final String DM_FTINDEX_AGENT_CONFIG = "dm_ftindex_agent_config";

	public DocbaseConfigReader()
	{
	}

	public void readConfig(Config config, String configKey, IDfSessionManager sMgr, String docbase)
		throws BadConfigException
	{
		// The file config must be loaded first, because readFileConnector picks the file connector
		// out of the connectors that this step sets.
		FileConfigReader fileConfigReader = new FileConfigReader();
		fileConfigReader.readConfig(config);
		config.setDocbaseName(docbase);
		IDfSession session = null;
		IDfPersistentObject persistentObject = null;
		try
		{
			session = sMgr.newSession(docbase);
			persistentObject = session.getObjectByQualification("dm_ftindex_agent_config where object_name='" + escapeDqlLiteral(configKey) + "'");
			// A null result means no config object has this name, and the read ends with a
			// BadConfigException.
			if(persistentObject == null)
			{
				String action = "Retrieving dm_ftindex_agent_config object with object_name='" + configKey + "'";
				throw BadConfigException.makeDocbaseConfigException(action, " returned null object", null);
			}
			String mode = persistentObject.getString("active_connectors");
			// The repository connector always comes first and the file connector second; the
			// second slot is null when the file config lists no FileConnector.
			config.setConnectorConfigs((new ConnectorConfig[] {
				readDocbaseConnector(persistentObject, mode), readFileConnector(config)
			}));
			config.setInstanceName(persistentObject.getString("object_name"));
			config.setPrepWorkers(persistentObject.getInt("exporter_thread_count"));
			config.setPrepQSize(persistentObject.getInt("exporter_queue_threshold"));
			config.setIndexQSize(persistentObject.getInt("indexer_queue_threshold"));
			// The stored value is multiplied by 1000, so 30 becomes 30000, the same scale as the
			// 60000 values in setDefaults.
			config.setRunawayItemTimeout(persistentObject.getInt("runaway_item_timeout") * 1000);
			setPluginParams(persistentObject, session, config);
		}
		catch(DfException e)
		{
			// Repository failures from this method, setPluginParams or readDocbaseConnector are
			// wrapped together with the config key for context.
			throw BadConfigException.makeDfException("reading configuration object " + configKey, e.getMessage(), e);
		}
		finally
		{
			if(session != null)
				sMgr.release(session);
		}
	}

	// Doubles single quotes so a value can be placed inside a quoted DQL literal
	private static String escapeDqlLiteral(String value)
	{
		if(value == null)
			return null;
		return value.replace("'", "''");
	}

	/**
	 * Compares class names ignoring case, returns the first FileConnector entry, and returns null
	 * if there is none.
	 */
	private ConnectorConfig readFileConnector(Config config)
	{
		ConnectorConfig connectorsFromFile[] = config.getConnectors();
		for(int i = 0; i < connectorsFromFile.length; i++)
		{
			ConnectorConfig conn = connectorsFromFile[i];
			if(conn.getClassName().equalsIgnoreCase(FileConnector.class.getName()))
				return conn;
		}

		return null;
	}

	/**
	 * Logs why the configured engine could not be used, then queries the engine config type with
	 * no condition; the result may be null, and setPluginParams handles that by keeping the file
	 * parameters.
	 */
	private IDfPersistentObject warnAndRevertToDefaultFtEngineConfig(IDfSession session, String details)
		throws DfException
	{
		DfLogger.warn(this, "DM_INDEX_AGENT_BAD_FTENGINE_ID_CONFIG", new String[] {
			details
		}, null);
		return session.getObjectByQualification("dm_ftengine_config");
	}

	/**
	 * Resolves the engine in three steps (agent object index_name, then the full-text index
	 * object, then its ft_engine_id) and falls back at whichever step fails. Each engine pair is
	 * copied into the indexer params, with two special names: indexer_class_name sets the plugin
	 * class instead, and fds_config_name_service_port is stored under fds_config_name_server_port.
	 * For example, the pairs (indexer_class_name, X) and (fds_collection, c1) set the plugin class
	 * to X, add fds_collection=c1 to the params, and make c1 the default collection if none was
	 * set.
	 */
	private void setPluginParams(IDfPersistentObject persistentObject, IDfSession session, Config config)
		throws DfException
	{
		IDfPersistentObject ftEngineObj = null;
		String fulltextIndexName = persistentObject.getString("index_name");
		IDfPersistentObject ftIndexObject = session.getObjectByQualification("dm_fulltext_index where index_name='" + escapeDqlLiteral(fulltextIndexName) + "'");
		if(ftIndexObject != null)
		{
			IDfId ftEngineId = ftIndexObject.getId("ft_engine_id");
			// A null engine id is treated like a missing reference and falls back to the
			// unconditioned engine lookup.
			if(!ftEngineId.equals(DfId.DF_NULLID))
			{
				ftEngineObj = session.getObjectByQualification("dm_ftengine_config where r_object_id='" + ftEngineId.getId() + "'");
				if(ftEngineObj == null)
					ftEngineObj = warnAndRevertToDefaultFtEngineConfig(session, "dm_ftengine_config object represented by id " + ftEngineId.getId() + " does not exist.  This dm_ftengine_config id was read from the ft_engine_id attribute of the dm_fulltext_index object named " + fulltextIndexName + " which in turn was read from the index_name attribute in the dm_ftindex_agent_config object " + persistentObject.getObjectId().getId() + ".");
			} else
			{
				ftEngineObj = warnAndRevertToDefaultFtEngineConfig(session, "ft_engine_id attribute in the dm_fulltext_index object " + fulltextIndexName + " is null, the dm_fulltext_index object name was read from the index_name attribute in the dm_ftindex_agent_config object " + persistentObject.getObjectId().getId() + ".");
			}
		} else
		{
			ftEngineObj = warnAndRevertToDefaultFtEngineConfig(session, "index_name attribute " + fulltextIndexName + " in the dm_ftindex_agent_config object " + persistentObject.getObjectId().getId() + " does not point to a valid dm_fulltext_index object.");
		}
		// Engine values are put into the map returned from the file config, so a key present in
		// both ends up with the engine's value.
		Map params = config.getIndexerParams();
		if(ftEngineObj != null)
		{
			for(int i = 0; i < ftEngineObj.getValueCount("param_name"); i++)
			{
				String name = ftEngineObj.getRepeatingString("param_name", i);
				String value = ftEngineObj.getRepeatingString("param_value", i);
				// A default collection that is already set is kept, and the pair still goes on to
				// be copied into params.
				if(name.equalsIgnoreCase("fds_collection") && config.getPartitionConfig().getDefaultCollection() == null)
					config.getPartitionConfig().setDefaultCollection(value);
				if(name.equalsIgnoreCase("indexer_class_name"))
					config.setPluginClassName(value);
				else
				if(name.equalsIgnoreCase("fds_config_name_service_port"))
					params.put("fds_config_name_server_port", value);
				else
					params.put(name, value);
			}

			config.setPluginParams(params);
		} else
		{
			DfLogger.warn(this, "DM_INDEX_AGENT_BAD_FTENGINE_ID_CONFIG", new String[] {
				"No dm_ftengine_config object was found in the docbase, using the indexer_plugin_config parameters in the indexagent.xml file."
			}, null);
		}
	}

	/**
	 * Logs each entry only when debug is enabled; keys and values are cast to String, so a
	 * non-String entry throws ClassCastException.
	 */
	private void dumpParams(Map params)
	{
		if(DfLogger.isDebugEnabled(this))
		{
			for(Iterator pairs = params.entrySet().iterator(); pairs.hasNext();)
			{
				java.util.Map.Entry entry = (java.util.Map.Entry)pairs.next();
				String key = (String)entry.getKey();
				String val = (String)entry.getValue();
				DfLogger.debug(this, "Params {0} {1}", new String[] {
					key, val
				}, null);
			}

		}
	}

	/**
	 * Fills the timing, queue and worker settings with fixed values (60000 timeouts, 10 percent
	 * low marks, one index worker) and a fresh PartitionConfig.
	 */
	private void setDefaults(Config config, String docbase)
	{
		config.setAreAllFilestoresLocal(true);
		config.setLocalFileStoreMap(null);
		config.setDocbaseName(docbase);
		config.setIndexWorkers(1);
		config.setIndexQLowPercentage(10);
		config.setIndexRunawayTimeout(60000);
		config.setIndexShutdownTimeout(60000);
		config.setPrepQLowPercentage(10);
		config.setPrepRunawayTimeout(60000);
		config.setPrepShutdownTimeout(60000);
		config.setRunawayItemTimeout(60000);
		config.setRunawayThreadTimeout(60000);
		config.setUpdateWMInterval(60000);
		config.setUpdateFilterInSec(3600);
		config.setStatusFrequency(5000);
		config.setStatusHistorySize(20);
		config.setPartitionConfig(new PartitionConfig());
	}

	/**
	 * Copies queue user, save flag, batch size and wait time (scaled by 1000) into an options map
	 * under the connector's own keys, then chooses the connector class from the mode. Any mode
	 * other than exactly normal or reindex raises a config error that carries the object id.
	 */
	private ConnectorConfig readDocbaseConnector(IDfPersistentObject persistentObject, String mode)
		throws DfException, BadConfigException
	{
		Map map = new HashMap();
		String queueUser = persistentObject.getString("queue_user");
		map.put("queue_user", queueUser);
		map.put("save_queue_items", Boolean.valueOf(persistentObject.getBoolean("save_queue_items")));
		map.put("batch_size", new Integer(persistentObject.getInt("connectors_batch_size")));
		map.put("wait_time", new Integer(persistentObject.getInt("docbase_connector_wait_time") * 1000));
		ConnectorConfig connector;
		if(mode.equals("normal"))
			connector = new ConnectorConfig(DocbaseNormalModeConnector.class.getName(), map);
		else
		if(mode.equals("reindex"))
			connector = new ConnectorConfig(DocbaseReindexConnector.class.getName(), map);
		else
			throw BadConfigException.makeDocbaseConfigException(persistentObject.getObjectId().getId(), "active_connectors specified is invalid.", null);
		return connector;
	}
}
