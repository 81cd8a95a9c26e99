/*
 * Feeds XML documents to a search engine through the connector toolkit's ConnectorAPI. Documents
 * are grouped into batches that each hold a single operation (add, update or delete), and every
 * submitted id is tracked in a shared CallbackQueue until a toolkit callback reports it indexed or
 * failed. init must run first: it reads the configuration, opens the connection, registers this
 * object as indexed and error listener, and starts an FdsIndexFlush thread. add, update and delete
 * all go through feedFdsIndexAgent, and flushBatch ends add and update batches with a reserved
 * dummy document that is sent but never tracked. deinit stops the flush thread, flushes, shuts the
 * connection down and logs ids still lacking a callback; a static count of initialised instances
 * lets the last deinit shut down the toolkit's ORB.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.fast;

import com.seldevia.fc.internal.xml.IXMLParserFactory;
import com.seldevia.fc.internal.xml.XMLUtilsFactory;
import com.seldevia.server.impl.fulltext.indexagent.plugins.IndexingStatus;
import com.seldevia.server.impl.fulltext.indexagent.queue.CallbackQueue;
import com.seldevia.server.impl.fulltext.indexagent.spi.ConfigurationException;
import com.seldevia.server.impl.fulltext.indexagent.spi.ConnectionException;
import com.seldevia.server.impl.fulltext.indexagent.spi.FTIndexerException;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexResultRecorder;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexer;
import com.seldevia.server.impl.fulltext.indexagent.spi.IndexEngineNotRunningException;
import com.seldevia.server.impl.fulltext.indexagent.spi.PluginInternalException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import no.fast.connectortoolkit.ICCTKOutputException;
import no.fast.connectortoolkit.api.ConfigServerConnection;
import no.fast.connectortoolkit.api.ConnectorAPI;
import no.fast.connectortoolkit.common.IConfigServer;
import no.fast.connectortoolkit.event.CCTKPersistentErrorEvent;
import no.fast.connectortoolkit.event.CCTKPersistentErrorListener;
import no.fast.connectortoolkit.event.CCTKPersistentIndexedEvent;
import no.fast.connectortoolkit.event.CCTKPersistentIndexedListener;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements both toolkit listener interfaces so that callbacks arrive in persistanceIndexed and
 * persistanceError, which settle the IndexingStatus entries that feedFdsIndexAgent put into
 * m_callbackQueue. Counters and batch state are plain instance fields used by feeding calls, by
 * the FdsIndexFlush thread started in init, and by the toolkit's listener callbacks.
 */
public class FdsIndexer implements CCTKPersistentIndexedListener, CCTKPersistentErrorListener, IFTIndexer {
    /**
     * Written to the debug log at the start of every init.
     */
    final private static String _VERSION = "1.0.60";
    final private static String _MODULE_NAME = "FdsIndexer";
    final private static String _DMT_CONTENT = "data";
    /**
     * Quoted as the example value in initConfig's error when fds_batch_size is missing or not
     * numeric.
     */
    private final static int _FDS_DEF_BATCH_SIZE = 10;
    private final static int _FDS_DEF_QUEUE_SIZE = 10;
    private final static int _FDS_DEF_MAX_CALLBACK_Q_SIZE = 45;
    private final static int _FDS_DEF_Q_WAIT_SEC = 0; // sec
    private final static int _FDS_DEF_RES_WAIT_SEC = 30; // sec
    /**
     * Always used as the callback wait passed to ConnectorAPI; no configuration key overrides it.
     */
    private final static int _FDS_DEF_CALLBACK_WAIT_SEC = 1; // sec
    private final static int _FDS_DEF_NUM_RETRIES = 10;
    /**
     * Really used when fds_poll_batch_time is missing or not numeric, because initConfig then only
     * warns; the value goes to timeToPollStatus.
     */
    private final static int _FDS_DEF_POLL_BATCH_SEC = 120; // sec
    private final static int _FDS_DEF_MAX_FLUSH_TIME_SEC = 30; // sec
    private final static int _FDS_DEF_FLUSH_TEST_WAIT_SEC = 5; // sec

    private final static int _FDS_DEF_STATUS_WEB_PORT = 0; // default 0, no web status interface
    /**
     * Marker at the start of each per-document segment of a content error; persistanceError reads
     * the id from the text after its 7 characters up to the first colon.
     */
    private final static String _SEP_MSG_ID = "DMFTKEY";
    /**
     * Separator between the per-document segments of a content error message, parsed in
     * persistanceError.
     */
    private final static String _CONT_ERR_MSG_SEP = "__#__";
    private final static String _TRUE_STR = "true";
    private final static String _TRUE_INT = "1";
    /**
     * Added to _flushTestWait to get the join timeout in deinit, e.g. (5 + 1) * 1000 = 6000 ms.
     */
    private final static int _FLUSH_JOIN_SEC = 1; // Extra sec to wait when joining the flush thread
    private final static int _MAX_LOOPS_WAIT_FOR_LISTNER = 100; 
    private final static int _WAIT_FOR_LISTER_SEC = 10; 

    /**
     * Operation names as they appear in the input triples; feedFdsIndexAgent and flushBatch
     * compare against them to choose the toolkit call.
     */
    public final static String _ADD = "add";
    public final static String _UPD = "update";
    public final static String _DEL = "delete";

    private int _fdsThisDocNumInBatch = 0;
    private List _fdsDocs = null;
    /**
     * Connection created by openFDSConnection during init; every send, flush, status and shutdown
     * call goes through it, so it stays null until init succeeds, which getSendStatus checks for.
     */
    private ConnectorAPI _fdsCapi = null;
    /**
     * Queue supplied to init, keyed by document id with one IndexingStatus per document in flight;
     * an entry is added before a document is sent and removed by a success or error completion.
     */
    private CallbackQueue m_callbackQueue = null;
    /**
     * Operation of the batch being built; it starts as add, is replaced only after the previous
     * batch is flushed, and selects the flush method in flushBatch and the wording of failure
     * messages.
     */
    private String _fdsLastOper = null;
    /**
     * Runnable run by _tFlush; feedFdsIndexAgent calls setFlushTime after each handled triple and
     * flushBatch calls resetFlushTime after a successful flush.
     */
    private FdsIndexFlush _tFlushTimer = null;
    private Thread _tFlush = null;
    /**
     * Set by deinit after the final flush and before the connection is shut down.
     */
    private boolean _inShutdown = false;
    private IFTIndexLogger _ftLogger = null;

    // Config parameters available for plugin
    private final static String _FDS_HOST = "fds_config_host";
    private final static String _FDS_CONF_PORT = "fds_config_port";
    private final static String _FDS_NS_PORT = "fds_config_name_server_port";
    private final static String _FDS_BATCH_SIZE = "fds_batch_size";
    private final static String _FDS_Q_WAIT_SEC = "fds_q_wait_time";
    private final static String _FDS_RES_WAIT_SEC = "fds_resource_wait_time";
    private final static String _FDS_CALLBACK_WAIT_SEC = "fds_callback_wait_time";
    private final static String _FDS_NUM_RETRIES = "fds_number_of_retries";
    private final static String _FDS_MAX_CALLBACK_Q = "fds_max_callback_queue_size";
    private final static String _FDS_MAX_FLUSH_TIME = "fds_max_flush_time";
    private final static String _FDS_POLL_BATCH_SEC = "fds_poll_batch_time";
    private final static String _FDS_FLUSH_TEST_WAIT_SEC = "fds_flush_test_wait";
    private final static String _FDS_STATUS_WEB_PORT = "fds_status_web_port";

