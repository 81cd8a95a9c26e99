/*
 * Loads the index agent's XML configuration from the classpath into a DOM tree, offers typed
 * getters for values in its sections, and writes changes back to the same file. A lazily created
 * shared instance parses the file when it is built and again on refresh, keeping the root element
 * in m_root. Every getter starts from that root through readSection, which throws
 * BadConfigException when a section is missing. Setters and the file-store mapping logic change
 * the tree in memory and raise m_isNeedToSave; nothing reaches disk until save. Schema validation
 * is switched on only when the schema resource is on the classpath.
 */
package com.seldevia.server.impl.fulltext.indexagentadmin;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.internal.xml.XMLUtilsFactory;
import com.seldevia.server.impl.fulltext.indexagent.context.BadConfigException;
import com.seldevia.server.impl.fulltext.indexagent.context.Config;
import com.seldevia.server.impl.fulltext.indexagent.plugins.fast.FdsIndexer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ConfigXmlFileReader {

    /**
     * Lazily created shared instance; it stays null until a constructor call has parsed the file
     * without throwing.
     */
    private static ConfigXmlFileReader INSTANCE = null;

    private static final String FAST_INDEXER = "fast_indexer";

    private static final String GENERIC_INDEXER = "generic_indexer";

    private static final String CLASS_NAME = "class_name";

    /**
     * Parses the configuration at once, so a bad or missing file surfaces as BadConfigException
     * from getInstance.
     */
    private ConfigXmlFileReader() throws BadConfigException {
        init();
    }

    /**
     * If the constructor throws, INSTANCE keeps its null value, so the next call tries to locate
     * and parse the file again.
     */
    public static ConfigXmlFileReader getInstance() throws BadConfigException {

        if (INSTANCE == null) {

            INSTANCE = new ConfigXmlFileReader();
        }

        return INSTANCE;
    }

    /**
     * Parses the file again into a fresh DOM, throwing away any unsaved in-memory edits held by
     * the old m_root.
     */
    public void refresh() throws BadConfigException {
        init();
    }

    /***
     * Finds the config XML file XML_CONFIG_FILE in the classpath and parses
     * it. The file is validated against XML_CONFIG_SCHEMA when that schema
     * can be found in the classpath.
     * 
     * @throws BadConfigException
     */
    private void init() throws BadConfigException {

        URL url;
        boolean isSchemaValidatable = false;
        // The file is located only when m_configFile is still unset; later calls (refresh, or a
        // test instance given a file) parse the file that is already known.
        if (null == m_configFile) {
            url = locateXMLConfigFile();
            m_configFile = getFileFromUrl(url);
            setConfigFileName(m_configFile.getAbsolutePath());
            // The flag stays false unless the schema resource is found here, and it drives both
            // the validating parser and the entity resolver below.
            isSchemaValidatable = SchemaEntityResolver.checkSchema();

        }

        try {

            if (DfLogger.isDebugEnabled(this)) {
                DfLogger.debug(this, "isSchemaValidatable {0}", new String[] { String.valueOf(
                        isSchemaValidatable).toString()}, null);

            }

            // Requests a validating DOM parser only when the schema is available, so parsing
            // without a schema does not fail on the missing definition.
            DocumentBuilder docbuilder = new XMLUtilsFactory().getParserFactory().getDOMParser(isSchemaValidatable);
            // Routes parser errors through FileConfigErrorHandler, which turns errors into
            // exceptions and only logs warnings.
            docbuilder.setErrorHandler(new FileConfigErrorHandler());
            if (isSchemaValidatable) {

                // The resolver answers the parser's entity lookups with the classpath schema.
                docbuilder.setEntityResolver(new SchemaEntityResolver());

            }
            Document doc = docbuilder.parse(m_configFile);
            // All getters and setters work on this root element, so it must be set before any of
            // them is called.
            m_root = doc.getDocumentElement();

        } catch (final SAXException e) {

            // Validation and parse errors, including those rethrown by FileConfigErrorHandler and
            // the resolver's SAX failures, become BadConfigException tagged with the file name.
            throw BadConfigException.makeSAXException(m_configFileName, e.getMessage(), e);
        } catch (final FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own exception type.
            throw BadConfigException.makeFileNotFoundException(m_configFileName, e);
        } catch (final IOException e) {
            // Other I/O failures land here, including the IOException that SchemaEntityResolver
            // throws when the schema cannot be opened.
            throw BadConfigException.makeIOException(m_configFileName, e.getMessage(), e);
        }
    }

    /**
     * Reads docbase_name from the instance section; throws when the section is missing.
     */
    public String getRepositoryName() throws BadConfigException {
        return DOMUtils.readStringParam("docbase_name", readSection(
                Descriptor.INSTANCE, m_root));
    }

    // only for testing purpose
    ConfigXmlFileReader(String testFile) {

        setConfigFile(new File(testFile));
        setConfigFileName(m_configFile.getAbsolutePath());
    }

    /**
     * Uses the context class loader or its fallback; a missing resource is reported as a
     * file-not-found BadConfigException naming the resource.
     */
    private URL locateXMLConfigFile() throws BadConfigException {

        final ClassLoader loader = getClassLoader();

        URL url = loader.getResource(XML_CONFIG_FILE);

        if (url != null) {
            return url;
        }

        throw BadConfigException.makeFileNotFoundException(XML_CONFIG_FILE, null);
    }

    private File getFileFromUrl(URL url) {
        // URLDecoder turns '+' into a space, so literal plus signs are first escaped as %2B; a
        // path such as /opt/a+b/indexagent.xml keeps its '+', while %20 still decodes to a space.
        final String filePath = URLDecoder.decode(url.getPath().replace("+", "%2B"));

        String normalizedPath;
        // A jar URL's path still carries the inner file: scheme, which is stripped here.
        if (filePath.startsWith("file:")) {

            normalizedPath = filePath.substring(5);
        } else {
            normalizedPath = filePath;
        }

        // For a resource inside an archive the path looks like /x/app.jar!/indexagent.xml; cutting
        // at '!' keeps /x/app.jar, so the File points at the archive rather than the entry.
        final int ind = normalizedPath.indexOf('!');
        if (ind == -1) {
            return new File(normalizedPath);
        }
        return new File(normalizedPath.substring(0, ind));
    }

    /**
     * Looks up the named child of the given element through DOMUtils.getChild and turns a missing
     * child into an invalid-XML BadConfigException with the message "<section> not found".
     */
    private Element readSection(String section, Element root) throws BadConfigException {
        final Element instance = DOMUtils.getChild(root, section);
        if (instance == null) {
            throw BadConfigException.makeInvalidXMLException(
                    m_configFile.getName(), section + " not found", null);
        }

        return instance;
    }

    /**
     * Builds a name-to-value map from the parameter entries under the element's parameter_list. It
     * returns an empty map, never null, when the list is absent, and a later entry with a
     * duplicate name replaces the earlier one.
     */
    private Map readOptionalParams(Element elem) {
        final Map params = new HashMap();
        final Element optionalSection = DOMUtils.getChild(elem, ParamListDescriptor.PARAMETER_LIST);
        if (optionalSection != null) {
            final Element[] optionalParams = DOMUtils.getChildren(optionalSection, new String[] { ParamListDescriptor.PARAMETER });
            for (int i = 0; i < optionalParams.length; i++) {
                final Element param = optionalParams[i];
                // Null array slots are skipped, so only real parameter elements are read.
                if (param != null) {
                    params.put(DOMUtils.readStringParam(ParamListDescriptor.PARAMETER_NAME, param),
                            DOMUtils.readStringParam(ParamListDescriptor.PARAMETER_VALUE, param));
                }
            }
        }
        return params;
    }

    public String getAgentInstanceName() throws BadConfigException {
        return DOMUtils.readStringParam(InstanceDescriptor.AGENT_INSTANCE_NAME, readSection(
                Descriptor.INSTANCE, m_root));
    }

    public int getAgentInstancePort() throws BadConfigException {
        // The integer readers also take the file name, which they use for error reporting.
        return DOMUtils.readIntegerParam(InstanceDescriptor.AGENT_INSTANCE_PORT, readSection(
                Descriptor.INSTANCE, m_root), m_configFileName);

    }

    public String getAgentInstanceMBeanType() throws BadConfigException {
        return DOMUtils.readStringParam(InstanceDescriptor.AGENT_INSTANCE_MBEANTYPE, readSection(
                Descriptor.INSTANCE, m_root));
    }

    public String getAgentInstanceHost() throws BadConfigException {
        return DOMUtils.readStringParam(InstanceDescriptor.AGENT_INSTANCE_HOST, readSection(
                Descriptor.INSTANCE, m_root));
    }

    public int getAgentInstanceJMXPort() throws BadConfigException {
        return DOMUtils.readIntegerParam(InstanceDescriptor.AGENT_INSTANCE_JMX_PORT, readSection(
                Descriptor.INSTANCE, m_root), m_configFileName);
    }

    /**
     * The FAST host, port and collection values live two levels down, under the plugin section's
     * fast_indexer child; either missing section throws.
     */
    public String getIndexServerHostName() throws BadConfigException {
        return DOMUtils.readStringParam("fds_config_host", readSection(
                FAST_INDEXER, readSection(Descriptor.PLUGIN, m_root)));
    }

    public int getIndexServerBasePort() throws BadConfigException {

        final int configPort = DOMUtils.readIntegerParam("fds_config_port", readSection(
                FAST_INDEXER, readSection(Descriptor.PLUGIN, m_root)), m_configFileName);

        // The base port is derived, not stored: the configured fds_config_port minus
        // FullTextObjects.CONFIG_PORT_OFFSET.
        return (configPort - FullTextObjects.CONFIG_PORT_OFFSET);
    }

    public String getCollectionName() throws BadConfigException {
        return DOMUtils.readStringParam("fds_collection", readSection(
                FAST_INDEXER, readSection(Descriptor.PLUGIN, m_root)));
    }

    /**
     * Changes the name in instance section of configuration.
     * 
     */

    public void setIndexAgentName(String name) throws BadConfigException {

        // Throws if the instance section is missing. The name element is updated in memory only,
        // and the dirty flag makes the next save write it out.
        final Element indexAgent = readSection(Descriptor.INSTANCE, m_root);

        DOMUtils.setChildText(DOMUtils.getChild(indexAgent, InstanceDescriptor.AGENT_INSTANCE_NAME), name);

        m_isNeedToSave = true;

    }

    /**
     * Save the configuration to disk, first processing storage mappings, if
     * needed,
     * 
     * @throws Exception
     */

    public void save() throws Exception {

        // Storage maps are folded into the tree first because updateFileStoreMapping can itself
        // set m_isNeedToSave; checking the flag before this step would miss those changes.
        processStoreMaps();

        // do save

        if (m_isNeedToSave) {
            // The existing file is backed up before it is overwritten with the whole owning
            // document of m_root.
            Utils.backupFile(m_configFile);
            DOMUtils.writeXmlToFile(m_configFile.getAbsolutePath(), m_root.getOwnerDocument());
        }
    }

    /**
     * Update specific filestore mapping in config file
     * 
     * @param fileStoreName
     * @param fileStoreMappingLevel
     * @param localMountPath
     * @throws BadConfigException
     */

    private void updateFileStoreMapping(String fileStoreName, int fileStoreMappingLevel,
            String localMountPath) throws BadConfigException {

        final Element exporterElement = readSection(Descriptor.EXPORTER, m_root);

        Element fileStoreMap = DOMUtils.getChild(exporterElement,
                ExporterDescriptor.LOCAL_FILESTORE_MAP);

        if ((fileStoreMappingLevel == StorageMap.MAPPED)) {

            // With no map element yet, a new local_filestore_map holding a single store entry is
            // created and appended to the exporter section.
            if (fileStoreMap == null) {

                fileStoreMap = createLocalFileStoreMapELement(fileStoreName, localMountPath);
                exporterElement.appendChild(fileStoreMap);

            } else {

                Element[] fileStore = DOMUtils.getChildren(fileStoreMap,
                        ExporterDescriptor.FileStoreDescriptor.LOCAL_FILESTORE);

                if ((fileStore == null) || (fileStore.length == 0)) {

                    // A map that exists but has no local_filestore children gets one new entry.
                    fileStore = new Element[1];
                    fileStore[0] = createStoreElement(fileStoreName, localMountPath);
                    fileStoreMap.appendChild(fileStore[0]);

                } else {

                    boolean notFound = true;

                    for (int i = 0; i < fileStore.length; i++) {

                        final Element storeName = DOMUtils.getChild(fileStore[i],
                                ExporterDescriptor.FileStoreDescriptor.STORE_NAME);
                        final Element localMountNode = DOMUtils.getChild(fileStore[i],
                                ExporterDescriptor.FileStoreDescriptor.LOCAL_MOUNT);

                        // On a case-insensitive match, the old entry is detached and a new one
                        // with the requested mount is appended at the end of the map, so the order
                        // of entries can change.
                        if ((storeName != null)
                                && fileStoreName.equalsIgnoreCase(DOMUtils.getChildText(storeName))) {

                            fileStore[i].removeChild(storeName);
                            if (localMountNode != null) {
                                fileStore[i].removeChild(localMountNode);
                            }
                            fileStoreMap.removeChild(fileStore[i]);

                            final Element store = createStoreElement(fileStoreName, localMountPath);
                            fileStoreMap.appendChild(store);

                            notFound = false;

                            // Only the first matching entry is replaced in the MAPPED case.
                            break;
                        }
                    }

                    // No entry had this store name, so a new one is added. Every MAPPED path goes
                    // through createStoreElement and so marks the document dirty, even when the
                    // mount is unchanged.
                    if (notFound) {

                        final Element store = createStoreElement(fileStoreName, localMountPath);
                        fileStoreMap.appendChild(store);
                    }
                }
            }
        }

        // Removal runs only when a map element exists; without one there is nothing to unmap and
        // the flag is left alone.
        if ((fileStoreMappingLevel == StorageMap.NOT_MAPPED) && (fileStoreMap != null)) {

            final Element[] fileStore = DOMUtils.getChildren(fileStoreMap,
                    ExporterDescriptor.FileStoreDescriptor.LOCAL_FILESTORE);

            if ((fileStore == null) || (fileStore.length == 0)) {
            // do nothing

            } else {

                boolean notFound = true;

                // There is no break here, so all entries whose store_name matches, ignoring case,
                // are removed. The loop walks a fixed array, so detaching nodes does not skip any.
                for (int i = 0; i < fileStore.length; i++) {

                    final Element storeName = DOMUtils.getChild(fileStore[i],
                            ExporterDescriptor.FileStoreDescriptor.STORE_NAME);
                    if ((storeName != null)
                            && fileStoreName.equalsIgnoreCase(DOMUtils.getChildText(storeName))) {

                        fileStore[i].removeChild(storeName);
                        fileStoreMap.removeChild(fileStore[i]);
                        m_isNeedToSave = true;

                    }
                }
            }
        }

    }

    /**
     * Helper method for mapping filestore
     * 
     * @param fileStoreName
     * @param localMount
     */
    private Element createStoreElement(String fileStoreName, String localMount) {

        if (localMount == null) {
            localMount = "";
        }

        final Element localFileStore = m_root.getOwnerDocument().createElement(
                ExporterDescriptor.FileStoreDescriptor.LOCAL_FILESTORE);
        final Element store = m_root.getOwnerDocument().createElement(
                ExporterDescriptor.FileStoreDescriptor.STORE_NAME);
        final Element mount = m_root.getOwnerDocument().createElement(
                ExporterDescriptor.FileStoreDescriptor.LOCAL_MOUNT);

        store.appendChild(m_root.getOwnerDocument().createTextNode(fileStoreName));

        mount.appendChild(m_root.getOwnerDocument().createTextNode(localMount));
        localFileStore.appendChild(store);
        localFileStore.appendChild(mount);

        // Creating an element always marks the configuration dirty, whether or not the caller ends
        // up attaching it.
        m_isNeedToSave = true;

        return localFileStore;
    }

    /**
     * Helper method for mapping filestore
     * 
     * @param fileStoreName
     * @param localMount
     */
    private Element createLocalFileStoreMapELement(String fileStoreName, String localMount) {

        final Element localFileStoreMap = m_root.getOwnerDocument().createElement(
                ExporterDescriptor.LOCAL_FILESTORE_MAP);
        localFileStoreMap.appendChild(createStoreElement(fileStoreName, localMount));

        return localFileStoreMap;
    }

    /**
     * Processes metadata about changes in filestore storage to save in xml
     * 
     * @throws BadConfigException
     */

    private void processStoreMaps() throws BadConfigException {

        // Reads the storage maps held by the admin agent's config. getFtIndexAgentConfig(null) is
        // cast to FtIndexAgentConfig, so any other returned type fails with ClassCastException.
        final FtIndexAgentConfig agentConfig = (FtIndexAgentConfig) AdminAgent.getInstance()
                .getFtIndexAgentConfig(null);

        // A null maps object means no storage changes, and the XML is left as it is.
        final StorageMaps storageMapsObject = agentConfig.getStorageMapsObject();

        if (storageMapsObject != null) {

            final Enumeration maps = storageMapsObject.getStorageMaps();

            while (maps.hasMoreElements()) {

                final StorageMap map = (StorageMap) maps.nextElement();

                // Each map is applied in enumeration order. For the same store name, a later map
                // overrides the effect of an earlier one.
                updateFileStoreMapping(map.getFileStoreName(), map.getFileStoreMappingLevel(),
                        map.getLocalMount());
            }
        }

    }

    public int getExportThreadCount() throws BadConfigException {

        final Element exporterElement = readSection(Descriptor.EXPORTER, m_root);

        return (DOMUtils.readIntegerParam(ExporterDescriptor.THREAD_COUNT, exporterElement,
                m_configFileName));

    }

    public void setExportThreadCount(int count) throws BadConfigException {

        final Element exporterElement = readSection(Descriptor.EXPORTER, m_root);

        // Writing and dirtying happen only when the value differs, so setting the current value
        // leaves save with nothing to write. The comparison re-reads the value from the tree, so a
        // missing or unparsable thread_count throws here.
        if (getExportThreadCount() != count) {

            DOMUtils.setChildText(DOMUtils.getChild(exporterElement,
                    ExporterDescriptor.THREAD_COUNT), Integer.toString(count));

            m_isNeedToSave = true;

        }

    }

    public int getCheckpointInterval() throws BadConfigException {

        final Element statusElement = readSection(Descriptor.STATUS, m_root);

        return (DOMUtils.readIntegerParam(StatusDescriptor.DOCBASE_INTERVAL, statusElement,
                m_configFileName));

    }

    public void setCheckpointInterval(int frequency) throws BadConfigException {

        final Element statusElement = readSection(Descriptor.STATUS, m_root);

        // The same compare-before-write rule as the thread count: an unchanged interval does not
        // mark the file for saving.
        if (getCheckpointInterval() != frequency) {

            DOMUtils.setChildText(DOMUtils.getChild(statusElement,
                    StatusDescriptor.DOCBASE_INTERVAL), Integer.toString(frequency));

            m_isNeedToSave = true;

        }

    }

    /**
     * Reads wait_time from the connectors section.
     */
    public int getConnectorsWaitTime() throws BadConfigException {

        final Element statusElement = readSection(Descriptor.CONNECTORS, m_root);

        return (DOMUtils.readIntegerParam(ConnectorsDescriptor.WAIT_TIME, statusElement,
                m_configFileName));

    }

    public void setConnectorsWaitTime(int time) throws BadConfigException {

        final Element connectorsElement = readSection(Descriptor.CONNECTORS, m_root);

        // The time is written and the file marked dirty only when it differs from the current
        // value.
        if (getConnectorsWaitTime() != time) {

            DOMUtils.setChildText(DOMUtils.getChild(connectorsElement,
                    ConnectorsDescriptor.WAIT_TIME), Integer.toString(time));

            m_isNeedToSave = true;

        }

    }

    /**
     * Reads the save_queue_items switch from connectors/docbase_reindex_connector.
     */
    public boolean getSaveQueueItem() {

        // optional switch: true to save queue items,
        // false when the section is missing

        try {

            final Element statusElement = readSection(Descriptor.CONNECTORS, m_root);

            final Element docbaseReindexConnector = readSection("docbase_reindex_connector",
                    statusElement);

            return (DOMUtils.readBooleanParam("save_queue_items", docbaseReindexConnector));

        } catch (BadConfigException e) {

            // Only BadConfigException is caught here, which readSection throws for a missing
            // connectors or docbase_reindex_connector section.
            return (false);
        }

    }

    public int getConnecterBatchSize() throws BadConfigException {

        final Element statusElement = readSection(Descriptor.CONNECTORS, m_root);

        final Element docbaseReindexConnector = readSection("docbase_reindex_connector",
                statusElement);

        // Unlike getSaveQueueItem, a missing section here propagates as BadConfigException.
        return (DOMUtils.readIntegerParam("batch_size", docbaseReindexConnector, m_configFileName));

    }

    public int getRunawayTimeout() throws BadConfigException {
        return DOMUtils.readIntegerParam(
                InstanceDescriptor.RUNAWAY_ITEM_TIMEOUT, readSection(
                        Descriptor.INSTANCE, m_root), m_configFileName);
    }

    public int getUpdateWMInterval() throws BadConfigException {
        return DOMUtils.readIntegerParam(
                InstanceDescriptor.UPDATE_WATERMARK_INTERVAL, readSection(
                        Descriptor.INSTANCE, m_root), m_configFileName);
    }

    /**
     * Returns null when the instance section has no parameter_list or no type_based_migration
     * parameter. A missing instance section throws instead.
     */
    public String getTypeBasedMigrationTypeName() throws BadConfigException {
        String typeName = null;
        final Element instanceElem = readSection(Descriptor.INSTANCE, m_root);
        Map optionalParameter = readOptionalParams(instanceElem);
        // readOptionalParams never returns null, so the size check alone tells an empty list
        // apart.
        if (optionalParameter != null && optionalParameter.size() > 0) {
            typeName = (String) optionalParameter.get(InstanceDescriptor.TYPE_BASED_MIGRATION);
        }
        return typeName;
    }

    /**
     * Looks up fulltext_index_user among the optional parameters; null when it is absent.
     */
    public String getFulltextUser() throws BadConfigException {
        String ftUser = null;
        final Element instanceElem = readSection(Descriptor.INSTANCE, m_root);
        Map optionalParameter = readOptionalParams(instanceElem);
        if (optionalParameter != null && optionalParameter.size() > 0) {
            ftUser = (String) optionalParameter.get(InstanceDescriptor.FULLTEXT_INDEX_USER);
        }
        return ftUser;
    }

    ///
    // 0 = FilestoreUnmapped,
    // 1 = FilestoreMapped
    //
    public int getStorageMappingLevel(String fileStoreName) {
        int returnValue = StorageMap.NOT_MAPPED;

        Element exporterElement = null;
        try {
            // A missing exporter section is treated as NOT_MAPPED rather than passed to the
            // caller.
            exporterElement = readSection(Descriptor.EXPORTER, m_root);
            Element fileStoreMap = DOMUtils.getChild(exporterElement,
                    ExporterDescriptor.LOCAL_FILESTORE_MAP);

            if (fileStoreMap != null) {

                Element[] fileStore = DOMUtils.getChildren(fileStoreMap,
                        ExporterDescriptor.FileStoreDescriptor.LOCAL_FILESTORE);
                if ((fileStore != null) && (fileStore.length != 0)) {
                    boolean found = false;
                    for (int i = 0; i < fileStore.length; i++) {
                        // a store map is here
                        Element storeName = DOMUtils.getChild(fileStore[i],
                                ExporterDescriptor.FileStoreDescriptor.STORE_NAME);
                        // Any local_filestore whose store_name matches, ignoring case, makes the
                        // store MAPPED; whether it has a local_mount is not checked.
                        if ((storeName != null)
                                && fileStoreName.equalsIgnoreCase(DOMUtils.getChildText(storeName))) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        returnValue = StorageMap.MAPPED;
                    }

                }
            }

        } catch (BadConfigException e) {
            returnValue = StorageMap.NOT_MAPPED;
        }
        return returnValue;

    }

    /**
     * Returns the local_mount text of the first matching store entry, or an empty string when
     * nothing matches or the exporter section is missing.
     */
    public String getStorageLocalMount(String fileStoreName) {

        String returnValue = "";

        Element exporterElement = null;
        try {
            exporterElement = readSection(Descriptor.EXPORTER, m_root);
            Element fileStoreMap = DOMUtils.getChild(exporterElement,
                    ExporterDescriptor.LOCAL_FILESTORE_MAP);

            if (fileStoreMap != null) {

                Element[] fileStore = DOMUtils.getChildren(fileStoreMap,
                        ExporterDescriptor.FileStoreDescriptor.LOCAL_FILESTORE);
                if ((fileStore != null) && (fileStore.length != 0)) {
                    boolean found = false;
                    for (int i = 0; i < fileStore.length; i++) {
                        // a store map is here
                        Element local_mount = DOMUtils.getChild(fileStore[i],
                                ExporterDescriptor.FileStoreDescriptor.LOCAL_MOUNT);
                        Element storeName = DOMUtils.getChild(fileStore[i],
                                ExporterDescriptor.FileStoreDescriptor.STORE_NAME);

                        // Only entries that have a local_mount element can match. The first one
                        // found returns at once, so later duplicates are ignored.
                        if ((local_mount != null)
                                && fileStoreName.equalsIgnoreCase(DOMUtils.getChildText(storeName))) {
                            returnValue = DOMUtils.getChildText(local_mount);
                            return returnValue;
                        }
                    }

                }
            }

        } catch (BadConfigException e) {
            returnValue = "";
        }
        return returnValue;
    }

    /**
     * Returns the directory part of the absolute config file name, for example /opt/agent for
     * /opt/agent/indexagent.xml. A name without a separator would make lastIndexOf return -1 and
     * substring throw StringIndexOutOfBoundsException.
     */
    public String getConfigFilePath() {
        return m_configFileName.substring(0, m_configFileName.lastIndexOf(File.separator));
    }

    /**
     * Element names of the sections directly under the root element, as looked up by readSection.
     */
    private static class Descriptor {

        public static final String INSTANCE = "indexagent_instance";

        private static final String STATUS = "status";

        public static final String CONNECTORS = "connectors";

        public static final String EXPORTER = "exporter";

        public static final String INDEXER = "indexer";

        public static final String PLUGIN = "indexer_plugin_config";

    }

    private static class ConnectorsDescriptor {

        private static final String WAIT_TIME = "wait_time";

    }

    /**
     * Element names used inside the indexagent_instance section, including keys read from its
     * optional parameter list.
     */
    private static class InstanceDescriptor {

        private static final String AGENT_INSTANCE_NAME = "indexagent_instance_name";

        private static final String AGENT_INSTANCE_PORT = "indexagent_instance_port";

        private static final String AGENT_INSTANCE_MBEANTYPE = "indexagent_instance_mbeantype";

        private static final String AGENT_INSTANCE_HOST = "indexagent_instance_host";

        private static final String AGENT_INSTANCE_JMX_PORT = "indexagent_instance_jmx_port";

        private static final String DOCBASE_NAME = "docbase_name";

        private static final String DOCBASE_USER = "docbase_user";

        private static final String DOCBASE_PASSWORD = "docbase_password";

        private static final String DOCBASE_DOMAIN = "docbase_domain";

        private static final String RUNAWAY_THREAD_TIMEOUT = "runaway_thread_timeout";

        private static final String RUNAWAY_ITEM_TIMEOUT = "runaway_item_timeout";

        private static final String UPDATE_WATERMARK_INTERVAL = "update_watermark_interval";

        private static final String TYPE_BASED_MIGRATION = "type_based_migration";

        private static final String FULLTEXT_INDEX_USER = "fulltext_index_user";

        public static final String AGENT_INSTANCE_MODE = "mode";

    }

    /**
     * Element names for the status section; docbase_interval backs the checkpoint interval.
     */
    private static class StatusDescriptor {

        private static final String FREQUENCY = "frequency";

        private static final String HISTORY_SIZE = "history_size";

        private static final String DOCBASE_OBJECT = "docbase_object";

        public static final String DOCBASE_INTERVAL = "docbase_interval";

    }

    /**
     * Element names for the exporter section, which also holds the local file-store mapping.
     */
    private static class ExporterDescriptor {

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

        /**
         * Nesting of the mapping: local_filestore_map contains local_filestore entries, each with
         * a store_name and a local_mount child.
         */
        private static class FileStoreDescriptor {

            private static final String LOCAL_FILESTORE = "local_filestore";

            private static final String STORE_NAME = "store_name";

            private static final String LOCAL_MOUNT = "local_mount";

        }

    }

    private static class IndexerDescriptor {

        private static final String QUEUE_SIZE = "queue_size";

        private static final String QUEUE_LOW_PERCENT = "queue_low_percent";

        private static final String WAIT_TIME = "wait_time";

        private static final String THREAD_COUNT = "thread_count";

        private static final String SHUTDOWN_TIMEOUT = "shutdown_timeout";

        private static final String RUNAWAY_TIMEOUT = "runaway_timeout";

    }

    /**
     * Element names for the generic name/value list that readOptionalParams reads.
     */
    private static class ParamListDescriptor {

        private static final String PARAMETER_LIST = "parameter_list";

        private static final String PARAMETER = "parameter";

        private static final String PARAMETER_NAME = "parameter_name";

        private static final String PARAMETER_VALUE = "parameter_value";

    }

    private static String[] KNOWN_FAST_PARAMS = {"fds_config_host",
            "fds_config_port", "fds_config_name_server_port", "fds_collection",
            "fds_batch_size", "fds_callback_wait_time", "fds_q_wait_time",
            "fds_resource_wait_time", "fds_max_callback_queue_size",
            "fds_number_of_retries", "fds_flush_test_wait", "fds_max_flush_time",
            "fds_poll_batch_time", "fds_dup_key_queue_size"};

    /**
     * Root of the parsed document. Setters and mapping updates change it in place, and save writes
     * its owning document.
     */
    private Element m_root;

    private File m_configFile;

    /**
     * Dirty flag raised by setters and by createStoreElement; save writes the file only when it is
     * true.
     */
    private boolean m_isNeedToSave = false;

    /**
     * Static because the static nested error handler reads it for its warning messages; every
     * instance shares it.
     */
    private static String m_configFileName;

    /**
     * error and fatalError rethrow, which aborts the parse and reaches init as SAXException;
     * warning only logs, and parsing goes on.
     */
    private static class FileConfigErrorHandler implements ErrorHandler {

        public void error(SAXParseException exception) throws SAXException {
            throw exception;
        }

        public void fatalError(SAXParseException exception) throws SAXException {
            throw exception;
        }

        public void warning(SAXParseException exception) throws SAXException {

            DfLogger.warn(this, "DM_INDEX_AGENT_BAD_CONFIG_SAX_EXCEPTION",
                    new String[] { m_configFileName, exception.getMessage()}, null);
        }
    }

    protected void setConfigFile(File configFile) {
        m_configFile = configFile;
    }

    protected static void setConfigFileName(String configFileName) {
        m_configFileName = configFileName;
    }

    private static class SchemaEntityResolver implements EntityResolver {

        /**
         * Opens the schema resource only to test that it exists, closing it at once; the result
         * decides whether init validates.
         */
        public static boolean checkSchema() {
            final ClassLoader loader = getClassLoader();
            final InputStream in = loader.getResourceAsStream(XML_CONFIG_SCHEMA);

            boolean result;
            if (in == null) {

                result = false;

            } else {

                result = true;
                try {
                    in.close();
                } catch (IOException e) {
                    // the stream was opened only to see that the schema exists
                }

            }

            DfLogger.debug(SchemaEntityResolver.class, "isSchemaValidatable {0}", new String[] { String.valueOf(
                    result).toString()}, null);

            return result;
        }

        /**
         * Returns the classpath schema for every entity request, whatever the publicId and
         * systemId are. A missing schema throws IOException, which init turns into
         * BadConfigException.
         */
        public InputSource resolveEntity(String publicId, String systemId)
                throws SAXException, IOException {
            DfLogger.debug(this, "publicId {0} systemId {1}", new String[] { publicId, systemId},
                    null);

            final ClassLoader loader = getClassLoader();
            final InputStream in = loader.getResourceAsStream(XML_CONFIG_SCHEMA);

            if (in == null) {
                DfLogger.error(this, "Unable to locate schema file " + XML_CONFIG_SCHEMA
                        + " in the classpath.", null, null);
                throw new IOException("Unable to find schema file at " + XML_CONFIG_SCHEMA);
            } else {
                DfLogger.debug(this, "found schema", null, null);
                return new InputSource(in);
            }
        }
    }

    /**
     * Prefers the thread's context class loader and falls back to the loader of Config when none
     * is set. Both the config file and the schema are looked up through it.
     */
    private static ClassLoader getClassLoader() {

        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        if (loader == null) {
            loader = Config.class.getClassLoader();
        }

        return loader;
    }

    private static final String FAST_CLASSNAME = FdsIndexer.class.getName();

    /**
     * Classpath resource names looked up through getClassLoader for the configuration file and its
     * schema.
     */
    private static final String XML_CONFIG_FILE = "indexagent.xml";

    private static final String XML_CONFIG_SCHEMA = "indexagent.xsd";
}
