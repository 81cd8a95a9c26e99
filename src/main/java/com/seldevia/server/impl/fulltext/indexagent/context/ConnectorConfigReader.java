/*
 * Reads the connectors element of a parsed XML configuration into an array of ConnectorConfig, one
 * per connector child element. read first stores that element's wait_time in a static field, then
 * dispatches each child by tag name to a reader that copies the wait time into a fresh option map
 * and adds the options for its kind. The three known kinds get a fixed implementation class name;
 * any other tag is read as a generic parameter list. Because the wait time is static, calls to
 * read on different threads would share it. The file name goes into the error for a missing
 * connectors element and is passed on to the integer reads.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

import com.seldevia.server.impl.fulltext.indexagent.connector.DocbaseNormalModeConnector;
import com.seldevia.server.impl.fulltext.indexagent.connector.DocbaseReindexConnector;
import com.seldevia.server.impl.fulltext.indexagent.connector.FileConnector;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Connector config reader.
 */
public class ConnectorConfigReader
{
    /**
     * BadConfigException comes either from a null connRoot or from the integer reads; otherwise
     * the result holds one entry per child element fetched.
     */
    public static ConnectorConfig[] read(Element connRoot, String fileName) throws BadConfigException
    {
        // A missing connectors element is reported as invalid XML with the detail "connectors not
        // found" and no cause.
        if (connRoot == null)
            throw BadConfigException.makeInvalidXMLException(fileName, "connectors not found", null);
        
        // Must run before the per-connector readers, because each copies s_connWaitTime into its
        // options; it is overwritten on every call.
        s_connWaitTime = DOMUtils.readIntegerParam(WAIT_TIME, connRoot, fileName);
        // Child elements are fetched by the three connector tag names in
        // Descriptor.CONNECTOR_TYPES.
        Element[] connectors = DOMUtils.getChildren(connRoot, Descriptor.CONNECTOR_TYPES);
        Vector configs = new Vector();
        for (int i = 0; i < connectors.length; ++i)
        {
            Element conn = connectors[i];
            // Tag names are compared ignoring case, so a tag written in a different case still
            // selects the same reader here.
            if (conn.getTagName().equalsIgnoreCase(FileConnDescriptor.NAME)) {
                configs.add(readFileConnector(conn, fileName));
            } else if (conn.getTagName().equalsIgnoreCase(DocbaseConnDescriptor.NAME)) {
                configs.add(readDocbaseConnector(conn, fileName));
            } else if (conn.getTagName().equalsIgnoreCase(DocbaseReindexConnDescriptor.NAME)) {
                configs.add(readDocbaseReindexConnector(conn, fileName));
            } else {
                // Any tag that matches none of the three names falls through to the generic
                // reader.
                configs.add(readGenericConnector(conn));
            }
        }

        // Copies the Vector into a typed array, keeping the order in which connectors were read.
        ConnectorConfig[] connectorConfigs = new ConnectorConfig[configs.size()];

        for (int i = 0; i < configs.size(); i++)
            connectorConfigs[i] = (ConnectorConfig)configs.get(i);

        return connectorConfigs;
    }

    /**
     * Options are wait_time, the file_name string and the batch_size integer, each stored under a
     * key equal to its element name.
     */
    private static ConnectorConfig readFileConnector(Element fileConn, String fileName) throws BadConfigException
    {
        HashMap options = new HashMap();
        setWaitTime(options);
        readParamString(options, FileConnDescriptor.FILE_NAME, fileConn);
        readParamInteger(options, FileConnDescriptor.BATCH_SIZE, fileConn, fileName);
        return new ConnectorConfig(FileConnDescriptor.CLASSNAME, options);
    }

    /**
     * Options are wait_time, queue_user, batch_size and save_queue_items.
     */
    private static ConnectorConfig readDocbaseConnector(Element conn, String fileName) throws BadConfigException
    {
        HashMap options = new HashMap();
        setWaitTime(options);
        readParamString(options, DocbaseConnDescriptor.QUEUE_USER, conn);
        readParamInteger(options, DocbaseConnDescriptor.BATCH_SIZE, conn, fileName);
        readParamBoolean(options, DocbaseConnDescriptor.SAVE_QUEUE_ITEMS, conn);
        return new ConnectorConfig(DocbaseConnDescriptor.CLASSNAME, options);
    }