    /**
     * Connection settings from initConfig, passed to the ConnectorAPI constructor and repeated in
     * connection error messages.
     */
    private String _fdsConfigHost;
    private String _fdsCollection;
    private int _fdsConfigPort;
    private int _fdsNsPort;
    /**
     * Configured batch size plus two reserved slots; e.g. fds_batch_size 7 gives 9, and
     * feedFdsIndexAgent flushes once 7 documents are in the batch.
     */
    private int _fdsBatchSize;
    private int _initRetries;
    private int _initCallbackWait;
    private int _initQWait;
    private int _initResourceWait;
    private int _maxCallbackQueueSize;
    /**
     * Seconds handed to the toolkit by timeToPollStatus.
     */
    private int _pollBatchTime;
    /**
     * Handed with _flushTestWait to the FdsIndexFlush created in init.
     */
    private int _maxFlushTime;
    private int _flushTestWait; // Number of sec to wait before next test and thread join
    /**
     * Port for the toolkit's web status interface; the default 0 means no web interface, with
     * status going only to the debug log.
     */
    private int _cctkStatusWebPort;

    private int _fdsDocumentNum = 0; // number of documents in the current batch

    /**
     * Passed as the first ConnectorAPI argument; no code in this class assigns it, so it is null
     * at that call.
     */
    private String _outputDir = null;

    // Constants for reserved id and operations
    private static final String _FDS_CONT_ERR_ = "_FDS_CONT_ERR_";
    /**
     * Operation value of the dummy document; feedFdsIndexAgent sends such a triple with sendData
     * without counting it in the batch or in the status counters.
     */
    public static final String _DUMMY = "dummy";
    /**
     * Reserved id of the dummy document; queue, callback and deinit code check for it so it never
     * touches counters or IndexingStatus entries.
     */
    private static final String _FDS_DUMMY_DOC_ID = "0000000000000000_FAST_ERROR_DOC";
    /**
     * Complete dummy document fed through indexDoc by flushBatch; its dmftkey is the reserved id
     * and its dmftoperation is dummy, which routes it to the untracked branch of
     * feedFdsIndexAgent.
     */
    private static final String _FDS_DUMMY_DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><dmftdoc dmftoperation=\"dummy\" dmftkey=\"0000000000000000_FAST_ERROR_DOC\"/>";

    // Status counters
    private int _fdsStatusDocsAdd = 0;
    private int _fdsStatusDocsUpd = 0;
    private int _fdsStatusDocsDel = 0;

    /**
     * Each rises once per successful toolkit flush of that kind.
     */
    private int _fdsStatusNumBatchAdd = 0;
    private int _fdsStatusNumBatchUpd = 0;
    private int _fdsStatusNumBatchDel = 0;

    private int _fdsStatusOKCallback = 0;
    /**
     * Counts error completions for non-dummy ids, whether they come from an error callback or from
     * reportDocError.
     */
    private int _fdsStatusErrCallback = 0;
    /**
     * Rises once per segment of a content error message, not once per callback.
     */
    private int _fdsStatusWarnCallback = 0;
    /**
     * Rises on every reportDocError call, that is per failed send or flush, not per document.
     */
    private int _fdsStatusFailedToAddBatch = 0;
    /**
     * Lock shared by every instance: init holds it for its whole run and deinit holds it while
     * decrementing s_countIndexers, so the last-instance check cannot interleave with another
     * init.
     */
    private static Object s_lockObject = new Object();
    /**
     * Number of instances whose init completed; a failed connection leaves it unchanged, and the
     * deinit that brings it to 0 shuts down the ORB.
     */
    private static int s_countIndexers = 0;

    /**
     * Collection name used by main.
     */
    private static final String TEST_COLLECTION = "collection";

    /**
     * The constructor. Initiates the batch state.
     */
    public FdsIndexer() throws Exception {
        // Initiate variables
        _fdsThisDocNumInBatch = 0;
        // _fdsBatchSize is still 0 here because initConfig has not run yet, so the Vector starts
        // with zero capacity.
        _fdsDocs = new Vector(_fdsBatchSize);
        // Starting as add means the first update or delete triple calls flushBatch, which does
        // nothing while no documents are counted, and then switches the operation.
        _fdsLastOper = _ADD;
        _fdsDocumentNum = 0;
    }

    /**
     * The public init method for the FdsIndexer.
     * 
     * @param collectionName
     * @param indexerConfigParams
     *            map containing input from the configuration file
     * @param logger
     *            the indexer logger
     * @param queue
     * @throws ConnectionException
     * @throws ConfigurationException
     */
    public void init(String collectionName, Map indexerConfigParams, IFTIndexLogger logger, CallbackQueue queue)
            throws ConnectionException, ConfigurationException {
        // Holding the shared lock for all of init keeps the connection setup and count increment
        // of concurrent instances from overlapping.
        synchronized (s_lockObject) {
            _fdsCollection = collectionName;
            // Must be set before initConfig, which logs through it when the poll time or status
            // port falls back to its default.
            _ftLogger = logger;
            m_callbackQueue = queue;
            _ftLogger.debug(this, "Index Plug-in version : " + _VERSION);

            // A ConfigurationException stops init here, before any connection is opened or thread
            // started.
            initConfig(indexerConfigParams);
            // Connect to the connector toolkit
            _ftLogger.debug(this, "Call openFDSConnection - open connection to FDS");
            // Needs every field set by initConfig, since they go straight into the ConnectorAPI
            // constructor.
            openFDSConnection();
            _ftLogger.debug(this, "OK returning from openFDSConnection");
            
            // Persistence indexed listener for getting call-backs.
            _ftLogger.debug(this, "addPersistantIndexedListener");
            // Both listeners are registered before init returns, so they are in place before any
            // add, update or delete on this instance.
            _fdsCapi.addPersistantIndexedListener(this);
            // Persistence error listener for getting error call-backs.
            _ftLogger.debug(this, "addPersistantErrorListener");
            _fdsCapi.addPersistantErrorListener(this);

            // Start thread for flushing batches that are not full within reasonable time.
            _tFlushTimer = new FdsIndexFlush(this, _maxFlushTime, _flushTestWait);
            // The thread gets this indexer with _maxFlushTime and _flushTestWait; deinit later
            // shuts it down, interrupts and joins it.
            _tFlush = new Thread(_tFlushTimer);
            _tFlush.start();

            // Reached only after the connection, listeners and flush thread are in place; deinit
            // decrements the same counter.
            ++s_countIndexers;
        }
    }

