/*
 * Loads the index agent's XML configuration into a Config object, and loads optional exclusion
 * lists from a properties file into the static lists of defaultFilters. readConfig is the entry
 * point. It finds the XML resource through the class loader unless a file was already set, parses
 * it to a DOM, and passes each section element to a read method that copies values through Config
 * setters. Sections are read in a fixed order, because readIndexer installs the PartitionConfig
 * that readFastConfig later consults. The file name sits in a static field shared by all instances
 * and the parser error handler.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.internal.xml.XMLUtilsFactory;
import com.seldevia.server.impl.fulltext.indexagent.filter.defaultFilters;
import com.seldevia.server.impl.fulltext.indexagent.plugins.fast.FdsFTPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class FileConfigReader
{
	/**
	 * Target of every setter call; it is assigned at the start of readConfig, so none of the read
	 * helpers may run before it.
	 */
	private Config m_config;
	/**
	 * When null, readConfig locates the file on the class path and may turn on schema validation;
	 * when already set, that lookup and validation are skipped.
	 */
	private File m_configFile;
	/**
	 * Assigned only after the filter properties file has been opened and loaded without an
	 * exception.
	 */
	private File m_filterConfigFile; 
	/**
	 * Static, so a value set by one reader is also seen by every other instance and by
	 * FileConfigErrorHandler when it logs warnings.
	 */
	private static String m_configFileName;
	
	/**
	 * Tag names of the top-level sections under the document root; readConfig reads them in the
	 * order listed here, with connectors handled by ConnectorConfigReader.
	 */
	private static class Descriptor
	{
		   public static final String INSTANCE = "indexagent_instance";
	       private static final String STATUS = "status";
	       public static final String CONNECTORS = "connectors";
	       public static final String EXPORTER = "exporter";
	       public static final String INDEXER = "indexer";
	       public static final String PLUGIN = "indexer_plugin_config";
	       public static final String PARTITION = "partition_config";
	       public static final String ERRORCONFIG = "error_configs";
	}
	
	/**
	 * Child tag names of the instance section. Each one maps to a single Config setter in
	 * readInstance.
	 */
	private static class InstanceDescriptor
	{
	    private static final String AGENT_INSTANCE_NAME = "indexagent_instance_name";
	    private static final String DOCBASE_NAME = "docbase_name";
	    private static final String DOCBASE_USER = "docbase_user";
	    private static final String DOCBASE_PASSWORD = "docbase_password";
	    private static final String DOCBASE_DOMAIN = "docbase_domain";
	    private static final String RUNAWAY_THREAD_TIMEOUT = "runaway_thread_timeout";
	    private static final String RUNAWAY_ITEM_TIMEOUT = "runaway_item_timeout";
	    private static final String UPDATE_WATERMARK_INTERVAL = "update_watermark_interval";   
	    private static final String UPDATE_FILTER_CACHE_INTERVAL = "update_filter_cache_interval";
	 }
	
	private static class StatusDescriptor
	{
		 private static final String FREQUENCY = "frequency";
	     private static final String HISTORY_SIZE = "history_size";
	     private static final String DOCBASE_OBJECT= "docbase_object";
	}
	
	/**
	 * Child tag names of the exporter section, whose values go to the prep-side Config setters in
	 * readExporter.
	 */
	private static class ExporterDescriptor
	{
		private static final String QUEUE_SIZE = "queue_size";
        private static final String QUEUE_LOW_PERCENT = "queue_low_percent";
        private static final String WAIT_TIME = "wait_time";
        private static final String THREAD_COUNT = "thread_count";
        private static final String SHUTDOWN_TIMEOUT = "shutdown_timeout";
        private static final String RUNAWAY_TIMEOUT = "runaway_timeout";
        private static final String ALL_FILESTORES_LOCAL = "all_filestores_local";
        private static final String LOCAL_CONTENT_AREA = "local_content_area";
        private static final String LOCAL_FILESTORE_MAP = "local_filestore_map";
        private static final String LOCAL_CONTENT_REMOTE_MOUNT = "local_content_remote_mount";
        private static final String CONTENT_CLEAN_INTERVAL = "content_clean_interval";
        private static final String KEEP_DFTXML = "keep_dftxml";
        private static final String PROCESS_TIMEOUT = "process_timeout";
        private static final String PROCESS_KILL_INTERVAL = "process_kill_interval";
        public static final String CONTENT_OPTIONS = "content_options";
        
        /**
         * Tags of the local_filestore_map entries; each local_filestore carries a store name and
         * its local mount path.
         */
        private static class FileStoreDescriptor
        {
        	private static final String LOCAL_FILESTORE = "local_filestore";
            private static final String STORE_NAME = "store_name";
            private static final String LOCAL_MOUNT = "local_mount";
        }
	}
	
	private static class IndexerDescriptor
    {
        private static final String QUEUE_SIZE = "queue_size";
        private static final String QUEUE_LOW_PERCENT = "queue_low_percent";
        private static final String CALLBACK_QUEUE_SIZE = "callback_queue_size";
        private static final String CALLBACK_QUEUE_LOW_PERCENT = "callback_queue_low_percent";
        private static final String WAIT_TIME = "wait_time";
        private static final String THREAD_COUNT = "thread_count";
        private static final String SHUTDOWN_TIMEOUT = "shutdown_timeout";
        private static final String RUNAWAY_TIMEOUT = "runaway_timeout";
    }
	
	 /**
	  * Tags of the generic name/value list that instance, exporter and plugin sections may carry,
	  * read by readOptionalParams.
	  */
	 private static class ParamListDescriptor
     {
	        private static final String PARAMETER_LIST = "parameter_list";
	        private static final String PARAMETER = "parameter";
	        private static final String PARAMETER_NAME = "parameter_name";
	        private static final String PARAMETER_VALUE = "parameter_value";
     }
	 
	 private static class ErrorConfigDescriptor
	 {
		 private static final String ERROR_CONFIG = "error_config";
		 private static final String ERROR_CODE = "error_code";
	     private static final String ACTION = "action";
	     private static final String ERROR_THRESHOLD = "error_threshold";
	     private static final String TIME_THRESHOLD = "time_threshold";
	 }
	 
	 /**
	  * Tags under partition_config: one default_partition plus any number of partition elements,
	  * each of which lists storage names for one collection.
	  */
	 private static class PartitionDescriptor
     {
        private static final String PARTITION = "partition";
        private static final String STORAGE_NAME = "storage_name";
        private static final String COLLECTION_NAME = "collection_name";
        private static final String DEFAULT_PARTITION = "default_partition";
     }
	 
	 private static final String FAST_INDEXER = "fast_indexer";
     private static final String GENERIC_INDEXER = "generic_indexer";
     private static final String CLASS_NAME = "class_name";
     private static final String FDS_COLLECTION = "fds_collection";

     /**
      * Tag names under fast_indexer that readFastConfig copies verbatim, as tag name to text, into
      * the indexer parameter map.
      */
     private static String[] KNOWN_FAST_PARAMS =
     {
	      "fds_config_host",
	      "fds_config_port",
	      "fds_config_name_server_port",
	      FDS_COLLECTION,
	      "fds_batch_size",
	      "fds_callback_wait_time",
	      "fds_q_wait_time",
	      "fds_resource_wait_time",
	      "fds_max_callback_queue_size",
	      "fds_number_of_retries",
	      "fds_flush_test_wait",
	      "fds_max_flush_time",
	      "fds_poll_batch_time",
	      "fds_dup_key_queue_size"
      };
     /**
      * Plugin class recorded whenever the plugin section contains a fast_indexer entry.
      */
     private static final String FAST_CLASSNAME = FdsFTPlugin.class.getName();
     /**
      * The constant's name, for example "FAST", is what gets stored in Config as the engine type
      * string.
      */
     private enum engineType
     {
          FAST, LUCENE, DSEARCH, UNKNOWN;
     }
     /**
      * Class-path resource names. Only the XML file is mandatory; a missing schema turns off
      * validation, and a missing properties file is only logged.
      */
     private static final String XML_CONFIG_FILE = "indexagent.xml";
     private static final String XML_CONFIG_SCHEMA = "indexagent.xsd";
     private static final String FILTER_CONFIG_FILE = "filter.properties";
     
     public FileConfigReader() {}
     
     /**
      * The order of steps matters: Config must be assigned first, the indexer section must be read
      * before the plugin section, and the filter properties are read after the XML. The three
      * catch blocks turn parse and I/O failures into BadConfigException carrying the file name.
      * FileNotFoundException has to be caught before IOException, because it is a subclass of
      * IOException.
      */
     public void readConfig(Config config) throws BadConfigException
     {
        m_config = config;
        boolean isSchemaValidatable = false; 
        if (m_configFile == null) 
        {
            setConfigFile(getFileFromUrl(locateXMLConfigFile()));
            setConfigFileName(m_configFile.getName());
            // Validation is enabled only if indexagent.xsd can be found on the class path. A file
            // set through the constructor keeps this false.
            isSchemaValidatable = SchemaEntityResolver.checkSchema();
        }
        try 
        {
            if ( DfLogger.isDebugEnabled(this) )
            {
                DfLogger.debug(this,
                   "isSchemaValidatable {0}", new String[] {Boolean.valueOf(isSchemaValidatable).toString()},null);
            }
            
            DocumentBuilder parser = 
                new XMLUtilsFactory().getParserFactory().getDOMParser(isSchemaValidatable);
           
            // The handler rethrows errors and fatal errors, so any schema violation ends the parse
            // with a SAXException.
            parser.setErrorHandler(new FileConfigErrorHandler());
            if ( isSchemaValidatable )
            {
                // Makes every external entity resolve to the bundled schema resource, so
                // validation does not depend on the schema location written in the XML.
                parser.setEntityResolver(new SchemaEntityResolver());
            }
            Document doc = parser.parse(m_configFile);
            Element root = doc.getDocumentElement();
            // nodes
            readInstance(readSection(Descriptor.INSTANCE, root));
            readStatus(readSection(Descriptor.STATUS, root));
            m_config.setConnectorConfigs(ConnectorConfigReader.read(DOMUtils.getChild(root, Descriptor.CONNECTORS),m_configFileName));
            readExporter(readSection(Descriptor.EXPORTER, root));
            readIndexer(readSection(Descriptor.INDEXER, root));
            readPlugin(readSection(Descriptor.PLUGIN, root));
            // Error handling rules are optional. When the element is absent, Config keeps whatever
            // handler list it already had.
            Element errorConfigEl = DOMUtils.getChild(root, Descriptor.ERRORCONFIG);
            if (errorConfigEl != null)
                readErrorConfig(errorConfigEl);
            // Failures here are logged and never thrown, so a bad filter file does not stop the
            // agent configuration from loading.
            populateFilterProperties();
            m_config.setFilterConfig(new ObjectFilter());
            
        }
        catch(SAXException e)
        {
            throw BadConfigException.makeSAXException(m_configFileName, e.getMessage(), e);
        }
        catch(FileNotFoundException e)
        {
            throw BadConfigException.makeFileNotFoundException(m_configFileName, e);
        } 
        catch(IOException e)
        {
            throw BadConfigException.makeIOException(m_configFileName, e.getMessage(), e);
        }
        
    }
    
    /**
     * Each of the three keys replaces the matching static list in defaultFilters only when its
     * value is non-empty. An absent or blank key leaves the list from an earlier load in place.
     */
    private void populateFilterProperties() throws BadConfigException {
        URL fileUrl = locateFilterConfigFile();
        if (fileUrl == null) {
            DfLogger.info(this,"No Filter Property file", null, null);
        } else {
            File filterConfigFile = getFileFromUrl(fileUrl);
            // Only values loaded from this file are used; a missing file and any load failure lead
            // to a log entry instead of an exception.
            if (filterConfigFile != null) {
                FileInputStream fis = null;
                try
                {
                    Properties filterProperty = new Properties(); 
                    fis = new FileInputStream(filterConfigFile);
                    filterProperty.load(fis);
                    String cabinets = filterProperty.getProperty("CabinetsToExclude");
                    if(cabinets != null && cabinets.length() > 0){
                        populateVectorForFilter("CabinetsToExclude",cabinets);
                    }

                    String types = filterProperty.getProperty("TypesToExclude");
                    if(types != null && types.length() > 0){
                        populateVectorForFilter("TypesToExclude",types);
                    }

                    String folders = filterProperty.getProperty("FoldersToExclude");
                    if(folders != null && folders.length() > 0){
                        populateVectorForFilter("FoldersToExclude",folders);
                    }
                    
                    setFilterConfigFile(filterConfigFile);
                    // The stream is also closed in finally, which covers the paths where loading
                    // throws before reaching here.
                    fis.close();
                } 
                catch (FileNotFoundException e)
                {
                    DfLogger.info(this,filterConfigFile + " doesn't exist", null, null);
                }
                catch (IOException e) 
                {
                    DfLogger.info(this,"Unable to load " + filterConfigFile, null, null);
                }
                catch (Exception e) 
                {
                    DfLogger.warn(this,e.getMessage(), null, null);
                }
                finally
                {
                    if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Splits a comma-separated value, trims each item and skips empty ones. For example, " Temp ,
     * ,System" for CabinetsToExclude gives [Temp, System] and logs "Filter CabinetsToExclude
     * Value:Temp, System, ". An unknown property name adds nothing and logs nothing.
     */
    private void populateVectorForFilter(final String property, String value) {
        String[] strArry = value.split(",");
        StringBuffer cabinets = new StringBuffer();
        StringBuffer types = new StringBuffer();
        StringBuffer folders = new StringBuffer();
        
        if(property.equalsIgnoreCase("CabinetsToExclude")){
            cabinets.append("Filter CabinetsToExclude Value:");
            // A non-empty list is cleared in place, and a null or empty one is replaced by a new
            // Vector. Either way, the list holds only this file's items afterwards.
            if(defaultFilters.cabinetsToExclude != null && defaultFilters.cabinetsToExclude.size() > 0){
                defaultFilters.cabinetsToExclude.clear();
            }else{
                defaultFilters.cabinetsToExclude = new Vector<String>();
            }
        }else if(property.equalsIgnoreCase("TypesToExclude")){
            types.append("Filter TypesToExclude Value:");
            if(defaultFilters.typesToExclude != null && defaultFilters.typesToExclude.size() > 0){
                defaultFilters.typesToExclude.clear();
            }else{
                defaultFilters.typesToExclude = new Vector<String>();
            }
        }else if(property.equalsIgnoreCase("FoldersToExclude")){
            folders.append("Filter FoldersToExclude Value:");
            if(defaultFilters.foldersToExclude != null && defaultFilters.foldersToExclude.size() > 0){
                defaultFilters.foldersToExclude.clear();
            }else{
                defaultFilters.foldersToExclude = new Vector<String>();
            }            
        }
        
        // Only the buffer for the matched property got a prefix above. The other two stay empty,
        // so only one line is logged.
        for(String strElem : strArry){
            String trimStr = strElem.trim();
            if(trimStr.length() > 0){
                if(property.equalsIgnoreCase("CabinetsToExclude")){
                    defaultFilters.cabinetsToExclude.add(trimStr);
                    cabinets.append(trimStr).append(", ");
                }else if(property.equalsIgnoreCase("TypesToExclude")){
                    defaultFilters.typesToExclude.add(trimStr);
                    types.append(trimStr).append(", ");
                }else if(property.equalsIgnoreCase("FoldersToExclude")){
                    defaultFilters.foldersToExclude.add(trimStr);
                    folders.append(trimStr).append(", ");
                }
            }
        }
        
        if(cabinets.length() > 0)
            DfLogger.info(this,cabinets.toString(), null, null);
        if(types.length() > 0)
            DfLogger.info(this,types.toString(), null, null);
        if(folders.length() > 0)
            DfLogger.info(this,folders.toString(), null, null);
    }
    
    /**
     * Builds one ErrorHandlerConfig per error_config child. The list is stored only when at least
     * one entry was read, so an empty section leaves Config unchanged.
     */
    private void readErrorConfig(Element element) throws BadConfigException
    {
    	if(element != null) 
    	{
    		List<ErrorHandlerConfig> list = new ArrayList<ErrorHandlerConfig>();
    		Element[] errors = DOMUtils.getChildren(element,new String[] {ErrorConfigDescriptor.ERROR_CONFIG});
    		for(Element error : errors) 
    		{
    			if(error != null) 
    			{
    				String errorCode = DOMUtils.readStringParam(ErrorConfigDescriptor.ERROR_CODE, error);
    				String action = DOMUtils.readStringParam(ErrorConfigDescriptor.ACTION, error);
    				int errorThreshold = DOMUtils.readIntegerParam(ErrorConfigDescriptor.ERROR_THRESHOLD, error,
    						m_configFileName);
    				int timeThreshold = DOMUtils.readIntegerParam(ErrorConfigDescriptor.TIME_THRESHOLD, error,
    						m_configFileName);
    				// The constructor takes the time threshold before the error threshold, which
    				// is the reverse of the order in which they are read above.
    				list.add(new ErrorHandlerConfig(errorCode, action, timeThreshold, errorThreshold));
    			}
    		}
    		if(list.size() > 0) 
    		{
    			m_config.setErrorHandlerConfig(list);
    		}
    	}
    }
    
    /**
     * Uses the given path directly, so readConfig skips the class-path lookup and schema
     * validation. The name becomes the absolute path, and because the name field is static it
     * changes for all instances.
     */
    FileConfigReader(String testFile) throws BadConfigException
    {
        setConfigFile(new File(testFile));
        setConfigFileName(m_configFile.getAbsolutePath());
    }
    
    /**
     * Unlike the filter file, this file is mandatory: when the resource is missing, the method
     * throws instead of returning null.
     */
    private URL locateXMLConfigFile() throws BadConfigException
    {
        ClassLoader loader = getClassLoader();
        URL url = loader.getResource(XML_CONFIG_FILE);
        if (url != null)
            return url;
        throw BadConfigException.makeFileNotFoundException(XML_CONFIG_FILE, null);
    }
    
    private URL locateFilterConfigFile()
    {
        ClassLoader loader = getClassLoader();
        URL url = loader.getResource(FILTER_CONFIG_FILE);
        if (url != null)
            return url;
        return null;
    }
    
    /**
     * Turns a class-path resource URL into a local File by taking the URL path, dropping any
     * leading "file:" and percent-decoding the result.
     */
    private File getFileFromUrl(URL url) throws BadConfigException
    {
        String filePath = url.getPath();
        if (filePath.startsWith("file:"))
        {
            filePath = filePath.substring(5);
        }
        try
        {
            // Plus signs are escaped first because URLDecoder would otherwise turn them into
            // spaces. For example, "/opt/a+b/my%20dir" decodes to "/opt/a+b/my dir", not "/opt/a
            // b/my dir".
            filePath = URLDecoder.decode(filePath.replace("+", "%2B"), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw BadConfigException.makeFileNotFoundException(filePath, e);
        }
        return new File(filePath);
    }
    
    /**
     * Required section: a missing child makes the method throw an invalid-XML error whose message
     * names the section. It never returns null.
     */
    private Element readSection(String section, Element root) throws BadConfigException
    {
        Element sectionElement;
        sectionElement = DOMUtils.getChild(root, section);
        if(sectionElement == null)
            throw BadConfigException.makeInvalidXMLException(m_configFile.getName(), section + " not found", null);
        return sectionElement;
    }

    /**
     * Optional counterpart of readSection; callers must handle a null result.
     */
    private Element readOptionalSection(String section, Element root) 
    {
        return DOMUtils.getChild(root, section);
    }
    
    /**
     * Copies the identity and timing values, then stores any parameter_list entries as a separate
     * map of optional instance parameters.
     */
    private void readInstance(Element elem) throws BadConfigException
    {
        m_config.setInstanceName(DOMUtils.readStringParam(InstanceDescriptor.AGENT_INSTANCE_NAME, elem));
        m_config.setDocbaseName(DOMUtils.readStringParam(InstanceDescriptor.DOCBASE_NAME, elem));
        m_config.setDocbaseUser(DOMUtils.readStringParam(InstanceDescriptor.DOCBASE_USER, elem));
        m_config.setDocbasePassword(DOMUtils.readStringParam(InstanceDescriptor.DOCBASE_PASSWORD, elem));
        m_config.setDocbaseDomain(DOMUtils.readStringParam(InstanceDescriptor.DOCBASE_DOMAIN, elem));
        
        //perf
        m_config.setRunawayThreadTimeout(
        		DOMUtils.readIntegerParam(InstanceDescriptor.RUNAWAY_THREAD_TIMEOUT, elem, m_configFileName));
        m_config.setRunawayItemTimeout(
        		DOMUtils.readIntegerParam(InstanceDescriptor.RUNAWAY_ITEM_TIMEOUT, elem, m_configFileName)); 
        m_config.setUpdateWMInterval(DOMUtils.readIntegerParam(InstanceDescriptor.UPDATE_WATERMARK_INTERVAL, elem, m_configFileName));
        m_config.setUpdateFilterInSec(
        		DOMUtils.readIntegerParam(InstanceDescriptor.UPDATE_FILTER_CACHE_INTERVAL, elem, m_configFileName));
        
        m_config.setOptionalInstanceParams(readOptionalParams(elem));
    }
    
    /**
     * Always returns a new map, which is empty when the element has no parameter_list.
     */
    private Map readOptionalParams(Element elem)
    {   
        Map params = new HashMap();
        readOptionalParams(elem, params);
        return params; 
    }
    
    /**
     * Adds each parameter's name and value to the given map. A repeated name overwrites the
     * earlier value, and so does a name that is already in the map.
     */
    private void readOptionalParams(Element elem, Map map)
    {
        Element optionalSection = DOMUtils.getChild(elem, ParamListDescriptor.PARAMETER_LIST);
        if(optionalSection != null){
            Element[] optionalParams = DOMUtils.getChildren(optionalSection,
                                                            new String[]{ParamListDescriptor.PARAMETER});
            for(int i = 0; i < optionalParams.length; i++){
                Element param = optionalParams[i];
                if(param == null)
                    continue;
                map.put(DOMUtils.readStringParam(ParamListDescriptor.PARAMETER_NAME, param),
                        DOMUtils.readStringParam(ParamListDescriptor.PARAMETER_VALUE, param)
                       );
            }
        }
    }
    
    private void readStatus(Element elem) throws BadConfigException
    {
        m_config.setStatusFrequency(DOMUtils.readIntegerParam(StatusDescriptor.FREQUENCY, elem, m_configFileName));
        m_config.setStatusHistorySize(DOMUtils.readIntegerParam(StatusDescriptor.HISTORY_SIZE, elem, m_configFileName));
    }
    
    /**
     * Copies the queue, thread and timeout settings, the local content and filestore settings, the
     * content options and the optional parameters of the exporter section.
     */
    private void readExporter(Element elem) throws BadConfigException
    {
        m_config.setPrepQSize(DOMUtils.readIntegerParam(ExporterDescriptor.QUEUE_SIZE, elem, m_configFileName));
        m_config.setPrepQLowPercentage(DOMUtils.readIntegerParam(ExporterDescriptor.QUEUE_LOW_PERCENT,
                                                                 elem, 
                                                                 m_configFileName));
        m_config.setPrepWaitTime(DOMUtils.readIntegerParam(ExporterDescriptor.WAIT_TIME, elem, m_configFileName));
        m_config.setPrepWorkers(DOMUtils.readIntegerParam(ExporterDescriptor.THREAD_COUNT, elem, m_configFileName));
        m_config.setPrepShutdownTimeout(
        		DOMUtils.readIntegerParam(ExporterDescriptor.SHUTDOWN_TIMEOUT, elem, m_configFileName));
        m_config.setPrepRunawayTimeout(
        		DOMUtils.readIntegerParam(ExporterDescriptor.RUNAWAY_TIMEOUT, elem, m_configFileName));
        
        m_config.setAreAllFilestoresLocal(DOMUtils.readBooleanParam(ExporterDescriptor.ALL_FILESTORES_LOCAL, elem));
        m_config.setLocalContentArea(DOMUtils.readStringParam(ExporterDescriptor.LOCAL_CONTENT_AREA, elem));
        
        Element fileStoresEl = DOMUtils.getChild(elem, ExporterDescriptor.LOCAL_FILESTORE_MAP);
        // A new filestore map is installed only when local_filestore_map is present; otherwise
        // Config keeps its existing map.
        if(fileStoresEl != null){
            Element[] fileStores = DOMUtils.getChildren(fileStoresEl,
                                                        new String[]{
                                                                     ExporterDescriptor.FileStoreDescriptor.LOCAL_FILESTORE
                                                        });
            m_config.setLocalFileStoreMap(new HashMap<String,String>());
            for(int i = 0; i < fileStores.length; i++){
                Element store = fileStores[i];
                if(store == null)
                    continue;
                String storageName = DOMUtils.readStringParam(ExporterDescriptor.FileStoreDescriptor.STORE_NAME, store);
                String localMount = DOMUtils.readStringParam(ExporterDescriptor.FileStoreDescriptor.LOCAL_MOUNT, store);
                // Entries without a mount path are logged and skipped. A store name that appears
                // twice keeps the last mount read.
                if ( localMount == null || localMount.length() == 0 )
                {
                    DfLogger.warn(this,
                            "DM_INDEX_AGENT_BAD_LOCAL_FILESTORE_MAP_CONFIG",
                            new String[] {storageName},
                            null);
                }
                else
                {
                    m_config.getLocalFileStoreMap().put(storageName, localMount);
                }
                    
            }
        }
        m_config.setContentOptionsConfigs(ContentOptionConfigReader.read(DOMUtils.getChild(elem,ExporterDescriptor.CONTENT_OPTIONS)));
        m_config.setLocalContentRemoteMount(DOMUtils.readStringParam(ExporterDescriptor.LOCAL_CONTENT_REMOTE_MOUNT, elem));
        m_config.setContentCleanInterval(
        		DOMUtils.readIntegerParam(ExporterDescriptor.CONTENT_CLEAN_INTERVAL, elem, m_configFileName));
        
        m_config.setKeepDftxml(DOMUtils.readBooleanParam(ExporterDescriptor.KEEP_DFTXML, elem));
        m_config.setProcessTimeout(
        		DOMUtils.readIntegerParam(ExporterDescriptor.PROCESS_TIMEOUT, elem, m_configFileName));
        m_config.setProcessKillInterval(
        		DOMUtils.readIntegerParam(ExporterDescriptor.PROCESS_KILL_INTERVAL, elem, m_configFileName));
        
        m_config.setPrepOptionalParameters(readOptionalParams(elem));
    }
    
    /**
     * Copies the queue, callback queue, thread and timeout settings of the indexer section.
     */
    private void readIndexer(Element elem) throws BadConfigException
    {
        m_config.setIndexQSize(DOMUtils.readIntegerParam(IndexerDescriptor.QUEUE_SIZE, elem, m_configFileName));
        m_config.setIndexQLowPercentage(DOMUtils.readIntegerParam(IndexerDescriptor.QUEUE_LOW_PERCENT,
                                                                  elem,
                                                                  m_configFileName));
        m_config.setCallbackQSize(
        		DOMUtils.readIntegerParam(IndexerDescriptor.CALLBACK_QUEUE_SIZE, elem, m_configFileName));
        m_config.setCallbackQLowPercentage(DOMUtils.readIntegerParam(IndexerDescriptor.CALLBACK_QUEUE_LOW_PERCENT,
                                                                     elem,
                                                                     m_configFileName));
        m_config.setIndexWorkers(DOMUtils.readIntegerParam(IndexerDescriptor.THREAD_COUNT, elem, m_configFileName));
        m_config.setIndexWaitTime(DOMUtils.readIntegerParam(IndexerDescriptor.WAIT_TIME, elem, m_configFileName));
        m_config.setIndexShutdownTimeout(DOMUtils.readIntegerParam(IndexerDescriptor.SHUTDOWN_TIMEOUT, elem, m_configFileName));
        m_config.setIndexRunawayTimeout(DOMUtils.readIntegerParam(IndexerDescriptor.RUNAWAY_TIMEOUT, elem, m_configFileName));
        // Installs a fresh PartitionConfig before the partitions are read. readFastConfig later
        // reads its default collection, so this must run before readPlugin.
        m_config.setPartitionConfig(new PartitionConfig());
        //Partition Support
        readOptionalPartitions(readOptionalSection(Descriptor.PARTITION, elem)); 
    }
    
    /**
     * Chooses the plugin: a fast_indexer entry selects the built-in FAST plugin, and otherwise
     * generic_indexer must name the class to load.
     */
    private void readPlugin(Element elem) throws BadConfigException
    {
        Element pluginElement;
        String className;
        if(DOMUtils.readStringParam(FAST_INDEXER, elem) != null)
        {
            readFastConfig(elem);
            m_config.setEngineType(engineType.FAST.toString());
        } else
        {
            pluginElement = DOMUtils.getChild(elem, GENERIC_INDEXER);
            className = DOMUtils.readStringParam(CLASS_NAME, pluginElement);
            // The engine type is inferred from the class name suffix. For example,
            // "x.y.LuceneFTPlugin" gives LUCENE, and any other suffix gives UNKNOWN.
            if(className.endsWith("DSearchFTPlugin")){
                m_config.setEngineType(engineType.DSEARCH.toString());
            }else if(className.endsWith("LuceneFTPlugin")){
                m_config.setEngineType(engineType.LUCENE.toString());
            }else{
                m_config.setEngineType(engineType.UNKNOWN.toString());
            }                
            m_config.setPluginClassName(className);
            m_config.setPluginParams(new HashMap());
            // Parameters are written into whatever map getIndexerParams returns after the fresh
            // map has been set.
            readOptionalParams(pluginElement, m_config.getIndexerParams());
        }
    }
    
    /**
     * Records the FAST plugin class, copies the known fds_* tags into a new parameter map, and
     * then adds any parameter_list entries from the same element.
     */
    private void readFastConfig(Element elem) throws BadConfigException
    {
        m_config.setPluginClassName(FAST_CLASSNAME);
        m_config.setPluginParams(new HashMap());
        Element fastElem = readSection(FAST_INDEXER, elem);
        
        Element[] knownParams = DOMUtils.getChildren(fastElem, KNOWN_FAST_PARAMS);
        for(int i = 0; i < knownParams.length; i++)
        {
            Element param = knownParams[i];
            if(param == null)
                continue;
            String paramName = param.getTagName();
            String paramValue = DOMUtils.getChildText(param);
            // fds_collection becomes the default collection only if partition_config did not
            // already set one. For example, with default_partition collection "c1" and
            // fds_collection "c2", the default stays "c1".
            if(paramName.equalsIgnoreCase(FDS_COLLECTION) && m_config.getPartitionConfig().getDefaultCollection() == null){
                m_config.getPartitionConfig().setDefaultCollection(paramValue);
            }
            m_config.getIndexerParams().put(paramName, paramValue);
        }

        // Applied after the known tags, so a parameter_list entry with the same name as a known
        // tag replaces its value.
        readOptionalParams(fastElem, m_config.getIndexerParams());
    }
    
    /**
     * Reads only the first default_partition element. Then, for each partition element, every
     * storage_name is mapped to that partition's collection_name: a partition for "c1" listing fs1
     * and fs2 gives put(fs1, c1) and put(fs2, c1).
     */
    private void readOptionalPartitions(Element elem)
    {
        if(elem == null) {
            return;
        }
        
        Element[] defaultParams = null;
        String collection = null;
        defaultParams = DOMUtils.getChildren(elem, new String[]{PartitionDescriptor.DEFAULT_PARTITION});
        if (defaultParams.length > 0)
        {
            Element param = defaultParams[0];
            if (param != null)
            {
                collection = DOMUtils.readStringParam(PartitionDescriptor.COLLECTION_NAME, param);
                m_config.getPartitionConfig().setDefaultCollection(collection);
            }
        }
        // Reset so that the default collection cannot carry over into the partition loop.
        collection = null;
        Element[] partitionParams = DOMUtils.getChildren(elem,new String[] {PartitionDescriptor.PARTITION});
        for(int i = 0; i < partitionParams.length; i++)
        {
            Element partitionParam = partitionParams[i];
            if(partitionParam != null)
            {
            	collection = DOMUtils.readStringParam(PartitionDescriptor.COLLECTION_NAME, partitionParam);
            	Element[] storageParams = DOMUtils.getChildren(partitionParam, new String[]{PartitionDescriptor.STORAGE_NAME});
            	for(int j = 0; j < storageParams.length; j++)
            	{
            		Element storageParam = storageParams[j];
            		if(storageParam != null)
            		{	
            			String storageName = DOMUtils.getChildText(storageParam);
            			m_config.getPartitionConfig().put(storageName, collection);
            		}
            	}
            }
        }
    }
    
    /**
     * Errors and fatal errors are rethrown, which aborts the parse and reaches readConfig as a
     * SAXException. Warnings are only logged, together with the static config file name.
     */
    private static class FileConfigErrorHandler implements ErrorHandler
    {
        public void error(SAXParseException e) throws SAXException
        {
            throw e;
        }
        public void fatalError(SAXParseException e) throws SAXException
        {
            throw e;
        }
        public void warning(SAXParseException e) throws SAXException
        {
            DfLogger.warn(this,
                          "DM_INDEX_AGENT_BAD_CONFIG_SAX_EXCEPTION",
                          new String[] {m_configFileName, e.getMessage()},
                          null);
        }
    }
    
    protected void setConfigFile(File configFile)
    {
        m_configFile = configFile;
    }

    protected void setFilterConfigFile(File filterConfigFile)
    {
        m_filterConfigFile = filterConfigFile;
    }

    
    protected static void setConfigFileName(String configFileName)
    {
        FileConfigReader.m_configFileName = configFileName;
    }
    
    /**
     * Supplies the bundled schema to the validating parser.
     */
    private static class SchemaEntityResolver implements EntityResolver
    {
        /**
         * Opens and immediately closes the schema resource just to test whether it exists on the
         * class path.
         */
        public static boolean checkSchema()
        {
            ClassLoader loader = getClassLoader();
            InputStream in = loader.getResourceAsStream(XML_CONFIG_SCHEMA);
            boolean result;
            if(in == null) {
                result = false;
            }
            else {
                result = true;
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
            DfLogger.debug(SchemaEntityResolver.class,
                "isSchemaValidatable {0}", new String[] {Boolean.valueOf(result).toString()},null);
         
            return result;
        }
        
        /**
         * Ignores both identifiers and returns the bundled schema for every entity. A missing
         * schema raises IOException, which readConfig turns into BadConfigException.
         */
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, java.io.IOException
        {
            DfLogger.debug(this, "publicId {0} systemId {1}", new String[] {publicId, systemId}, null);
            ClassLoader loader = getClassLoader();
            InputStream in = loader.getResourceAsStream(XML_CONFIG_SCHEMA);
            if(in == null){
                DfLogger.error(this,"Unable to locate schema file "+ XML_CONFIG_SCHEMA + " in the" +
                        " classpath.",null,null);
                throw new java.io.IOException("Unable to find schema file at " + XML_CONFIG_SCHEMA);
            }
            DfLogger.debug(this, "found schema", null, null);
            return new InputSource(in);
        }        
    }
    
    // By default, if context class loader is null, get the class loader of classes of this package.
    private static ClassLoader getClassLoader() {
        // The context class loader is tried first, so resources can come from the calling thread's
        // class path rather than only from this class's own loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) 
        {
            loader = Config.class.getClassLoader();
        }
       return loader;
    }
}
