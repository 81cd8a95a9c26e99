/*
 * Sends documents to a search server's document feeder and routes each later, asynchronous outcome
 * back to that request's result recorder. init reads the configuration map into connection
 * settings, feeder options and routing, then opens a client and starts a feeder that calls back
 * into this object. add, update and delete each submit one request and store an IndexingStatus
 * under the request id the feeder returns, and successful and failed look that status up by id to
 * report it. Both sides pass through a lock on m_earlyResults, so a result is reported whether the
 * callback or the stored status comes first. deinit shuts the feeder down.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.enterprisesearch;

import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.plugins.IndexingStatus;
import com.seldevia.server.impl.fulltext.indexagent.queue.CallbackQueue;
import com.seldevia.server.impl.fulltext.indexagent.spi.ConfigurationException;
import com.seldevia.server.impl.fulltext.indexagent.spi.FTIndexerException;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexResultRecorder;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexer;
import com.emc.documentum.core.fulltext.client.DSearchClientException;
import com.emc.documentum.core.fulltext.client.IDSearchClient;
import com.emc.documentum.core.fulltext.client.common.DSearchServerInfo;
import com.emc.documentum.core.fulltext.client.common.IDSearchServerInfo;
import com.emc.documentum.core.fulltext.client.impl.DSearchClient;
import com.emc.documentum.core.fulltext.client.index.FtDocumentFactory;
import com.emc.documentum.core.fulltext.client.index.FtFeederException;
import com.emc.documentum.core.fulltext.client.index.IFtDocumentFeeder;
import com.emc.documentum.core.fulltext.client.index.IFtDocumentFeeder.FeederOption;
import com.emc.documentum.core.fulltext.client.index.IFtDocumentFeeder.IndexOption;
import com.emc.documentum.core.fulltext.client.index.IFtIndexCallback;
import com.emc.documentum.core.fulltext.common.index.IFtDocument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

public class ESSIndexer implements IFTIndexer, IFtIndexCallback
{
	private IFTIndexLogger m_logger;
	/**
	 * Stays null until openESSConnection runs, which is why deinit checks it.
	 */
	private IFtDocumentFeeder m_feeder = null;
	private String m_host;
	private String m_protocol;
	private int m_port;
	private String m_domain;
	private String m_aclCategoryName = null;
	private String m_groupCategoryName = null;
	/**
	 * Both maps stay null unless the configuration supplies at least one matching key, and null is
	 * then handed to the feeder.
	 */
	private HashMap<FeederOption, String> m_options;
	private HashMap<IndexOption, String> m_routings;
	private static final String m_version = "1.0.60";
	private static final String HOSTNAME = "dsearch_qrserver_host";
	private static final String PROTOCOL = "dsearch_qrserver_protocol";
	private static final String PORTNUM = "dsearch_qrserver_port";
	private static final String DOMAIN = "dsearch_domain";
	private static final String MAXDOCINBATCH = "max_requests_in_batch";
	private static final String MAXBATCHWAIT = "max_batch_wait_msec";
	private static final String MAXPENDINGREQUESTS = "max_pending_requests";
	private static final String REQUEST_TIMEOUT_SEC = "request_timeout_sec";
	public static final String MAXTRIES = "max_tries";
	private static final String INDEXCATEGORY = "category";
	private static final String INDEXCOLLECTION = "collection";
	private static final String ACLCATEGORYNAME = "acl_category_name";
	private static final String GROUPCATEGORYNAME = "group_category_name";
	private static final String ACLEXCLUDEATTRLIST = "acl_attributes_exclude_list";
	private static final String GROUPEXCLUDEATTRLIST = "group_attributes_exclude_list";
	private static final String INDEXTYPEMODE = "index_type_mode";
	/**
	 * Maps request ids, as decimal strings, to pending IndexingStatus objects; set in init before
	 * the feeder starts.
	 */
	private CallbackQueue m_callbackQueue = null;
	// Results whose callback arrived before the entry was stored; guarded by itself.
	private final Map<String, Object[]> m_earlyResults = new HashMap<String, Object[]>();

	public static final String INDEXBOTH = "both";
	public static final String INDEXACLGROUP = "aclgroup";
	public static final String INDEXSYSOBJ = "sysobject";
	/**
	 * Static, so the value from the most recent initConfig call on any instance is seen by every
	 * instance.
	 */
	public static String m_indexType = INDEXBOTH;

	public static final String INDEXACLFLAG = "0000000000000001";
	public static final String INDEXGROUPFLAG = "0000000000000002";

	/**
	 * Static and shared by all instances; initConfig empties and refills both sets on each call.
	 */
	public static Set m_aclAttributeToExclude = new HashSet();
	public static Set m_groupAttributeToExclude = new HashSet();

	private IDSearchClient m_client;

	/**
	 * initConfig either overwrites host, port and protocol or throws, so these defaults last only
	 * while init has not run.
	 */
	public ESSIndexer() throws Exception
	{

		// defaults, replaced by the configuration in init()
		m_host = "localhost";
		m_port = 9200;
		m_protocol = "http";

	}

	/**
	 * Initialization method that builds xPlore Client objects using translated parameters
	 */
	public void init(String collectionName, Map configParams, IFTIndexLogger logger, CallbackQueue queue)
		throws FTIndexerException
	{
		// Set first because initConfig and every later method log through it.
		m_logger = logger;

		m_logger.debug(this, "Index Plug-in version : " + m_version);
		// Must be set before openESSConnection starts the feeder, since callbacks read the queue.
		m_callbackQueue = queue;

		// Fills m_domain, m_options and m_routings, which openESSConnection needs; any exception
		// here leaves init before a connection is opened.
		initConfig(configParams);

		m_logger.debug(this, "Call openESSConnection - open connection to DSS server");
		try
		{
			openESSConnection();
		}
		catch (DSearchClientException e)
		{
			throw new FTIndexerException(e);
		}
		m_logger.debug(this, "OK returning from openESSConnection");
	}

	private void initConfig(Map configParams) throws ConfigurationException
	{

		HashMap<IndexOption, String> routings = new HashMap<IndexOption, String>();
		HashMap<FeederOption, String> options = new HashMap<FeederOption, String>();

		// Host
		if (configParams == null)
		{
			m_logger.fatal(this, "No configuration parameters provided", null);
			throw new ConfigurationException("ERROR: No configuration parameters provided");
		}
		else if (configParams.containsKey("dsearch_config_host"))
		{
			// The dsearch_config_host key is checked before dsearch_qrserver_host, so when both
			// are present this one wins and the other is ignored.
			m_host = configParams.get("dsearch_config_host").toString();
			m_logger.info(this, "xPLore Server host: " + m_host);
		}
		else if (configParams.containsKey(HOSTNAME))
		{
			m_host = configParams.get(HOSTNAME).toString();
			m_logger.info(this, "DSS Server host: " + m_host);
		}
		else
		{
			m_logger.fatal(this, "No DSS Server host parameter provided", null);
			throw new ConfigurationException("ERROR: No DSS Server host parameter provided");
		}

		// Protocol
		if (configParams.containsKey(PROTOCOL))
		{
			m_protocol = configParams.get(PROTOCOL).toString();
		}
		// default to http when no protocol is provided
		else
		{
			m_protocol = "http";
		}
		m_logger.info(this, "DSS Server protocol: " + m_protocol);

		// Port
		if (configParams.containsKey("dsearch_config_port"))
		{
			// Same precedence as the host, and the value must be numeric: "9300" gives 9300, while
			// non-numeric text throws NumberFormatException, which is not caught here.
			m_port = Integer.parseInt(configParams.get("dsearch_config_port").toString());
			m_logger.info(this, "xPlore Server port: " + m_port);
		}
		else if (configParams.containsKey(PORTNUM))
		{
			m_port = Integer.parseInt(configParams.get(PORTNUM).toString());
			m_logger.info(this, "DSS Server port: " + m_port);
		}
		else
		{
			m_logger.fatal(this, "No DSS Server port parameter provided", null);
			throw new ConfigurationException("ERROR: No DSS Server port parameter provided");
		}

		// Domain
		if (configParams.containsKey(DOMAIN))
		{
			// The domain selects the feeder and is also passed as the collection name to every
			// IndexingStatus.
			m_domain = configParams.get(DOMAIN).toString();
			m_logger.info(this, "DSS Server domain: " + m_domain);
		}
		else
		{
			m_logger.fatal(this, "No DSS Server domain parameter provided", null);
			throw new ConfigurationException("ERROR: No DSS Server domain parameter provided");
		}

		// Routing: Category
		if (configParams.containsKey(INDEXCATEGORY))
		{
			// Only category routing comes from configuration; the collection is chosen per request
			// in setIndexOptions.
			routings.put(IFtDocumentFeeder.IndexOption.category, configParams.get(INDEXCATEGORY).toString());
		}

		// Feeder: Max Documents in a Batch
		if (configParams.containsKey(MAXDOCINBATCH))
		{
			// Option values go to the feeder as unparsed strings.
			options.put(FeederOption.max_requests_in_batch, configParams.get(MAXDOCINBATCH).toString());
		}

		// Feeder: Max Batch Wait Time
		if (configParams.containsKey(MAXBATCHWAIT))
		{
			options.put(FeederOption.max_batch_wait_msec, configParams.get(MAXBATCHWAIT).toString());
		}

		// Feeder: Request Timeout
		if (configParams.containsKey(REQUEST_TIMEOUT_SEC))
		{
			options.put(FeederOption.request_timeout_sec, configParams.get(REQUEST_TIMEOUT_SEC).toString());
		}

		// Feeder: Max Pending Requests
		if (configParams.containsKey(MAXPENDINGREQUESTS))
		{
			options.put(FeederOption.max_pending_requests, configParams.get(MAXPENDINGREQUESTS).toString());
		}

		// Feeder: Max Times to Try
		if (configParams.containsKey(MAXTRIES))
		{
			options.put(FeederOption.max_tries, configParams.get(MAXTRIES).toString());
		}

		// Setup routing and options
		if (!routings.isEmpty())
		{
			// When no routing key is present, the field keeps its earlier value, which is null on
			// a fresh instance.
			m_routings = new HashMap<IndexOption, String>(routings);
		}

		if (!options.isEmpty())
		{
			m_options = new HashMap<FeederOption, String>(options);
		}

		// ACL and group category names
		if (configParams.containsKey(ACLCATEGORYNAME))
		{
			m_aclCategoryName = configParams.get(ACLCATEGORYNAME).toString();
		}
		if (configParams.containsKey(GROUPCATEGORYNAME))
		{
			m_groupCategoryName = configParams.get(GROUPCATEGORYNAME).toString();
		}
		// Cleared before refilling because the static set still holds entries from earlier
		// initConfig calls.
		if (m_aclAttributeToExclude.size() > 0)
			m_aclAttributeToExclude.clear();
		if (configParams.containsKey(ACLEXCLUDEATTRLIST))
		{
			String excludeAttrStr = configParams.get(ACLEXCLUDEATTRLIST).toString();
			// Splitting on runs of whitespace turns "a  b" into two entries; leading whitespace
			// yields an empty first entry, and that entry is added too.
			Pattern pattern = Pattern.compile("\\s+"); // white space as delimitter
			String[] excludeList = pattern.split(excludeAttrStr);
			for (int i = 0; i < excludeList.length; i++)
			{
				m_aclAttributeToExclude.add(excludeList[i]);
			}
		}
		if (m_groupAttributeToExclude.size() > 0)
			m_groupAttributeToExclude.clear();
		if (configParams.containsKey(GROUPEXCLUDEATTRLIST))
		{
			String excludeAttrStr = configParams.get(GROUPEXCLUDEATTRLIST).toString();
			Pattern pattern = Pattern.compile("\\s+"); // white space as delimitter
			String[] excludeList = pattern.split(excludeAttrStr);
			for (int i = 0; i < excludeList.length; i++)
			{
				m_groupAttributeToExclude.add(excludeList[i]);
			}
		}

		// set global variable m_indexType to control what types are included in the collection;
		// defaults to both when no index type mode is configured
		m_indexType = INDEXBOTH;
		if (configParams.containsKey(INDEXTYPEMODE))
		{
			// Any configured string is stored as given.
			m_indexType = configParams.get(INDEXTYPEMODE).toString();
		}
	}

	/**
	 * Must run after initConfig. The feeder is created with this object as its callback, so
	 * successful and failed start receiving results once startup returns.
	 */
	private void openESSConnection() throws DSearchClientException
	{
		// Create connection info
		IDSearchServerInfo conn = new DSearchServerInfo(m_protocol, m_host, m_port);

		// Create client
		String instanceName = Context.getInstance().getConfig().getAgentInstanceName();
		// The client is named after the agent instance name from the shared Context.
		m_client = DSearchClient.newInstance(instanceName, conn);

		// Create feeder from client
		m_feeder = m_client.createFtDocumentFeeder(m_domain, this, m_options);
		m_feeder.setIndexOptions(m_routings);
		// Called last so options and routing are in place before any request is accepted.
		m_feeder.startup();
	}

	/**
	 * Builds per-request routing. An ACL key takes priority over a group key, and a configured
	 * category name overrides the one in the request. For example, with request "x" and configured
	 * "y" the category is "y"; with nothing configured it is "x".
	 */
	private Map setIndexOptions(Map indexParams)
	{
		Map<IndexOption, String> indexOptions = new HashMap<IndexOption, String>();

		// Check if there exists acl or group category and pass it to the operation
		if (indexParams.containsKey(ACLCATEGORYNAME))
		{
			String aclCategoryName;
			if (m_aclCategoryName != null)
				aclCategoryName = m_aclCategoryName;
			else
				aclCategoryName = indexParams.get(ACLCATEGORYNAME).toString();
			indexOptions.put(IndexOption.category, aclCategoryName);
		}
		else if (indexParams.containsKey(GROUPCATEGORYNAME))
		{
			String groupCategoryName;
			if (m_groupCategoryName != null)
				groupCategoryName = m_groupCategoryName;
			else
				groupCategoryName = indexParams.get(GROUPCATEGORYNAME).toString();
			indexOptions.put(IndexOption.category, groupCategoryName);
		}

		// Identify the collection if there is one (routed to)
		if (indexParams.containsKey(INDEXCOLLECTION))
		{
			// The collection comes only from the request parameters, never from configuration.
			indexOptions.put(IndexOption.collection, indexParams.get(INDEXCOLLECTION).toString());
		}

		return indexOptions;
	}

	public void add(String objectId, Document xml, IFTIndexResultRecorder irr, Map indexParams) throws FTIndexerException
	{
		// The -1 never reaches queueStatus, because every FtFeederException is rethrown.
		long requestId = -1;

		Map<IndexOption, String> indexOptions = setIndexOptions(indexParams);

		try
		{
			IFtDocument doc = FtDocumentFactory.newDocument(objectId, xml);
			// The feeder returns an id at once; the outcome comes later through successful or
			// failed and may arrive before queueStatus runs.
			requestId = m_feeder.addDocument(doc, indexOptions);
		}
		catch (FtFeederException e)
		{
			throw new FTIndexerException(e);
		}

		// The entry is stored only after the feeder returns the id. A callback that arrives before
		// the entry is kept and reported when the entry is stored.
		queueStatus(Long.toString(requestId), new IndexingStatus(m_domain, objectId, "add", irr, m_logger));
	}

	public void update(String objectId, Document xml, IFTIndexResultRecorder irr, Map indexParams) throws FTIndexerException
	{
		long requestId = -1;

		Map<IndexOption, String> indexOptions = setIndexOptions(indexParams);

		try
		{
			IFtDocument doc = FtDocumentFactory.newDocument(objectId, xml);
			// Follows the same path as add, submitting through updateDocument instead.
			requestId = m_feeder.updateDocument(doc, indexOptions, null);
		}
		catch (FtFeederException e)
		{
			throw new FTIndexerException(e);
		}

		queueStatus(Long.toString(requestId), new IndexingStatus(m_domain, objectId, "update", irr, m_logger));
	}

	public void delete(String objectId, Document xml, IFTIndexResultRecorder irr, Map indexParams) throws FTIndexerException
	{
		long requestId = -1;

		Map<IndexOption, String> indexOptions = setIndexOptions(indexParams);

		try
		{
			// Deletion sends only the object id; the xml argument is not passed to the feeder.
			requestId = m_feeder.deleteDocument(objectId, indexOptions);
		}
		catch (FtFeederException e)
		{
			throw new FTIndexerException(e);
		}
		queueStatus(Long.toString(requestId), new IndexingStatus(m_domain, objectId, "delete", irr, m_logger));
	}

	public void deinit() throws FTIndexerException
	{
		// The feeder is still null if init never reached openESSConnection.
		if (m_feeder != null)
			m_feeder.shutdown();
	}

	/**
	 * Called by the feeder for a finished request. A non-empty warning becomes a recorder warning
	 * before the done status.
	 */
	public void successful(long requestId, String documentId, String warning)
	{
		String id = Long.toString(requestId);

		m_logger.debug(this, "(SUCCESSFUL) reqId:" + requestId + " docId:" + documentId + " warning:" + warning);

		IndexingStatus recorder;
		// This lock pairs with queueStatus, so the lookup here and the remove-or-store there
		// cannot interleave.
		synchronized (m_earlyResults)
		{
			recorder = m_callbackQueue.get(id);
			// No status is stored yet, so the outcome is kept as {Boolean.TRUE, warning} for
			// queueStatus to report.
			if (recorder == null)
				m_earlyResults.put(id, new Object[] { Boolean.TRUE, warning });
		}
		if (recorder != null)
		{
			// Reported outside the lock, so recorder and logger calls do not hold up other
			// callbacks.
			report(id, recorder, true, warning);
		}
	}

	/**
	 * Mirrors successful, but the early result holds Boolean.FALSE and the error text.
	 */
	public void failed(long requestId, String documentId, String error)
	{
		String id = Long.toString(requestId);

		m_logger.debug(this, "(ERROR) reqId:" + requestId + " docId:" + documentId + " error:" + error);

		IndexingStatus recorder;
		synchronized (m_earlyResults)
		{
			recorder = m_callbackQueue.get(id);
			if (recorder == null)
				m_earlyResults.put(id, new Object[] { Boolean.FALSE, error });
		}
		if (recorder != null)
		{
			report(id, recorder, false, error);
		}
	}

	/**
	 * Stores a status unless its result already arrived. Trace for id "42": if failed("42") ran
	 * first, the early entry {FALSE, msg} is removed here, nothing is stored, and reportError
	 * runs. Otherwise the status is stored and the later callback reports it.
	 */
	private void queueStatus(String id, IndexingStatus status)
	{
		Object[] early;
		synchronized (m_earlyResults)
		{
			early = m_earlyResults.remove(id);
			if (early == null)
				m_callbackQueue.put(id, status);
		}
		if (early != null)
			report(id, status, ((Boolean) early[0]).booleanValue(), (String) early[1]);
	}

	/**
	 * On success, a warning that is null or empty is skipped and only the done status is reported;
	 * on failure, the message goes to reportError.
	 */
	private void report(String id, IndexingStatus recorder, boolean ok, String message)
	{
		if (ok)
		{
			if ((message != null) && (message.length() > 0))
			{
				recorder.reportWarning(message);
			}
			recorder.reportDone();
		}
		else
		{
			recorder.reportError(message);
		}
		// Removing the entry leaves the queue holding only requests whose outcome is still
		// pending.
		m_callbackQueue.remove(id);
	}
}