    /**
     * Initiate and read configuration details from map object
     * 
     * @param configParams
     */
    private void initConfig(final Map configParams) throws ConfigurationException {
        // Read configuration details from properties (Mandatory)
        if(configParams == null) throw new ConfigurationException("Missing configuration parameter map ");
        // The host, config port and name-server port are mandatory; a missing key, or a port that
        // is not an integer, aborts with ConfigurationException.
        if(configParams.get(_FDS_HOST) == null || configParams.get(_FDS_HOST).toString() == null)
            throw new ConfigurationException("Missing mandatory parameter :" + _FDS_HOST);
        _fdsConfigHost = configParams.get(_FDS_HOST).toString();
        if(configParams.get(_FDS_CONF_PORT) == null || configParams.get(_FDS_CONF_PORT).toString() == null)
            throw new ConfigurationException("Missing mandatory parameter :" + _FDS_CONF_PORT);
        try {
            _fdsConfigPort = Integer.parseInt(configParams.get(_FDS_CONF_PORT).toString());
        }
        catch(NumberFormatException e) {
            throw new ConfigurationException("Parameter: " + _FDS_CONF_PORT + " is not numeric" + e.getMessage(), e);
        }
        if(configParams.get(_FDS_NS_PORT) == null || configParams.get(_FDS_NS_PORT).toString() == null)
            throw new ConfigurationException("Missing mandatory parameter :" + _FDS_NS_PORT);
        try {
            _fdsNsPort = Integer.parseInt(configParams.get(_FDS_NS_PORT).toString());
        }
        catch(NumberFormatException e) {
            throw new ConfigurationException("Parameter: " + _FDS_NS_PORT + " is not numeric" + e.getMessage(), e);
        }
        // Read configuration details from map (Optional)
        try {
            // The keys from here on are called optional, but all except poll time and status web
            // port are enforced the same way: a missing key yields null so toString throws, and
            // the catch assigns the default and still throws ConfigurationException naming the key
            // and example value.
            _fdsBatchSize = Integer.parseInt(configParams.get(_FDS_BATCH_SIZE).toString());
        }
        catch(Exception e) {
            _fdsBatchSize = _FDS_DEF_BATCH_SIZE;
            throw new ConfigurationException("Illegal/missing value for: " + _FDS_BATCH_SIZE + ", example value " + _FDS_DEF_BATCH_SIZE, e);
        }
        // Reserve two extra slots in the batch size
        _fdsBatchSize++;
        _fdsBatchSize++;

        try {
            _initRetries = Integer.parseInt(configParams.get(_FDS_NUM_RETRIES).toString());
        }
        catch(Exception e) {
            _initRetries = _FDS_DEF_NUM_RETRIES;
            throw new ConfigurationException("Illegal/missing value for: " + _FDS_NUM_RETRIES + ", example value " + _FDS_DEF_NUM_RETRIES, e);
        }
        try {
            _initQWait = Integer.parseInt(configParams.get(_FDS_Q_WAIT_SEC).toString());
        }
        catch(Exception e) {
            _initQWait = _FDS_DEF_Q_WAIT_SEC;
            throw new ConfigurationException("Illegal/missing value for: " + _FDS_Q_WAIT_SEC + ", example value " + _FDS_DEF_Q_WAIT_SEC, e);
        }
        try {
            _initResourceWait = Integer.parseInt(configParams.get(_FDS_RES_WAIT_SEC).toString());
        }
        catch(Exception e) {
            _initResourceWait = _FDS_DEF_RES_WAIT_SEC;
            throw new ConfigurationException("Illegal/missing value for: " + _FDS_RES_WAIT_SEC + ", example value " + _FDS_DEF_RES_WAIT_SEC, e);
        }

        // The callback wait time is always the default value
        _initCallbackWait = _FDS_DEF_CALLBACK_WAIT_SEC;

        try {
            _maxCallbackQueueSize = Integer.parseInt(configParams.get(_FDS_MAX_CALLBACK_Q).toString());
        }
        catch(Exception e) {
            _maxCallbackQueueSize = _FDS_DEF_MAX_CALLBACK_Q_SIZE;
            throw new ConfigurationException("Illegal/missing value for: " + _FDS_MAX_CALLBACK_Q + ", example value " + _FDS_DEF_MAX_CALLBACK_Q_SIZE, e);
        }
        try {
            // The poll time falls back to its default with only a warning, so a missing key does
            // not stop init.
            _pollBatchTime = Integer.parseInt(configParams.get(_FDS_POLL_BATCH_SEC).toString());
        }
        catch(Exception e) {
            _pollBatchTime = _FDS_DEF_POLL_BATCH_SEC;
            _ftLogger.warn(this, "Illegal/missing value for: " + _FDS_POLL_BATCH_SEC + ", example value " + _FDS_DEF_POLL_BATCH_SEC);
        }
        try {
            _maxFlushTime = Integer.parseInt(configParams.get(_FDS_MAX_FLUSH_TIME).toString());
        }
        catch(Exception e) {
            _maxFlushTime = _FDS_DEF_MAX_FLUSH_TIME_SEC;
            throw new ConfigurationException("Illegal/missing value for: " + _FDS_MAX_FLUSH_TIME + ", example value " + _FDS_DEF_MAX_FLUSH_TIME_SEC, e);
        }
        try {
            _flushTestWait = Integer.parseInt(configParams.get(_FDS_FLUSH_TEST_WAIT_SEC).toString());
        }
        catch(Exception e) {
            _flushTestWait = _FDS_DEF_FLUSH_TEST_WAIT_SEC;
            throw new ConfigurationException("Illegal/missing value for: " + _FDS_FLUSH_TEST_WAIT_SEC + ", example value " + _FDS_DEF_FLUSH_TEST_WAIT_SEC, e);
        }

        try {
            // Also optional: a missing or bad value keeps port 0 and writes only a debug message.
            _cctkStatusWebPort = Integer.parseInt(configParams.get(_FDS_STATUS_WEB_PORT).toString());
        }
        catch(Exception e) {
            _cctkStatusWebPort = _FDS_DEF_STATUS_WEB_PORT;
            _ftLogger.debug(this, "No web server port for status provided, logging of status done to debug log.");
        }
        return;
    }

    /*
     * Stops the flush thread, flushes the remaining batch and shuts down the connection, waiting for the remaining
     * call-backs.
     */
    public void deinit() throws FTIndexerException {
        // Order matters here. The flush thread is stopped and joined first so it does not flush
        // alongside the final flushBatch; the join has a timeout, so deinit goes on even if the
        // thread is still alive.
        String docID = null;

        int missingCallbacks = 0;
        List notRecivedCallbacks = null;
        // Shutdown flush thread
        _ftLogger.debug(this, "shutdown of FDS IndexFlush");
        _tFlushTimer.shutdown();

        // Join flush timer thread
        try {
            _ftLogger.debug(this, "shutdown of FDS IndexFlush : interrupt and join (wait sec for join) :"
                    + (_flushTestWait + _FLUSH_JOIN_SEC) * 1000);
            // interrupt ends any sleep or wait in progress in the flush thread; the join then
            // waits at most (_flushTestWait + _FLUSH_JOIN_SEC) seconds.
            _tFlush.interrupt();
            _tFlush.join((_flushTestWait + _FLUSH_JOIN_SEC) * 1000);
        }
        catch(InterruptedException e) {
            _ftLogger.debug(this, "Problems joining threads - " + e.getMessage(), e);
            // InterruptedException means the thread running deinit was itself interrupted during
            // the join; deinit then stops without flushing or shutting down the connection.
            throw new PluginInternalException("Problems joining threads - " + e.getMessage(), e);
        }

        // Flush any batches not sent
        _ftLogger.debug(this, "Flush any batches left before shutting down");
        // Sends the partial batch left over, with its dummy document if it is an add or update
        // batch.
        flushBatch();
        
        // Set the shutdown indicator
        _inShutdown = true;
        _ftLogger.debug(this, "Call shutdown for the FDS connection - wait for remaining call-backs");
        try {
            // The toolkit returns the ids it still has no callback for; an exception here ends
            // deinit before those ids are logged and before s_countIndexers is decremented.
            notRecivedCallbacks = _fdsCapi.shutdown();
        }
        catch(Exception e) {
            throw new PluginInternalException("Error shutting down communication with content API for search engine", e);
        }
        _ftLogger.debug(this, "Finished waiting for call-backs");
        if(notRecivedCallbacks != null && notRecivedCallbacks.size() > 0) {
            // Process documents missing call-back
            for(Iterator it = notRecivedCallbacks.iterator(); it.hasNext();) {
                docID = (String) it.next();
                // The dummy id may be among them and is not counted as missing.
                if(!docID.equals(_FDS_DUMMY_DOC_ID)) {
                    ++missingCallbacks;
                    _ftLogger.error(this, "Not received callback for document id: " + docID, null);
                }
            }
            if(missingCallbacks > 0) {
                _ftLogger.error(this, "Missing call-backs for # " + missingCallbacks + " document(s)", null);
            }
        }

        // Same lock as init; only the instance that brings the count to 0 calls the static ORB
        // shutdown, so it happens after every initialised instance has been deinitialised.
        synchronized(s_lockObject) {
            --s_countIndexers;
            if(s_countIndexers == 0) {
                orbShutdown();
            }
        }
        // Final plug-in counters and toolkit status go to the debug log.
        logStatus();
        _ftLogger.debug(this, "End of deinitIndexingEngine");
    }