    /**
     * Options are wait_time, batch_size, item_limit and save_queue_items, with no queue user.
     */
    private static ConnectorConfig readDocbaseReindexConnector(Element conn, String fileName) throws BadConfigException
    {
        HashMap options = new HashMap();
        setWaitTime(options);
        readParamInteger(options, DocbaseReindexConnDescriptor.BATCH_SIZE, conn, fileName);
        readParamInteger(options, DocbaseReindexConnDescriptor.ITEM_LIMIT, conn, fileName);
        readParamBoolean(options, DocbaseReindexConnDescriptor.SAVE_QUEUE_ITEMS, conn);
        return new ConnectorConfig(DocbaseReindexConnDescriptor.CLASSNAME, options);
    }

    /**
     * Reads class_name into the options, then every name and value pair under
     * parameter_list/parameter; no fileName is taken because no integer is read.
     */
    private static ConnectorConfig readGenericConnector(Element conn)
    {
        HashMap options = new HashMap();
        setWaitTime(options);
        readParamString(options, ParamListDescriptor.CLASS_NAME, conn);
        Element optionalSection = DOMUtils.getChild(conn, ParamListDescriptor.PARAMETER_LIST);
        // A connector without parameter_list keeps only wait_time and class_name.
        if (optionalSection != null)
        {
            Element[] optionalParams = DOMUtils.getChildren(
                          optionalSection,
                          new String[]{ParamListDescriptor.PARAMETER});
            for (int i = 0; i < optionalParams.length; ++i)
            {
                Element param = optionalParams[i];
                if (param == null)
                    continue;
                // A repeated parameter_name replaces the earlier value, since HashMap.put keeps
                // the last one.
                options.put(DOMUtils.readStringParam(ParamListDescriptor.PARAMETER_NAME, param),
                        DOMUtils.readStringParam(ParamListDescriptor.PARAMETER_VALUE, param));
            }
        }
        return new ConnectorConfig(DocbaseReindexConnDescriptor.CLASSNAME, options);
    }

    /**
     * Stores the wait time from the latest call to read, or -1 if read has not set it yet.
     */
    private static void setWaitTime(HashMap options)
    {
        options.put(WAIT_TIME, new Integer(s_connWaitTime));
    }

    
    /**
     * Boxes the parsed int under the element name as key; a BadConfigException from the read
     * propagates to the caller.
     */
    private static void readParamInteger(HashMap params, String name, Element conn, String fileName)
        throws BadConfigException
    {
        params.put(name, new Integer(DOMUtils.readIntegerParam(name, conn, fileName)));
    }
    
    private static void readParamString(HashMap params, String name, Element conn)
    {
        params.put(name, DOMUtils.readStringParam(name, conn));
    }

    private static void readParamBoolean(HashMap params, String name, Element conn)
    {
        // Stores whatever DOMUtils.readBooleanParam returns under the element name.
        params.put(name, DOMUtils.readBooleanParam(name, conn));
    }    

    private static class Descriptor
    {

        public static final String CONNECTORS = "connectors";

        /**
         * The tag names that read sends to a dedicated reader.
         */
        public static final String[] CONNECTOR_TYPES =
                new String[] { FileConnDescriptor.NAME,
                               DocbaseConnDescriptor.NAME,
                               DocbaseReindexConnDescriptor.NAME };

    }

    private static class FileConnDescriptor
    {

        private static final String NAME        = "file_connector";
        private static final String FILE_NAME   = "file_name";
        private static final String BATCH_SIZE  = "batch_size";
        /**
         * Taken from the class literal, so it follows the connector class if that class is
         * renamed.
         */
        private static final String CLASSNAME   = FileConnector.class.getName();

    }

    private static class DocbaseConnDescriptor
    {

        private static final String NAME = "docbase_connector";
        private static final String QUEUE_USER = "queue_user";
        private static final String BATCH_SIZE = "batch_size";
        private static final String SAVE_QUEUE_ITEMS = "save_queue_items";
        private static final String CLASSNAME = DocbaseNormalModeConnector.class.getName();

    }

    private static class DocbaseReindexConnDescriptor
    {

        private static final String NAME = "docbase_reindex_connector";
        private static final String BATCH_SIZE = "batch_size";
        private static final String ITEM_LIMIT = "item_limit";
        private static final String SAVE_QUEUE_ITEMS = "save_queue_items";
        private static final String CLASSNAME = DocbaseReindexConnector.class.getName();

    }

    private static class ParamListDescriptor
    {
        private static final String CLASS_NAME = "class_name";
        private static final String PARAMETER_LIST = "parameter_list";
        private static final String PARAMETER = "parameter";
        private static final String PARAMETER_NAME = "parameter_name";
        private static final String PARAMETER_VALUE = "parameter_value";
    }

    /**
     * Used both as the parameter name read from the connectors element and as the options key in
     * each ConnectorConfig.
     */
    private static final String WAIT_TIME = "wait_time";
    // wait time read from the connectors element, shared by every connector built afterwards
    private static int s_connWaitTime = -1;
}
