/*
 * Turns a queued work item into the indexable XML document. execute marks the item EXPORT,
 * prepares a debug directory when debug mode or keepDftxml is on, and for deletes builds a minimal
 * delete document without touching the repository. For other operations it runs doTheExecute
 * through a retryable wrapper; that method opens a session, optionally queues the object's child
 * objects, applies the skip filter, resolves collection and type, builds export options, and
 * exports through a mapped XML generator or the object's own export. The result becomes an
 * IndexWorkItem marked EXPORTDONE. Missing objects or types end as DONE, and other listed errors
 * end as FAILED with content size zero. createDebugDirectoryIfNeeded must run before
 * setupFTOptions and dumpDFTXMLIfNeeded, which read the m_debugPath it sets.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.client.DfIdNotFoundException;
import com.seldevia.fc.client.DfObjectNotFoundException;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfPersistentObjectInternal;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfQueueItem;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.fulltext.internal.DfFtOptions;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportResult;
import com.seldevia.fc.client.fulltext.internal.IDfFtOptions;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.indexagent.DfCustomIndexFilterAction;
import com.seldevia.fc.internal.xml.XMLUtilsFactory;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.context.ContentArea;
import com.seldevia.server.impl.fulltext.indexagent.context.ContentOptionConfig;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.core.xml.FtGenXML;
import com.seldevia.server.impl.fulltext.indexagent.core.xml.XMLGeneratorMapping;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;
import com.seldevia.server.impl.fulltext.indexagent.queue.IndexWorkItem;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemDebugMode;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemOperation;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;
import com.seldevia.server.impl.fulltext.indexagent.queue.PrepWorkItem;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ExportAction implements IAction {
    private static final String THIS_ACTION_NAME = "ExportAction";

    @Override
    public IWorkItem execute(final IWorkItem item, WorkerThreadState status, IRetryableDocbaseOperationFactory retryableDocbaseOperationFactory) {
        if (DfLogger.isDebugEnabled(this)) {
            DfLogger.debug(this, "execute start: {0}", new String[]{item.toString()}, null);
        }

        assert (item != null) : "Export action must receive a non-null work item";
        item.update(ItemStatus.EXPORT);

        final ItemOperation operation = item.getOperation();

        // Runs before both branches because the delete path and the export path each read
        // m_debugPath afterwards.
        createDebugDirectoryIfNeeded(item);

        // If we think we have a delete handle it
        if (operation == ItemOperation.DELETE) {
            // A delete needs no repository access, so it bypasses the retry wrapper and never
            // opens a session.
            IndexWorkItem result = doDelete(item);
            dumpDFTXMLIfNeeded(result);
            return result;
        }

        try {
            // The wrapper lets the factory repeat doTheExecute, and each attempt opens and
            // releases its own session.
            IDocbaseOperation docbaseOperation = retryableDocbaseOperationFactory.getRetryableDocbaseOperation(new IDocbaseOperation() {
                @Override
                public Object doIt() throws DfException, IndexAgentException {
                    return doTheExecute(item, operation);
                }
            });
            IWorkItem result = (IWorkItem) docbaseOperation.doIt();

            // Only an exported item (neither DONE nor FILTERED) has DFTXML to dump and is passed on
            if (result != null && !result.getStatus().equals(ItemStatus.DONE) && !result.getStatus().equals(ItemStatus.FILTERED)) {
                dumpDFTXMLIfNeeded((IndexWorkItem) result);
                return result;
            }
        } catch (DfIdNotFoundException e) {
            // An object removed after it was queued is treated as done rather than as a failure.
            itemDeletedHandling(item);
        } catch (DfObjectNotFoundException e) {
            itemDeletedHandling(item);
        } catch (DfException e) {
            String errmsg = e.getMessage();
            // A type that can no longer be found is handled the same way as a deleted object.
            if ((errmsg.indexOf("DM_TYPE_MGR_E_CANT_FIND_TYPE_HANDLE") >= 0)
                    || (errmsg.indexOf("DM_DATA_DICT_E_DD_HANDLE_TYPE_NOT_FOUND") >= 0)) {
                itemDeletedHandling(item);
            } else {
                // Failure paths zero the content size and record the exception message as the
                // FAILED reason, which is the text ErrorHandler later searches for error codes.
                item.setTotalContentSize(0L);
                DfLogger.error(this, "DM_INDEX_AGENT_EXPORT_FAILED", new String[]{item.getObjectId()}, e);
                item.updateWithMessage(ItemStatus.FAILED, e.getMessage());
            }
        } catch (IndexAgentException e) {
            item.setTotalContentSize(0L);
            DfLogger.error(this, "DM_INDEX_AGENT_EXPORT_FAILED",
                    new String[]{item.getObjectId()}, e);
            item.updateWithMessage(ItemStatus.FAILED, e.getMessage());
        } catch (NoClassDefFoundError e) {
            item.setTotalContentSize(0L);
            DfLogger.error(this, "DM_INDEX_AGENT_EXPORT_FAILED",
                    new String[]{item.getObjectId()}, e);
            item.updateWithMessage(ItemStatus.FAILED, e.getMessage());
        } catch (NullPointerException e) {
            item.setTotalContentSize(0L);
            DfLogger.error(this, "DM_INDEX_AGENT_EXPORT_FAILED",
                    new String[]{item.getObjectId()}, e);
            item.updateWithMessage(ItemStatus.FAILED, e.getMessage());
        } finally {
            if (DfLogger.isDebugEnabled(this)) {
                DfLogger.debug(this, "execute end: {0}", new String[]{item.toString()}, null);
            }
        }

        // A null, DONE or FILTERED result and every caught error fall through to here, returning
        // the input item with whatever status was set on it.
        return item;
    }

    /**
     * Marking the item DONE with a message keeps ignored deletes out of the FAILED counts that
     * ErrorHandler tracks.
     */
    private void itemDeletedHandling(IWorkItem item) {
        DfLogger.debug(this, "DM_INDEX_AGENT_DELETED_OBJECT_IGNORED",
                new String[]{item.getObjectId()}, null);
        /* update item status to DONE */
        item.updateWithMessage(ItemStatus.DONE, DfLogger.getFullMessage("DM_INDEX_AGENT_DELETED_OBJECT_IGNORED", new String[]{item.getObjectId()}));
    }

    /**
     * Writes to m_debugPath plus the object id plus ".xml" under the same condition that made
     * createDebugDirectoryIfNeeded set the path. A write error is only logged, so dumping never
     * changes the item's status.
     */
    private void dumpDFTXMLIfNeeded(IndexWorkItem item) {
        if (item.getDebugMode() == ItemDebugMode.DEBUG || Context.getInstance().getConfig().getKeepDftxml()) {
            DfLogger.debug(this, "Export action dumping DFTXML", null, null);
            String outFilePath = m_debugPath + item.getObjectId() + ".xml";
            try {
                DOMSerializer.domToFile(outFilePath, item.getDocument());
            } catch (IOException e) {
                DfLogger.error(this, "DM_INDEX_AGENT_EXCEPTION_WRITING_DFTXML",
                        new String[]{outFilePath, e.getMessage()}, e);
            }
        }
    }

    /**
     * Queues an indexing entry for each object whose i_sharing_parent is this item. The first
     * query joins dm_type, the object's own type and dmi_queue_item on the item's id and connector
     * tag to get the sharing type name and the queue entry's name, event, subject and flags; if
     * several rows match, the last one wins. Children are then fetched 1000 per query in
     * r_object_id order, each page starting after the last id seen. Each child gets a new
     * dmi_queue_item copying those values, with priority 100 and the current time.
     */
    private void propagateToChildren(IDfSession session, IWorkItem item,
                                     ItemOperation operation, IDfPersistentObject persistentObject)
            throws DfException {
        // Get the input object's type
        String inputTypeName = persistentObject.getType().getName();
        StringBuffer sb = new StringBuffer();
        sb.append("select t.name as tname, q.name as qname,  ");
        sb.append("q.event, q.i_event_flags, ");
        sb.append(" q.task_subject ");
        sb.append("from dm_type t, ");
        // Type names are placed in the FROM clause as identifiers, while the object id and
        // connector tag go into quoted literals through escapeQuotes.
        sb.append(inputTypeName);
        sb.append(" p, dmi_queue_item q ");
        sb.append("where t.r_object_id = p.i_sharing_type and ");
        sb.append("p.r_object_id = q.item_id and ");
        sb.append("p.r_object_id = '");
        sb.append(escapeQuotes(item.getObjectId()));
        sb.append("' and q.r_object_id = '");
        sb.append(escapeQuotes(item.getConnectorTag()));
        sb.append("' ");

        String typeName = null;
        String qName = null;
        String event = null;
        String task_subject = null;
        int event_flags = 0;

        String queryText = sb.toString();
        IDfQuery query = new DfQuery();
        query.setDQL(queryText);
        IDfCollection coll = query.execute(session, IDfQuery.DF_EXECREAD_QUERY);
        try {
            while (coll.next()) {
                typeName = coll.getString("tname");
                qName = coll.getString("qname");
                event = coll.getString("event");
                task_subject = coll.getString("task_subject");
                event_flags = coll.getInt("i_event_flags");
                // Clear bit 0x400000 before the flags are copied to the children
                event_flags &= 0xffbfffff;
            }
        } finally {
            coll.close();
        }

        // Loop through the query response, getting the IDs of the children
        // and queueing the children. Make certain there is something to
        // process before committing to the query
        if (typeName != null) {
            StringBuffer queryBase = new StringBuffer();
            queryBase.append("select c.r_object_id from ");
            queryBase.append(typeName);
            queryBase.append(" c where c.i_sharing_parent = '");
            queryBase.append(escapeQuotes(item.getObjectId()));
            queryBase.append("' ");

            sb = new StringBuffer();
            IDfId childID = null;
            boolean done = false;
            while (!done) {
                sb.setLength(0);
                sb.append(queryBase);
                // Keyset paging: after the first page, only ids greater than the last one queued
                // are selected, so no child is queued twice across pages.
                if (childID != null) {
                    sb.append(" and c.r_object_id > '");
                    sb.append(childID.toString());
                    sb.append("'");
                }
                sb.append(" order by c.r_object_id ");

                queryText = sb.toString();
                query = new DfQuery();
                query.setDQL(queryText);
                coll = query.execute(session, IDfQuery.DF_EXECREAD_QUERY);

                try {
                    int i = 0;
                    while ((i < 1000) && coll.next()) {
                        i += 1;
                        childID = coll.getId("r_object_id");

                        // Queue the child object
                        IDfQueueItem queueItem = (IDfQueueItem) session
                                .newObject("dmi_queue_item");
                        queueItem.setString("name", qName);
                        queueItem.setString("sign_off_user", " ");
                        queueItem.setString("event", event);
                        queueItem.setString("task_state", " ");
                        queueItem.setString("dequeued_by", " ");
                        queueItem.setString("message", " ");
                        queueItem.setString("task_subject", task_subject);
                        queueItem.setInt("priority", 100);
                        queueItem.setTime("date_sent", new DfTime(
                                new Date()));
                        queueItem.setId("item_id", childID);
                        queueItem.setInt("i_event_flags", event_flags);
                        queueItem.save();
                    }
                    // A page with fewer than 1000 rows ends the loop. Example: 2500 children give
                    // pages of 1000, 1000 and 500; exactly 1000 children need a second, empty
                    // query before stopping.
                    if (i < 1000) {
                        done = true;
                    }
                } finally {
                    coll.close();
                }
            }
        }
    }

    /* doubles single quotes so a value can sit inside a quoted DQL literal */
    private static String escapeQuotes(String value) {
        // Example: O'Brien becomes O''Brien. A null input stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The finally block releases the session even when an exception is thrown, so a retried
     * attempt does not keep the previous attempt's session.
     */
    private IWorkItem doTheExecute(IWorkItem item, ItemOperation operation)
            throws DfException, IndexAgentException {
        String docbase = Context.getInstance().getConfig().getDocbaseName();
        IDfSession session = null;

        try {
            session = Context.getInstance().getSessionManager().newSession(docbase);

            IDfPersistentObject persistentObject =
                    session.getObject(new DfId(item.getObjectId()));

            // If we're affecting children queue them up.
            PrepWorkItem pItem = (PrepWorkItem) item;
            // Children are queued before the filter check, so they are queued even when the parent
            // itself is then skipped.
            if (pItem.getAffectsChildObjects()) {
                propagateToChildren(session, item, operation, persistentObject);
            }

            // skip objects the filter configuration excludes
            if (Context.getInstance().getConfig().getFilterConfig()
                    .getCustomIndexAction(persistentObject)
                    .equals(DfCustomIndexFilterAction.SKIP)) {
                item.updateWithMessage(
                        ItemStatus.FILTERED,
                        DfLogger.getFullMessage("DM_INDEX_AGENT_FILTERED_OBJECT",
                                new String[]{item.getObjectId(), ""}));
                // The FILTERED item is returned unchanged, and execute then falls through to
                // return the input item.
                return item;
            }

            updateCollectionInfo(persistentObject, item);

            String typeName = item.getType();

            //If this item type is null, we query type name from object.
            if(typeName == null)
            {
                typeName = persistentObject.getType().getName();
                item.setType(typeName);
            }

            IDfFtExportResult exportResult = null;

            // Set up the options for the export
            IDfFtOptions ftOptions = setupFTOptions(item, typeName);

            // Convert the operation to the FT equivalent
            String operationType = operation.getFtOperation();

            //Use a custom XML generator if one is mapped for the type, otherwise export through the object
            FtGenXML genXML = null;

            if (typeName != null) {
                genXML = new XMLGeneratorMapping().getMapClassName(typeName);
            }

            // A generator mapped for the type replaces the object's own export entirely, and the
            // lookup runs once per call.
            if (genXML != null) {
                exportResult = genXML.generateXML(persistentObject, operationType, ftOptions);
                genXML = null;
            } else {
                exportResult = ((IDfPersistentObjectInternal) persistentObject).
                        exportForFtIndexing(operationType, ftOptions, Context.getInstance().getFilestoreMap(), item.getBatch());
            }

            // Record any warnings
            String[] errorList = exportResult.getMessages();
            // Export messages are kept as warnings on the item and do not make it fail.
            for (int i = 0; i < errorList.length; i++) {
                String warning = errorList[i];
                item.addWarning(warning);
            }

            if (exportResult.getDocument() == null) {
                // A missing document is turned into an IndexAgentException, which execute records
                // as FAILED.
                throw IndexAgentException.makeUnexpectedNullDFTXML(item.getObjectId());
            }

            // Create a new work item with a promotion to the dft xml i.e. the indexable form
            IndexWorkItem indexWorkItem = new IndexWorkItem(item);
            indexWorkItem.setDocument(exportResult.getDocument());
            indexWorkItem.setTotalContentSize(exportResult.getTotalContentSize());
            indexWorkItem.update(ItemStatus.EXPORTDONE);
            return indexWorkItem;
        } finally {
            if (session != null)
                Context.getInstance().getSessionManager().release(session);
        }
    }

    /**
     * Only objects that have an a_storage_type attribute get a collection name, looked up from the
     * storage name through the partition lookup.
     */
    private void updateCollectionInfo(IDfPersistentObject persistentObject, IWorkItem item) throws DfException {
        if (persistentObject.hasAttr("a_storage_type")) {
            String storageName = persistentObject.getString("a_storage_type");
            String latestCollection =
                    Context.getInstance().getPartitionLookup().getCollection(storageName);
            item.setCurrentCollectionName(latestCollection);
        }
    }

    /* setup the option map before calling exportForFTIndexing */
    private IDfFtOptions setupFTOptions(IWorkItem item, String objectTypeName)
            throws DfException {
        // Entries are put in a fixed order, so a later put wins. Example: an optional parameter
        // "isSuperUser" overrides the value set first, while an optional "ENGINETYPE" is replaced
        // by the configured engine type.
        Map optionsMap = new HashMap();

        Context context = Context.getInstance();
        ContentArea contentArea = context.getContentArea();
        assert (contentArea != null);

        // Create the options for the export
        optionsMap.put("isSuperUser", context.isSuperUser() ? "true" : "false");

        Map prepOptionalParameters = context.getConfig().getPrepOptionalParameters();
        if (prepOptionalParameters != null) {
            Iterator it = prepOptionalParameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                optionsMap.put(entry.getKey(), entry.getValue());
            }
        }

        optionsMap.put("ENGINETYPE", context.getConfig().getEngineType());

        String localContentRemoteMount = context.getConfig().getLocalContentRemoteMount();
        if (localContentRemoteMount != null) {
            optionsMap.put("local_content_area_remote_mount", localContentRemoteMount);
        }

        // In debug or keepDftxml mode, local content goes to the debug directory and is kept
        // there. The remote mount is recomputed for that directory only when a remote mount is
        // configured.
        if (item.getDebugMode() == ItemDebugMode.DEBUG || context.getConfig().getKeepDftxml()) {
            assert (m_debugPath != null);
            // Use the debug home
            optionsMap.put("local_content_area", m_debugPath);
            // Now check for a remote debug mount and if found use to provide a remote path to the debug home
            if (localContentRemoteMount != null) {
                localContentRemoteMount = context.getContentArea()
                        .getRemoteDebugDirectory(m_debugPath);
                optionsMap.put("local_content_area_remote_mount", localContentRemoteMount);
            }
            // Keep the local content in the debug directory
            optionsMap.put("keepLocalContent", "true");

        } else {
            String localPath = contentArea.getLocalPath();
            optionsMap.put("local_content_area", localPath);
        }

        {
            ContentOptionConfig[] contentOps = context.getContentOptions();
            // getAllRenditions is set when any all_renditions option lists the object type,
            // compared case-insensitively. Example: a listed type dm_document matches an object
            // type DM_Document.
            for (int i = 0; i < contentOps.length; i++) {
                ContentOptionConfig option = contentOps[i];
                if (option.getContentOption().equalsIgnoreCase("all_renditions")) {
                    Iterator typeIter = option.getOptions().iterator();
                    while (typeIter.hasNext()) {
                        String typeName = (String) typeIter.next();
                        if (objectTypeName.equalsIgnoreCase(typeName)) {
                            optionsMap.put("getAllRenditions", "true");
                        }
                    }
                }
            }
        }

        return new DfFtOptions(optionsMap);
    }

    private void createDebugDirectoryIfNeeded(IWorkItem item) {
        if (item.getDebugMode() == ItemDebugMode.DEBUG || Context.getInstance().getConfig().getKeepDftxml()) {
            m_debugPath = Context.getInstance().getContentArea().makeDebugDirectoryForObject(item.getObjectId());
        } else {
            // Resetting the path to null keeps a previous item's debug directory from being reused
            // by this instance.
            m_debugPath = null;
        }
    }

    /**
     * Builds only a root dmftdoc element whose dmftkey attribute holds the object id and whose
     * dmftoperation attribute is delete, and reports a content size of zero.
     */
    private static IndexWorkItem doDelete(IWorkItem item) {
        // Construct the DFTXML for the delete
        // Create a new work item with a promotion to the dft xml i.e. the indexable form
        IndexWorkItem indexWorkItem = new IndexWorkItem(item);
        // Just create the xml for the delete here
        String objIdString = item.getObjectId();
        Document doc = s_xmlUtilsFactory.newDocument();
        Element rootElem = doc.createElement("dmftdoc");
        rootElem.setAttribute("dmftkey", objIdString);
        rootElem.setAttribute("dmftoperation", "delete");
        doc.appendChild(rootElem);
        indexWorkItem.setDocument(doc);
        indexWorkItem.update(ItemStatus.EXPORTDONE);
        indexWorkItem.setTotalContentSize(0L);
        return indexWorkItem;
    }

    public String getName() {
        return THIS_ACTION_NAME;
    }

    /**
     * One factory is shared by all instances and is used only to create delete documents.
     */
    private static final XMLUtilsFactory s_xmlUtilsFactory = new XMLUtilsFactory();

    /**
     * Holds the debug directory of the item currently being executed, or null when debugging is
     * off.
     */
    private String m_debugPath;

}