    /**
     * A failed static ORB shutdown is downgraded to a warning so deinit still completes and logs
     * its status.
     */
    private void orbShutdown() {
        try {
            ConnectorAPI.orbShutdown();
        }
        catch(Exception e) {
            _ftLogger.warn(this, "Failed to shutdown Corba ORB : " + e.getMessage());
        }
    }

    /**
     * Parses a raw XML string into a DOM and passes it to add under the dummy id with no result
     * recorder; flushBatch calls it with _FDS_DUMMY_DOC. It is synchronized on this instance, and
     * parse failures are logged and rethrown as PluginInternalException.
     */
    private synchronized void indexDoc(String inputXml) throws FTIndexerException, ConfigurationException {
        Document document = null;

        // The string must contain dmftkey after its first character; _FDS_DUMMY_DOC passes because
        // the attribute follows the XML declaration, while a null string throws
        // NullPointerException here.
        if(inputXml.indexOf("dmftkey") > 0) {
            try {
                IXMLParserFactory factory =
                        new XMLUtilsFactory().getParserFactory();
                DocumentBuilder parser = factory.getDOMParser();
                StringReader strxml = new StringReader(inputXml);
                InputSource inputSource = new InputSource(strxml);

                document = parser.parse(inputSource);
            }
            catch(SAXException sxe) {
                // Error processing XML string or reading from InputSource
                Exception x = sxe;
                // SAXException may wrap the underlying cause, whose message is then used instead.
                if(sxe.getException() != null) x = sxe.getException();
                _ftLogger.error(this, "SAXException: Parse errors " + x.getMessage(), sxe);
                throw new PluginInternalException("SAXException: Parse errors " + x.getMessage());
            }
            catch(IllegalArgumentException ie) {
                // Error processing XML string or reading from InputSource
                _ftLogger.error(this, "IllegalArgumentException: InputSource is null - " + ie.getMessage(), ie);
                throw new PluginInternalException("IllegalArgumentException: InputSource is null - " + ie.getMessage());
            }
            catch(IOException e) {
                _ftLogger.error(this, "IOException : " + e.getMessage(), e);
                throw new PluginInternalException("IOException : " + e.getMessage());
            }
            if(document != null) {
                // add uses the id only for logging; the triples actually fed come from the
                // document itself.
                add(_FDS_DUMMY_DOC_ID, document, null, null);
            }
            else {
                _ftLogger.error(this, "Not able to build dom from XML content - XML: [" + inputXml + "]", null);
                throw new PluginInternalException("Not able to build dom from XML content - XML: [" + inputXml + "]");
            }
        }
        else {
            _ftLogger.error(this, "Empty or invalid XML content - XML: [" + inputXml + "]", null);
            throw new PluginInternalException("Empty or invalid XML content - XML: [" + inputXml + "]");
        }
    }

    /**
     * The add method for the FdsIndexer. Feeds the documents of the DOM to the FDS indexer.
     * 
     * @throws FTIndexerException
     */
    public void add(String objectId, Document xml, IFTIndexResultRecorder irr, Map indexOptions)
            throws FTIndexerException {
        // Guarded so the message is built only when debug logging is on.
        if(_ftLogger.isDebugEnabled(this)) {
            _ftLogger.debug(this, "FdsIndexer.add " + objectId);
        }
        // add, update and delete behave alike: the operation of each triple inside the DOM, not
        // the method called, decides what is sent, and objectId only appears in the debug line.
        feedFdsIndexAgent(xml, irr);
    }

    /**
     * The update method for the FdsIndexer. Feeds the documents of the DOM to the FDS indexer.
     * 
     * @throws FTIndexerException
     */
    public void update(String objectId, Document xml, IFTIndexResultRecorder irr, Map indexOptions)
            throws FTIndexerException {
        if(_ftLogger.isDebugEnabled(this)) {
            _ftLogger.debug(this, "FdsIndexer.update " + objectId);
        }
        // Same path as add; the DOM's own operation values decide what is sent.
        feedFdsIndexAgent(xml, irr);
    }

    /**
     * The delete method for the FdsIndexer. Feeds the documents of the DOM to the FDS indexer.
     * 
     * @throws FTIndexerException
     */
    public void delete(String objectId, Document xml, IFTIndexResultRecorder irr, Map indexOptions)
            throws FTIndexerException {
        if(_ftLogger.isDebugEnabled(this)) {
            _ftLogger.debug(this, "FdsIndexer.delete " + objectId);
        }
        // Delete triples end in removeData in feedFdsIndexAgent, which sends only the id.
        feedFdsIndexAgent(xml, irr);
    }

