/*
 * Turns XML descriptions of objects into Lucene documents, keeping one IndexWriter open from init
 * to deinit. init reads the configuration map and opens the writer; add and update both run index,
 * which walks the top-level elements of the XML, fills a Lucene document and replaces any stored
 * document with the same id; delete runs remove. Content files go to an ExtensionFileHandler,
 * which may add a language field that index then uses to choose an analyzer. Each call reports its
 * status, errors and warnings through the IFTIndexResultRecorder it receives, and init must run
 * first because the writer is null until then.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.lucene;

import com.seldevia.server.impl.fulltext.indexagent.queue.CallbackQueue;
import com.seldevia.server.impl.fulltext.indexagent.spi.FTIndexerException;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexResultRecorder;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexer;
import com.seldevia.server.impl.fulltext.indexagentui.LuceneAnalyzerHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ListIterator;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LIndexer implements IFTIndexer {
    /**
     * One file handler serves every document; the writer and filter path are set only by init.
     */
    public LIndexer() {
        m_writer = null;
        m_fileHandler = new ExtensionFileHandler();
        m_filterAppPath = null;
    }

    /**
     * A null map, or a missing collectionPath or filterAppPath, logs a fatal message and throws
     * FTIndexerException before any writer is opened. Numeric settings go through
     * Integer.parseInt, so non-numeric text throws NumberFormatException out of init.
     */
    public void init(String collectionName, Map configParams, IFTIndexLogger logger, CallbackQueue queue)
            throws FTIndexerException {
        m_logger = logger;
        // Reset on every init so the flag reflects only the maxBufferedDocs value of this
        // configuration.
        m_flushAlways = false;
        if (configParams == null) {
            m_logger.fatal(this, "No configuration parameters provided", null);
            throw new FTIndexerException("ERROR: No configuration parameters provided");
        }
        if (!configParams.containsKey("collectionPath")) {
            m_logger.fatal(this, "No collection path parameter provided", null);
            throw new FTIndexerException("ERROR: No collection path parameter provided");
        }
        String collectionPath = configParams.get("collectionPath").toString();
        m_logger.info(this, "Lucene index directory: " + collectionPath);
        if (!configParams.containsKey("filterAppPath")) {
            m_logger.fatal(this, "No filter application path parameter provided", null);
            throw new FTIndexerException("ERROR: No filter application path parameter provided");
        }
        m_filterAppPath = configParams.get("filterAppPath").toString();
        m_logger.info(this, "filter application path: " + m_filterAppPath);
        int maxFieldLength;
        if (configParams.containsKey("maxFieldLength")) {
            maxFieldLength = Integer.parseInt(configParams.get("maxFieldLength").toString());
            // Zero or negative means no limit: a configured 0 becomes Integer.MAX_VALUE, so every
            // term of a field is indexed.
            if (maxFieldLength <= 0)
                maxFieldLength = Integer.MAX_VALUE;
            m_logger.info(this, "max number of terms indexed per field: " + maxFieldLength);
        } else {
            m_logger.warn(this, "No max field length parameter provided - using default value of 10000");
            maxFieldLength = 10000;
        }
        int maxBufferedDocs;
        int mergeFactor;
        if (configParams.containsKey("mergeFactor")) {
            mergeFactor = Integer.parseInt(configParams.get("mergeFactor").toString());
            // A configured 1 or less is logged as illegal and replaced by 10.
            if (mergeFactor < 2) {
                m_logger.warn(this, "illegal merge factor value smaller than 2 - using default value of 10");
                mergeFactor = 10;
            }
            m_logger.info(this, "merge factor: " + mergeFactor);
        } else {
            m_logger.warn(this, "No merge factor parameter provided - using default value of 10");
            mergeFactor = 10;
        }
        if (configParams.containsKey("maxBufferedDocs")) {
            maxBufferedDocs = Integer.parseInt(configParams.get("maxBufferedDocs").toString());
            if (maxBufferedDocs == 1) {
                // a value of 1 means flush after every document; the writer itself gets 2
                m_flushAlways = true;
                m_logger.info(this, "flush documents immediately: " + m_flushAlways);
                maxBufferedDocs = 2;
            } else if (maxBufferedDocs < 1) {
                m_logger.warn(this, "illegal max buffered docs value smaller than 1 - using default value of -1");
                maxBufferedDocs = -1;
            }
            m_logger.info(this, "max buffered documents kept in memory: " + maxBufferedDocs);
        } else {
            m_logger.warn(this, "No max buffered docs parameter provided - using default value of -1");
            maxBufferedDocs = -1;
        }
        int maxBufferedDeleteTerms;
        if (configParams.containsKey("maxBufferedDeleteTerms")) {
            maxBufferedDeleteTerms = Integer.parseInt(configParams.get("maxBufferedDeleteTerms").toString());
            // Zero or a negative value becomes -1, matching the value used when the key is absent.
            if (maxBufferedDeleteTerms < 1) {
                m_logger.warn(this, "illegal max buffered delete terms value smaller than 1 - using default value of -1");
                maxBufferedDeleteTerms = -1;
            }
            m_logger.info(this, "max buffered delete terms kept in memory: " + maxBufferedDeleteTerms);
        } else {
            m_logger.warn(this, "No max buffered delete terms parameter provided - using default value of -1");
            maxBufferedDeleteTerms = -1;
        }
        boolean compoundFile;
        if (configParams.containsKey("compoundFile")) {
            // Only the exact string "true" enables this; "TRUE" or "yes" give false, while an
            // absent key gives true.
            compoundFile = configParams.get("compoundFile").toString().equals("true");
            m_logger.info(this, "compound file: " + compoundFile);
        } else {
            m_logger.warn(this, "No compound file parameter provided - using default value of true");
            compoundFile = true;
        }
        boolean forceUnlock;
        if (configParams.containsKey("forceUnlock")) {
            forceUnlock = configParams.get("forceUnlock").toString().equals("true");
            m_logger.info(this, "force unlock: " + forceUnlock);
        } else {
            m_logger.warn(this, "No force unlock parameter provided - using default value of true");
            forceUnlock = true;
        }
        LuceneAnalyzerHashMap luceneAnalyzerMap = LuceneAnalyzerHashMap.getInstance();
        try {
            // The "EN" analyzer becomes the writer's default, used for any document whose language
            // has no analyzer of its own.
            m_writer = new IndexWriter(collectionPath, luceneAnalyzerMap.getAnalyzer("EN"));
            m_logger.info(this, "Lucene index opened successfully");
        } catch (IOException e) {
            try {
                // Recovery is attempted only when the index is locked and forceUnlock is true; any
                // other opening failure is fatal.
                if (!IndexReader.isLocked(collectionPath) || !forceUnlock) {
                    m_logger.fatal(this, "ERROR: Opening of index at " + collectionPath + " failed.", e);
                    throw new FTIndexerException("ERROR: Opening of index at " + collectionPath +  " failed.");
                }
                m_logger.info(this, "Lucene index is locked. Attempt to force unlock index...");
                // The lock is released through a Directory for the same path, which is closed
                // before the writer is opened a second time; an IOException in this retry is also
                // fatal.
                Directory directory = FSDirectory.getDirectory(collectionPath);
                IndexReader.unlock(directory);
                directory.close();
                m_writer = new IndexWriter(collectionPath, luceneAnalyzerMap.getAnalyzer("EN"));
            } catch (IOException e1) {
                m_logger.fatal(this, "ERROR: Opening of index at " + collectionPath + " failed.", e1);
                throw new FTIndexerException("ERROR: Opening of index at " + collectionPath +  " failed.");
            }
        }
        // Applied after either opening path, so a writer opened on the retry gets the same
        // settings.
        m_writer.setUseCompoundFile(compoundFile);
        m_writer.setMaxFieldLength(maxFieldLength);
        m_writer.setMergeFactor(mergeFactor);
        m_writer.setMaxBufferedDocs(maxBufferedDocs);
        m_writer.setMaxBufferedDeleteTerms(maxBufferedDeleteTerms);
        m_logger.info(this, "Lucene index initialized successfully");
    }

    /**
     * An IOException from index is logged and recorded as an error on the recorder instead of
     * being thrown, so the caller gets no exception for it.
     */
    public void add(String objectId, Document xml, IFTIndexResultRecorder irr, Map indexOptions)
            throws FTIndexerException {
        m_logger.debug(this, "INDEX_OPERATION is add for object " + objectId);
        irr.setStatusIndex("INDEX_OPERATION", new String[] {"add"});
        try {
            index(objectId, xml, irr, "add");
        } catch (IOException e) {
            m_logger.error(this, "ERROR: IOException occured. Failed to index object " + objectId, e);
            irr.setStatusError("ERROR: Failed to index object ", new String[] {objectId});
        }
    }

    /**
     * Follows the same path as add; because index replaces by id, the two differ only in the
     * operation name logged and recorded.
     */
    public void update(String objectId, Document xml, IFTIndexResultRecorder irr, Map indexOptions)
            throws FTIndexerException {
        m_logger.debug(this, "INDEX_OPERATION is update for object " + objectId);
        irr.setStatusIndex("INDEX_OPERATION", new String[] {"update"});
        try {
            index(objectId, xml, irr, "update");
        } catch (IOException e) {
            m_logger.error(this, "ERROR: IOException occured. Failed to update document " + objectId, e);
            irr.setStatusError("ERROR: Failed to update document ", new String[] {objectId});
        }
    }

    /**
     * The "delete" name passed to remove is what makes it record the done status.
     */
    public void delete(String objectId, Document xml, IFTIndexResultRecorder irr, Map indexOptions)
            throws FTIndexerException {
        m_logger.debug(this, "INDEX_OPERATION is delete for object " + objectId);
        irr.setStatusIndex("INDEX_OPERATION", new String[] {"delete"});
        try {
            remove(objectId, irr, "delete");
        } catch (IOException e) {
            m_logger.error(this, "ERROR: IOException occured. Failed to delete document " + objectId, e);
            irr.setStatusError("ERROR: Failed to delete document ", new String[] {objectId});
        }
    }

    /**
     * Recognised top-level elements are dmftkey, dmftmetadata, dmftcontents and five others passed
     * to processOtherData; other elements and non-element children are ignored. dmftkey must come
     * before dmftcontents, since processContentData reads the id field for its warnings.
     */
    private void index(String objectId, Document xml, IFTIndexResultRecorder irr, String operation)
            throws IOException {
        org.apache.lucene.document.Document l_doc = new org.apache.lucene.document.Document();
        NodeList topChildren = xml.getDocumentElement().getChildNodes();
        for (int i = 0; i < topChildren.getLength(); i++) {
            Node node = topChildren.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                String tagName = elem.getTagName();
                if (tagName.equals("dmftkey"))
                    l_doc.add(new Field("id", getChildText(elem), Field.Store.YES, Field.Index.UN_TOKENIZED));
                else if (tagName.equals("dmftmetadata"))
                    processMetaData(elem, l_doc);
                else if (tagName.equals("dmftvstamp") ||
                        tagName.equals("dmftsecurity") ||
                        tagName.equals("dmftinternal") ||
                        tagName.equals("dmftversions") ||
                        tagName.equals("dmftfolders")) {
                    processOtherData(elem, l_doc);
                } else
                    if (tagName.equals("dmftcontents"))
                        processContentData(elem, l_doc, irr);
            }
        }
        // Only ExtensionFileHandler adds this field, for text content; with several contents, get
        // returns the first value added.
        String language = l_doc.get("language");
        LuceneAnalyzerHashMap luceneAnalyzerMap = LuceneAnalyzerHashMap.getInstance();
        Analyzer langAnalyzer = null;
        if (language != null) {
            langAnalyzer = luceneAnalyzerMap.getAnalyzer(language);
        }
        // updateDocument deletes every document whose id term equals objectId and then adds the
        // new one, so a second add replaces rather than duplicates. The term uses objectId, not
        // the dmftkey text, so an earlier copy is found only if both carry the same value.
        Term t = new Term("id", objectId);
        if (langAnalyzer == null) {
            m_logger.debug(this, "Using EN analyzer to index object " + objectId);
            m_writer.updateDocument(t, l_doc);
        } else {
            m_logger.debug(this, "Using " + language + " analyzer to index object " + objectId);
            m_writer.updateDocument(t, l_doc, langAnalyzer);
        }
        // Set only when maxBufferedDocs was configured as 1, so each document is written out right
        // after it is added.
        if (m_flushAlways) {
            m_writer.flush();
        }
        m_logger.debug(this, "Object " + objectId + " was added to the Lucene index successfully");
        // The dump costs a temp file per object, so it runs only when debug logging is enabled.
        if (m_logger.isDebugEnabled(this))
            createObjTempFile(objectId, l_doc);
        irr.setStatusDone("INDEX_OPERATION", new String[] {operation});
    }

    /**
     * Writes one line per field, using the field's toString, into a new temp file whose name
     * contains objectId. Any exception is logged and swallowed, so a failed dump never fails the
     * indexing call.
     */
    private void createObjTempFile(String objectId, org.apache.lucene.document.Document l_doc) {
        try {
            File tFile = File.createTempFile("lucene-" + objectId + "-temp", ".txt");
            FileOutputStream fout = new FileOutputStream(tFile);
            PrintWriter pout = new PrintWriter(fout);
            ListIterator l = l_doc.getFields().listIterator();
            while(l.hasNext()) {
                pout.println(l.next().toString());
            }
            pout.close();
            fout.close();
            m_logger.debug(this, "Field information for object " + objectId +
                    " is stored at " + tFile.getCanonicalPath());
        } catch (Exception e) {
            m_logger.error(this, "ERROR: Exception occured. Failed to generate lucene-" + objectId +  "-temp.txt file", e);
        }
    }

    /**
     * Each child of dmftcontents is one content; its children are either dmftcontentattrs, handled
     * like other attribute groups, or dmftcontentref, naming a file. Failures do not throw: they
     * are appended to one message and reported as a single warning for the object.
     */
    private void processContentData(Element elem, org.apache.lucene.document.Document l_doc, IFTIndexResultRecorder irr) {
        boolean failed = false;
        String objectId = l_doc.get("id");
        String warningMsg = "WARNING: Failed to index content for object " + objectId;
        NodeList content_list = elem.getChildNodes();
        for (int i = 0; i < content_list.getLength(); i++) {
            Node content_node = content_list.item(i);
            if (content_node != null) {
                NodeList content_attrs = content_node.getChildNodes();
                // Every child of a content node is cast to Element, so the XML must have no text
                // or comment nodes at this level.
                for (int j = 0; j < content_attrs.getLength(); j++) {
                    Node attr_node = content_attrs.item(j);
                    Element attr_elem = (Element) attr_node;
                    String attrTagName = attr_elem.getTagName();
                    if (attrTagName.equals("dmftcontentattrs")) {
                        processOtherData(attr_elem, l_doc);
                    } else if (attrTagName.equals("dmftcontentref")) {
                        // content-type values are added in content order; ExtensionFileHandler
                        // reads them back by position to decide on language detection.
                        String dataType = attr_elem.getAttribute("content-type").intern();
                        l_doc.add(new Field("content-type", dataType, Field.Store.YES, Field.Index.UN_TOKENIZED));
                        String value = getChildText(attr_elem);
                        // strip the file URL prefix, keeping the leading slash on non-Windows systems
                        if (value.startsWith("file:///")) {
                            if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
                                value = value.substring(8);
                            } else {
                                value = value.substring(7);
                            }
                        }
                        // The path is stored after the prefix is removed, under the field name
                        // dmftcontentref.
                        l_doc.add(new Field(attrTagName, value, Field.Store.YES, Field.Index.UN_TOKENIZED));
                        File content = new File(value);
                        if (!content.exists()) {
                            m_logger.warn(this, "object " + objectId + " has invalid filepath", null);
                            failed = true;
                            warningMsg += " object " + objectId + " has invalid filepath " + value;
                        } else {
                            try {
                                // i is the position among all children of dmftcontents; it lines
                                // up with the content-type value added just above only while every
                                // earlier child added exactly one content-type.
                                String warning = m_fileHandler.processDocument(content, l_doc, i, m_logger, m_filterAppPath);
                                // A non-blank warning counts as a failure and is appended to the
                                // message reported at the end.
                                if (warning.trim().length() > 0) {
                                    warningMsg += warning;
                                    failed = true;
                                }
                            } catch (FileHandlerException e) {
                                m_logger.warn(this, "FileHandlerException occured with exception message: " + e.getMessage());
                                warningMsg += " FileHandlerException occured with exception message: " + e.getMessage();
                                failed = true;
                            }
                        }
                    }
                }
            }
        }
        // One warning per object, carrying every appended failure message.
        if (failed) {
            m_logger.warn(this, warningMsg);
            irr.addWarning(warningMsg, new String[] {objectId});
        }
    }

    /**
     * Every child is cast to Element and treated as one attribute, so the group must contain only
     * element children.
     */
    private void processOtherData(Element elem, org.apache.lucene.document.Document l_doc) {
        NodeList attr_list = elem.getChildNodes();
        for (int i = 0; i < attr_list.getLength(); i++) {
            Node attr_node = attr_list.item(i);
            Element attr_elem = (Element) attr_node;
            processAttr(attr_elem, l_doc);
        }
    }

    /**
     * Only the first child of dmftmetadata is read, as a type element whose children are the
     * attributes; later children are ignored.
     */
    private void processMetaData(Element elem, org.apache.lucene.document.Document l_doc) {
        Node type_node = elem.getChildNodes().item(0);
        Element type_elem = (Element) type_node;
        NodeList attr_list = type_elem.getChildNodes();
        for (int i = 0; i < attr_list.getLength(); i++) {
            Node attr_node = attr_list.item(i);
            Element attr_elem = (Element) attr_node;
            processAttr(attr_elem, l_doc);
        }
    }

    /**
     * The field name is the tag name and the type comes from the dmfttype attribute; an
     * unrecognised type adds no field.
     */
    private void processAttr(Element attr_elem, org.apache.lucene.document.Document l_doc) {
        String name = attr_elem.getTagName();
        String dataType = attr_elem.getAttribute("dmfttype").intern();
        String value = getChildText(attr_elem);
        if (value.length() > 0) {
            if (dataType.equals("dmstring")) {
                // For a dmstring title "annual report" this adds title "DMBEGIN annual report
                // DMEND" and also "annual report" to the shared dmftmetadata field, which collects
                // every string value of the object.
                l_doc.add(new Field(name, "DMBEGIN " + value + " DMEND", Field.Store.YES, Field.Index.TOKENIZED));
                l_doc.add(new Field("dmftmetadata", value, Field.Store.YES, Field.Index.TOKENIZED));
            } else if (dataType.equals("dmid") || dataType.equals("dmbool")) {
                l_doc.add(new Field(name, value, Field.Store.YES, Field.Index.UN_TOKENIZED));
                if (name.equals("r_object_id")) {
                    l_doc.add(new Field("dmftmetadata", value, Field.Store.YES, Field.Index.UN_TOKENIZED));
                }
            } else if (dataType.equals("dmint")) {
                // Parsing non-numeric text throws NumberFormatException, which is not an
                // IOException, so add and update do not catch it.
                l_doc.add(new Field(name, NumberUtils.pad(Long.parseLong(value)), Field.Store.YES, Field.Index.UN_TOKENIZED));
            } else if (dataType.equals("dmdouble")) {
                l_doc.add(new Field(name,  NumberUtils.pad(Double.parseDouble(value)), Field.Store.YES, Field.Index.UN_TOKENIZED));
            } else if (dataType.equals("dmdate")) {
                // A 'T' between date and time becomes a space, giving the same form as the
                // empty-value default below.
                value = value.replace('T', ' ');
                l_doc.add(new Field(name, value, Field.Store.YES, Field.Index.UN_TOKENIZED));
            }
        } else {
            // An empty dmdate still gets a field with a fixed value; empty values of other types
            // add nothing.
            if (dataType.equals("dmdate")) {
                value = "1753-01-01 00:00:00";
                l_doc.add(new Field(name, value, Field.Store.YES, Field.Index.UN_TOKENIZED));
            }
        }
    }

    /**
     * Joins only direct TEXT_NODE children, so CDATA sections and nested elements add nothing; an
     * element with no text yields "".
     */
    private String getChildText(Element el) {
        NodeList nl = el.getChildNodes();
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.TEXT_NODE)
                str.append(nl.item(i).getNodeValue());
        }
        return str.toString();
    }

    private void remove(String objectId, IFTIndexResultRecorder irr, String operation)
            throws IOException {
        // Deletes every document with this id and flushes each time, whatever flushAlways says;
        // the done status is recorded only for "delete".
        Term t = new Term("id", objectId);
        m_writer.deleteDocuments(t);
        m_writer.flush();
        if (operation.equals("delete")) {
            m_logger.debug(this, "Object " + objectId + " was deleted from the Lucene index successfully");
            irr.setStatusDone("INDEX_OPERATION", new String[] {operation});
        }
    }

    /**
     * Closes the writer only if init opened one; if closing fails, the exception is thrown and the
     * success message is not logged.
     */
    public void deinit()
            throws FTIndexerException {
        try {
            if (m_writer != null)
                m_writer.close();
        } catch (IOException e) {
            m_logger.error(this, "ERROR: IOException occured. Failed to deinitialize Lucene index", e);
            throw new FTIndexerException("ERROR: IOException occured. Failed to deinitialize Lucene index", e);
        }
        m_logger.info(this, "Lucene index deinitialized successfully");
    }

    private IFTIndexLogger m_logger;
    private IndexWriter m_writer;
    private FileHandler m_fileHandler;
    private String m_filterAppPath;
    /**
     * True only when maxBufferedDocs was configured as exactly 1.
     */
    private boolean m_flushAlways;
}