    /*
     * openFDSConnection - opens the connection to the search engine.
     */
    private void openFDSConnection() throws ConnectionException {
        _ftLogger.debug(this, "Init FDS ConnectorAPI for collection " + _fdsCollection);
        try {
            // The batch size passed here already includes the two reserved slots added by
            // initConfig.
            _fdsCapi = new ConnectorAPI(_outputDir, _fdsConfigHost, _fdsConfigPort, _fdsNsPort, _fdsCollection, _MODULE_NAME,
                    _fdsBatchSize, _initRetries, _initCallbackWait, _initQWait, _initResourceWait, _maxCallbackQueueSize, _cctkStatusWebPort);
        }
        catch(Exception e) {
            String message = e.getMessage();
            // A null message becomes an empty string so FdsMessageCodes.getErrorCode always
            // receives text.
            if(message == null) message = "";
            String code = FdsMessageCodes.getErrorCode(message, _ftLogger);
            // Only the INDEX_ENGINE_NOT_RUNNING code gives IndexEngineNotRunningException; any
            // other failure becomes ConnectionException, both naming host, port and collection.
            if("INDEX_ENGINE_NOT_RUNNING".equals(code)) {
                throw new IndexEngineNotRunningException("Search engine unavailable: host=" + _fdsConfigHost + " port=" + _fdsConfigPort
                        + " collection=" + _fdsCollection + " message=" + e.getMessage(), e);
            }
            else {
                throw new ConnectionException("Search engine connect failure: host=" + _fdsConfigHost + " port=" + _fdsConfigPort
                        + " collection=" + _fdsCollection + " message=" + e.getMessage(), e);
            }
        }
    }

    
    /**
     * The feedFdsIndexAgent method. Sends every id, operation and XML content triple of the DOM to the FDS indexer.
     * 
     * @param document
     *            - the input DOM
     * @param irr -
     *            For batch commands submitted , this is null.
     * @throws FTIndexerException
     */
    private void feedFdsIndexAgent(Document document, IFTIndexResultRecorder irr) throws FTIndexerException {
        // FdsReadInputXML yields a flat list in which each document adds its id, operation and
        // content in that order, so the list is walked three items at a time. Dummy triples are
        // sent untracked; for others an operation change first flushes the current batch, the id
        // is registered in the callback queue, and only a successful registration leads to the
        // toolkit call and a higher batch count.
        List failedDocIds = null;
        List xmlValueList = null; 

        Map idOperMap = null; // key dmftkey value dmtoperation
        Map idXMLMap = null;

        String docID = null;
        String oper = null;
        byte[] xmlContent = null;
        String errorMsg = null;
        String operation = null;

        StringTokenizer strTokenizer = null;
        FdsReadInputXML readInpXML = null;

        Iterator it = null;

        List docs = null;
        List notSubmittetURIs = null;

        // Get the id, operation and the XML content --------------------------
        // This XML content is converted to a byte array

        readInpXML = new FdsReadInputXML(document, _ftLogger);
        xmlValueList = readInpXML.getXMLValueList();
        // Check for missing elements in list from readInpXML
        if(xmlValueList.size() % 3 != 0) { // Triples
            // A length that is not a multiple of three means a triple is incomplete, so nothing
            // from this DOM is sent.
            throw new PluginInternalException("Error in parsing of id, operation and XMLcontent from DOM object ");
        }

        // Iterate keys and send operation ------------------------------------
        it = xmlValueList.iterator();

        while(it.hasNext()) {
            docID = it.next().toString().trim();
            if(docID == null) throw new PluginInternalException("No document id element extracted from DOM object");
            operation = it.next().toString().trim();
            if(operation == null)
                throw new PluginInternalException("No operation element extracted from DOM object, id :" + docID);
            // The third item must be a byte array; anything else fails this cast with
            // ClassCastException outside the try below.
            xmlContent = (byte[]) it.next();
            if(xmlContent == null)
                throw new PluginInternalException("No XML content extracted from DOM object, id :" + docID);

            try {
                // For a triple with the reserved dummy id, addDocumentToProcessList returns false
                // at once and the content still goes out through sendData; no status or batch
                // counter changes.
                if(operation.equals(_DUMMY)) {
                    addDocumentToProcessList(docID, _ADD, document, null);
                    // Send the dummy document
                    _fdsCapi.sendData(docID, xmlContent);
                }
                else {
                    // Each batch holds one operation because flushBatch picks flushAddBatch,
                    // flushUpdateBatch or flushRemoveBatch from _fdsLastOper. Example: add, add,
                    // update flushes the two adds before the update is sent.
                    if(!_fdsLastOper.equals(operation)) {
                        flushBatch();
                        _fdsLastOper = operation;
                    }

                    // Carries collection, id, operation and the caller's result recorder for this
                    // document until a callback settles it.
                    IndexingStatus fdsis = new IndexingStatus(_fdsCollection, docID, operation, irr, _ftLogger);
                    // Create an element in callback queue to avoid a call back coming back before we can add the
                    // element
                     if(addDocumentToProcessList(docID, operation, document, fdsis)) {
                        // A false result means the id is already in flight and was reported as a
                        // duplicate; it is then neither sent nor counted.
                        if(operation.equals(_ADD)) {
                             _fdsCapi.sendData(docID, xmlContent);
                            ++_fdsStatusDocsAdd;
                        }
                        else if(operation.equals(_UPD)) {
                             _fdsCapi.updateData(docID, xmlContent);
                            ++_fdsStatusDocsUpd;
                        }
                        else {
                            // Any operation string other than add or update reaches this branch
                            // and is sent as a removal; the assert checks it only when assertions
                            // are enabled.
                            assert (operation.equals(_DEL));
                             _fdsCapi.removeData(docID);
                            ++_fdsStatusDocsDel;
                        }
                        ++_fdsDocumentNum;
                        // Fires when the configured size is reached: with fds_batch_size 10,
                        // _fdsBatchSize is 12 and the flush happens when the tenth document brings
                        // the count to 10.
                        if(_fdsDocumentNum + 2 == _fdsBatchSize) {
                            flushBatch();
                        }
                     }
                }
                // Reached only when the triple was sent, or skipped as a duplicate, without an
                // exception.
                _tFlushTimer.setFlushTime();
            }
            catch(ICCTKOutputException e) {
                // One or more documents were not added; the error is reported to the documents and logged
                errorMsg = reportDocError("feedFdsIndexAgent", docID, e.getMessage());
                // A toolkit output error is charged to the documents the toolkit lists for the
                // current batch and logged, and the loop goes on with the next triple.
                _ftLogger.error(this, errorMsg, e);
            }
            catch(Exception e) {
                // All other errors are reported and rethrown
                errorMsg = reportDocError("feedFdsIndexAgent", docID, e.getMessage());
                _ftLogger.error(this, errorMsg, e);
                // Any other failure is reported the same way but ends the loop, so the remaining
                // triples of this DOM are not sent.
                throw new PluginInternalException(errorMsg, e);
            }
        }
    }

    /**
     * Registers an id in the callback queue before its document is sent. Returns true only for a
     * new non-dummy id, after calling reportFeed on its status; for an id already queued, the new
     * status gets reportError and the result is false.
     */
    private boolean addDocumentToProcessList(final String docID, final String operation, Document document, IndexingStatus fdsis) {
        String errorMsg = "";
        String dupKey = null;
        boolean added;
        // The dummy document is never tracked in the callback queue
        if(docID.equals(_FDS_DUMMY_DOC_ID)) {
            added = false;
        }
        else if(m_callbackQueue.get(docID) == null) {
            m_callbackQueue.put(docID, fdsis);
            fdsis.reportFeed();
            added = true;
        }
        else {
            errorMsg = "Trying to add duplicate ID :[" + docID + "] operation : [" + operation
                    + "] while already processing this doc id";
            fdsis.reportError(errorMsg);
            added = false;
        }
        return added;
    }

    /**
     * Removing the entry lets the same id be fed later without being rejected as a duplicate; the
     * dummy id is never queued, so it is skipped.
     */
    private void removeDocumentFromProcessList(String docID, String operation, boolean errCallback) {
        if(!docID.equals(_FDS_DUMMY_DOC_ID)) {
            _ftLogger.debug(this, "remove docID [" + docID + "] from list of documents currently processing");
            m_callbackQueue.remove(docID);
        }
    }

    /**
     * Public pass-through to the logger supplied in init, so it needs init to have run.
     */
    public void logError(String msg, Throwable t) {
        _ftLogger.error(this, msg, t);
    }

    public void logDebug(String msg) {
        _ftLogger.debug(this, msg);
    }

    // Polls the search engine for batch status
    public void timeToPollStatus() {
        // Asks the toolkit to poll batch status with the configured poll time; failures are only
        // logged, so callers never get an exception from it.
        try {
            _fdsCapi.timeToPollStatus(_pollBatchTime);
        }
        catch(Exception e) {
            _ftLogger.error(this, "Failed to poll status server for batch status " + e.getMessage(), e);
        }
    }

    /**
     * The logStatus method. Logs the status information at debug level.
     */
    public void logStatus() {
        // Writes one debug line per status key, in HashMap iteration order, which is not fixed.
        String statusKey = null;
        String statusValue = null;
        String logStatusLine = null;

        Map statusMap = getSendStatus();

        Iterator it = statusMap.keySet().iterator();
        while(it.hasNext()) {
            statusKey = (String) it.next();
            // The cast needs every status value to be a String; the plug-in counters are stored as
            // strings by concatenation with "".
            statusValue = (String) statusMap.get(statusKey);
            logStatusLine = "Status key :" + statusKey + " value: " + statusValue;
            _ftLogger.debug(this, logStatusLine); // Status in debug mode
        }
    }

    /**
     * The getSendStatus method. This method returns a Map containing the plug-in counters and the status from the
     * connector toolkit.
     */
    public Map getSendStatus() {
        Map statusMap = new HashMap();

        statusMap.put("PLUG-IN_AddedDocuments", "" + _fdsStatusDocsAdd);
        statusMap.put("PLUG-IN_UpdatedDocuments", "" + _fdsStatusDocsUpd);
        statusMap.put("PLUG-IN_DeleteDocuments", "" + _fdsStatusDocsDel);
        statusMap.put("PLUG-IN_NumberOfAddBatches", "" + _fdsStatusNumBatchAdd);
        statusMap.put("PLUG-IN_NumberOfUpdateBatches", "" + _fdsStatusNumBatchUpd);
        statusMap.put("PLUG-IN_NumberOfDeleteBatches", "" + _fdsStatusNumBatchDel);
        statusMap.put("PLUG-IN_OKCallback", "" + _fdsStatusOKCallback);
        statusMap.put("PLUG-IN_ErrCallback", "" + _fdsStatusErrCallback);
        statusMap.put("PLUG-IN_WarnCallback", "" + _fdsStatusWarnCallback);
        statusMap.put("PLUG-IN_FailedToAddBatch", "" + _fdsStatusFailedToAddBatch);
        // The toolkit's map is merged last, so a key it shares with a plug-in counter replaces
        // that counter; before init or after a failed connection only the ten plug-in counters are
        // returned.
        if(_fdsCapi != null) statusMap.putAll(_fdsCapi.getStatus(false));
        return statusMap;
    }

    /**
     * The flushBatch method.
     * 
     * @throws FTIndexerException
     */
    public void flushBatch() throws FTIndexerException {
        // Checks on batch status and callback queue
        _ftLogger.debug(this, "Flush batch, number of documents in batch: " + _fdsDocumentNum);
        // An empty batch leaves the toolkit and the flush timer untouched.
        if(_fdsDocumentNum > 0) { // no need to run there is no data
            // Delete batches get no dummy document; for add and update batches the dummy is fed
            // before the flush, using one of the two reserved slots.
            if(!_fdsLastOper.equals(_DEL)) {
                indexDoc(_FDS_DUMMY_DOC);
            }
            // Cleared before the toolkit flush, so the count restarts at 0 even if the flush below
            // fails.
            _fdsDocumentNum = 0;
            String errorMsg;
            try {
                if(_fdsLastOper.equals(_UPD)) {
                    _ftLogger.debug(this, "_fdsCapi.flushUpdateBatch");
                    _fdsCapi.flushUpdateBatch();
                    ++_fdsStatusNumBatchUpd;
                }
                else if(_fdsLastOper.equals(_ADD)) {
                    _ftLogger.debug(this, "_fdsCapi.flushAddBatch()");
                    _fdsCapi.flushAddBatch();
                    ++_fdsStatusNumBatchAdd;
                }
                else {
                    _ftLogger.debug(this, "_fdsCapi.flushRemoveBatch()");
                    _fdsCapi.flushRemoveBatch();
                    ++_fdsStatusNumBatchDel;
                }
                _ftLogger.debug(this, "_tFlushTimer.resetFlushTime()");
                // The flush time is reset only after a successful flush.
                _tFlushTimer.resetFlushTime();
            }
            catch(ICCTKOutputException e) {
                // With no single id given, reportDocError charges the error to the ids the toolkit
                // still lists in the batch, if any.
                errorMsg = reportDocError("flushBatch", null, e.getMessage());
                _ftLogger.error(this, errorMsg, e);
            }
            catch(Exception e) {
                errorMsg = reportDocError("flushBatch", null, e.getMessage());
                _ftLogger.error(this, errorMsg, e);
                // Other exceptions are rethrown; from deinit this stops the shutdown before the
                // connection is closed.
                throw new PluginInternalException(errorMsg, e);
            }
        }

    }

    /**
     * Failure reporting for sends and flushes. Each call counts one failed batch and builds the
     * returned message from method name, current operation and exception text. Each id the toolkit
     * lists from getDocIdInBatch gets an error completion, which also removes it from the queue;
     * if none are listed, the given id, or NO_DOC_ID when it is null, gets reportError on its
     * queued status but stays in the queue.
     */
    private String reportDocError(final String method, final String docID_i_, final String exceptionMsg) {
        List failedDocIds = null;
        String docID = docID_i_;
        ++_fdsStatusFailedToAddBatch;
        String errorMsg = method + ": failed to: " + _fdsLastOper + " document(s) to search engine " + exceptionMsg;
        // List of documents in the batch
        failedDocIds = _fdsCapi.getDocIdInBatch();
        if(failedDocIds != null && failedDocIds.size() > 0) {
            for(Iterator itr = failedDocIds.iterator(); itr.hasNext();) {
                docID = itr.next().toString().trim();
                handleErrorCompletion(_fdsLastOper, docID, errorMsg);
            }
        }
        else {
            // No information from the connector toolkit - report on the given document
            if(docID == null) docID = "NO_DOC_ID";
            // NO_DOC_ID is normally not a queued key, so that case only logs the message.
            IndexingStatus fdsis = m_callbackQueue.get(docID);
            if(fdsis == null) {
                _ftLogger.error(this, errorMsg, null);
            }
            else {
                fdsis.reportError(errorMsg);
            }
        }
        return errorMsg;
    }

    /*
     * CCTKPersistentIndexedListener implementation - called when a document has been indexed persistently.
     */
    public void persistanceIndexed(CCTKPersistentIndexedEvent event) {
        String docID = null;
        // Trimmed so it matches the trimmed ids used as queue keys in feedFdsIndexAgent.
        docID = event.getIndexedURI().trim(); // Getting document identification
        if(_ftLogger.isDebugEnabled(this)) {
            _ftLogger.debug(this, "persistanceIndexed docID=" + docID);
        }
        persistanceIndexedById(docID);
    }

    /**
     * Success completion shared by the indexed callback and by error callbacks for deletes of
     * missing documents. A non-dummy id raises the OK counter and gets reportDone if still queued,
     * otherwise only a warning; the id is then removed from the queue.
     */
    private void persistanceIndexedById(final String docID_) {
        String docID = docID_;
        String operation = null;

        if(!docID.equals(_FDS_DUMMY_DOC_ID)) {
            ++_fdsStatusOKCallback;
            _ftLogger.debug(this, "Call-back received for document id: " + docID);

            IndexingStatus fdsis = m_callbackQueue.get(docID);
            if(fdsis == null) {
                // Should not happen - we have added this to the list before submitting
                _ftLogger.warn(this, "Callback for ID :" + docID + " already reported ");
            }
            else {
                fdsis.reportDone();
            }
        }
        removeDocumentFromProcessList(docID, operation, false);
    }

    /*
     * CCTKPersistentErrorListener implementation - called when a document is determined to be in error.
     */
    public void persistanceError(CCTKPersistentErrorEvent event) {
        // A null id or message is replaced by fixed text, then the message picks the path: text
        // containing _FDS_CONT_ERR_ is split into per-document warnings, a delete of a document
        // the index lacks counts as success, and anything else becomes an error completion for the
        // event's id. operation stays null throughout and is only passed along.
        String operation = null;
        String err = null;
        String id = null;
        int contSepLen, sepLoc1 = 0, sepLoc2 = 0, idSepLoc = 0, sepMsglen;
        String newStr = null;

        // Getting document identification and message back
        String docID = event.getErrorURI() == null ? null : event.getErrorURI().trim();
        String errMsg = event.getErrorMsg();

        if(_ftLogger.isDebugEnabled(this)) {
            _ftLogger.debug(this, "persistanceError docID=" + docID + " message=" + errMsg);
        }

        String err_msg =
                "Error Call-back received for document id: " + docID + " error message :" + errMsg;

        // The substitute id is normally not a queued key, so such an error ends in a warning
        // rather than an IndexingStatus report.
        if(docID == null) {
            if(errMsg == null) errMsg = "No document key on error from indexer, check logs in search engine";
            // Ensure that no null id is used after this point
            docID = "_NO_KEY_ON_ERROR_";
        }
        if(errMsg == null) {
            errMsg = "Empty error message from indexer, check logs in search engine";
        }

        try {
            // "__#__" is 5 characters and "DMFTKEY" is 7; both lengths drive the substring offsets
            // below.
            contSepLen = _CONT_ERR_MSG_SEP.length();
            sepMsglen = _SEP_MSG_ID.length();
            sepLoc1 = errMsg.indexOf(_FDS_CONT_ERR_);
            if(sepLoc1 >= 0) {
                _ftLogger.debug(this, "Content error, parse error message....");
                // Analyze content error
                while(sepLoc2 != -1) {
                    // Each pass takes the text from just after one separator up to the next, or to
                    // the end when there is none, which ends the loop. Example:
                    // "_FDS_CONT_ERR___#__DMFTKEY'a1':bad date__#__DMFTKEY'b2':no title" gives the
                    // segments "DMFTKEY'a1':bad date" and "DMFTKEY'b2':no title".
                    sepLoc1 = errMsg.indexOf(_CONT_ERR_MSG_SEP, sepLoc2);
                    sepLoc2 = errMsg.indexOf(_CONT_ERR_MSG_SEP, sepLoc1 + contSepLen);
                    if(sepLoc2 != -1)
                        newStr = errMsg.substring(sepLoc1 + contSepLen, sepLoc2);
                    else
                        newStr = errMsg.substring(sepLoc1 + contSepLen);
                    idSepLoc = newStr.indexOf(_SEP_MSG_ID);
                    // The id is read from character 7 to the first colon and the message from
                    // after it, apostrophes turned into spaces and trimmed: "DMFTKEY'a1':bad date"
                    // gives id a1 and "bad date". A segment with no colon makes substring throw,
                    // and the outer catch reports the whole message on the event id.
                    if(idSepLoc != -1) {
                        // replace ' with space
                        id = newStr.substring(sepMsglen, newStr.indexOf(":")).replace('\'', ' ').trim();
                        err = newStr.substring(newStr.indexOf(":") + 1).replace('\'', ' ').trim();
                    }
                    else {
                        // Segments without DMFTKEY go to the substitute id, which normally matches
                        // no queued status and so only produces a warning.
                        if(newStr.length() > 0)
                            err = newStr;
                        else
                            err =
                                    "Error processing content - unable to get log message, check logs in search engine";
                        // Ensure that no null id is used after this point
                        id = "_NO_KEY_ON_ERROR_";
                    }
                    // Each segment counts as a warning, and nothing here removes the entry from
                    // the callback queue.
                    ++_fdsStatusWarnCallback;
                    // Report to queue
                    IndexingStatus fdsis = m_callbackQueue.get(id);
                    if(fdsis == null) {
                        // Should not happen - we have added this to the list before submitting
                        _ftLogger.warn(this, "Callback for ID :" + id + " already reported ");
                    }
                    else {
                        fdsis.reportWarning(err);
                    }
                }
            }
            else if(isDeleteOfMissingDocument(docID, errMsg)) {
                // Delete of a document that does not exist is treated as done - log on debug level
                _ftLogger.debug(this, "Delete of document that does not exist - " + errMsg);
                // The success path reports the delete as done and removes the id from the queue.
                persistanceIndexedById(docID);
            }
            else {
                // Ordinary errors remove the id from the queue and report the message on its
                // status.
                handleErrorCompletion(operation, docID, errMsg);
            }
        }
        catch(Exception e) {
            _ftLogger.error(this, "For docid [" + docID + "] failed to parse error message - " + errMsg, e);
            // Any exception while analysing the message falls back to a plain error completion for
            // the event id with the original message.
            handleErrorCompletion(operation, docID, errMsg);
        }
    }

    /**
     * Error completion shared by error callbacks and reportDocError: a non-dummy id raises the
     * error counter and, if still queued, is removed and then gets reportError; an id already gone
     * only causes a warning.
     */
    private void handleErrorCompletion(final String operation, final String docID_, final String errMsg) {
        String docID = docID_;
        if(!docID.equals(_FDS_DUMMY_DOC_ID)) {
            ++_fdsStatusErrCallback;

            IndexingStatus fdsis = m_callbackQueue.get(docID);
            if(fdsis == null) {
                // Should not happen - we have added this to the list before submitting
                _ftLogger.warn(this, "Callback for ID :" + docID + " already reported ");
            }
            else {
                // Remove item from queue before reporting the error.
                removeDocumentFromProcessList(docID, operation, true);
                // Because the entry is removed first, anything triggered by reportError can feed
                // the same id again without addDocumentToProcessList rejecting it as a duplicate.
                fdsis.reportError(errMsg);
            }
        }
    }

    /**
     * Checks whether an error reports the delete of a document that does not exist in the index.
     * 
     * @param docID_
     *            id
     * @param errorMessage_
     *            from search engine
     * @return true if the error is a delete of a missing document
     */
    private boolean isDeleteOfMissingDocument(final String docID_, final String errorMessage_) {
        // An id with no queued status cannot be classified, so it is not treated as a
        // missing-document delete.
        IndexingStatus fdsis = m_callbackQueue.get(docID_);
        if(fdsis == null) {
            // Should not happen - we have added this to the list before submitting
            _ftLogger.warn(this, "Callback for ID :" + docID_ + " already reported ");
            return false;
        }
        String errorCode = FdsMessageCodes.getErrorCode(errorMessage_, _ftLogger);
        // Both the queued operation and the error code must match, so a missing document reported
        // for an add or update stays an error.
        if("delete".equals(fdsis.getOperation()) && errorCode.equals("MISSING_DOCUMENT")) {
            return true;
        }

        return false;
    }

    /**
     * Verify version compatability.
     * 
     * @param major
     *            version
     * @param minor
     *            version
     * @return boolean true if same or newer version
     */
    private static boolean checkJavaVersion(int major, int minor) {
        //note: only major and minor are compared, 2.2.1 is the same as 2.2.17
        String javaVersionStr = System.getProperty("java.version");
        // Only the first two dot-separated parts of java.version are compared: "1.8.0_292" gives 1
        // and 8 and passes a (1, 4) check, while "17" has no second part, so minor defaults to 0
        // and 17 > 1 passes.
        StringTokenizer st = new StringTokenizer(javaVersionStr, ".");
        String strMajorRun = st.nextToken();
        String strMinorRun = st.hasMoreTokens() ? st.nextToken() : "0";

        Integer majorRun = new Integer(strMajorRun);
        Integer minorRun = new Integer(strMinorRun);

        // A higher major passes outright; with an equal major the minor must be at least the
        // requested one.
        if(majorRun.intValue() > major || (majorRun.intValue() == major && minorRun.intValue() >= minor))
            return true;
        else
            return false;
    }

    /**
     * Command-line test run: it reads three arguments before anything else, checks the Java
     * version, builds one indexer with fixed test settings, feeds every XML file in the input
     * directory, and calls deinit at the end. Any Exception or Error prints a stack trace and
     * exits with status 1.
     */
    public static void main(String[] argv) {
        Document doc = null;
        String moduleName = "FdsIndexer";
        String closeStatString = null;
        String configserverHost = null;
        String configserverPort = null;
        String configFileName = null;
        String localFilePath = null;
        String configfileContent = null;
        String localConfigfileName = null;
        FileWriter localConfigfile = null;
        FileInputStream localConfig = null;
        StringBuffer newConfig = null;
        byte[] inBuffer = null;
        int notsubmitted = 0;
        ConfigServerConnection config = null;
        IConfigServer iconfig = null;

        String configURL = null;
        File localConfigDel = null;

        String collection = argv[0];
        String host = argv[1];
        String inputDir = argv[2];
        boolean delete = false;
        String docID = null;
        String operation = null;
        String inputFile = null;

        // Exit status 1 when the running Java is older than 1.4.
        if(!checkJavaVersion(1, 4)) {
            System.out.println("The dmtindexagent Connector needs Java Version >= 1.4");
            System.exit(1);
        }

        System.out.println("Starting the dmtindexagent!");
        try {
            try {
                System.out.println("Test running with no config.... ");
                String fastSearchPath = System.getProperty("java.library.path");
                System.out.println("java.library.path \n" + fastSearchPath);
                // Construction without init only sets up batch state; an exception here is printed
                // and the run continues.
                FdsIndexer fdsIndex = new FdsIndexer();
            }
            catch(Exception e) {
                System.out.println("Error running " + moduleName + " - " + e.getMessage());
            }

            FdsIndexer fdsIndex = new FdsIndexer();

            // Fixed test settings; batch size 7 becomes 9 toolkit slots, so a flush follows every
            // seventh document of one operation.
            Map configParams = new HashMap();
            configParams.put(_FDS_HOST, host);
            configParams.put(_FDS_CONF_PORT, "16005");
            configParams.put(_FDS_NS_PORT, "16099");
            configParams.put(_FDS_BATCH_SIZE, "7");
            configParams.put(_FDS_NUM_RETRIES, "10");
            configParams.put(_FDS_CALLBACK_WAIT_SEC, "20");
            configParams.put(_FDS_Q_WAIT_SEC, "10");
            configParams.put(_FDS_POLL_BATCH_SEC, "10");
            configParams.put(_FDS_RES_WAIT_SEC, "2");
            configParams.put(_FDS_MAX_CALLBACK_Q, "2");
            configParams.put(_FDS_MAX_FLUSH_TIME, "1000");
            configParams.put(_FDS_FLUSH_TEST_WAIT_SEC, "500");
            configParams.put(_FDS_STATUS_WEB_PORT, "20000");
            IFTIndexLogger tLogger = new TFTIndexLogger();
            // init receives a new CallbackQueue and the test logger, so result tracking in this
            // run belongs to this one indexer.
            fdsIndex.init(TEST_COLLECTION, configParams, tLogger, new CallbackQueue(null));

            IXMLParserFactory factory =
                    new XMLUtilsFactory().getParserFactory();
            DocumentBuilder parser;
            int numFeedThreads = 1;

            if(inputDir != null) {
                // Feed every XML document in directory
                File readDir = new File(inputDir);
                System.out.println("inputDir : " + inputDir);
                // list returns null when inputDir is not a readable directory; nothing is fed then
                // and the run goes straight to deinit.
                String[] allFiles = readDir.list();
                if(allFiles != null) {
                    for(int i = 0; i < allFiles.length; i++) {
                        inputFile =
                                inputDir + File.separatorChar + allFiles[i];
                        System.out.println("input file :" + inputFile);

                        // Parse the input XML with DOM
                        try {
                            parser = factory.getDOMParser();
                            doc = parser.parse(inputFile);
                        }
                        catch(SAXException sxe) {
                            // Error processing XML string or reading from InputSource
                            Exception x = sxe;
                            if(sxe.getException() != null) x = sxe.getException();
                            System.out.println("parse errors " + x.getMessage());
                            // A file that does not parse ends the whole process without deinit.
                            System.exit(1);
                        }
                        catch(IllegalArgumentException ie) {
                            // Error processing XML string or reading from InputSource
                            System.out.println("InputSource is null - " + ie.getMessage());
                            System.exit(1);
                        }
                        catch(IOException e) {
                            System.out.println("IO errors " + e.getMessage());
                            System.exit(1);
                        }

                        if(doc != null) {
                            FdsReadInputXML readInpXML = new FdsReadInputXML(doc, tLogger);
                            List xmlValueList = readInpXML.getXMLValueList();
                            // Check for missing elements in list from readInpXML
                            if(xmlValueList.size() % 3 != 0) { // Triples
                                throw new PluginInternalException("Error in parsing of id, operation and XMLcontent from DOM object ");
                            }

                            IFTIndexResultRecorder irr;
                            // Iterate keys and send operation ------------------------------------
                            Iterator it = xmlValueList.iterator();
                            while(it.hasNext()) {
                                docID = it.next().toString().trim();
                                if(docID == null) throw new PluginInternalException("No document id element extracted from DOM object");
                                operation = it.next().toString().trim();
                                if(operation == null)
                                    throw new PluginInternalException("No operation element extracted from DOM object, id :" + docID);
                                byte[] xmlContent = (byte[]) it.next();
                                if(xmlContent == null)
                                    throw new PluginInternalException("No XML content extracted from DOM object, id :" + docID);

                                // Each triple gets its own TFtIndexResultRecorder, and its
                                // operation selects add, delete or update, called with the whole
                                // parsed document; an unknown operation throws and ends the run.
                                irr = new TFtIndexResultRecorder(TEST_COLLECTION, docID, operation);
                                if(operation.equals(FdsIndexer._ADD)) {
                                    fdsIndex.add(docID, doc, irr, null);
                                }
                                else if(operation.equals(FdsIndexer._DEL)) {
                                    fdsIndex.delete(docID, doc, irr, null);
                                }
                                else if(operation.equals(FdsIndexer._UPD)) {
                                    fdsIndex.update(docID, doc, irr, null);
                                }
                                else {
                                    throw new Exception("Unsupported operation docID=" + docID + " operation=" + operation);
                                }
                            }
                        }
                    }
                }
            }
            System.out.println("Call deinitIndexingEngine ");
            // deinit flushes the last batch and waits for outstanding callbacks before the final
            // message is printed.
            fdsIndex.deinit();
            System.out.println("Finished running com.seldevia.fastindexplugin.FdsIndexer!");
        }
        catch(Exception e) {
            System.out.println("Exception running " + moduleName + " - " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
        catch(Error e) {
            System.out.println("Error running " + moduleName + " - " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
}
