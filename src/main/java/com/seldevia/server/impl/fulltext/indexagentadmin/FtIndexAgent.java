/*
 * Wraps one IndexAgent and its shared configuration behind a single lazily created instance that
 * starts the agent in a chosen mode, reports progress, and queues "selected ID" indexing. A start
 * in REINDEXING mode first adjusts the log4j backup setting, checks any type-based migration type
 * and creates a high water mark object, and only then starts the agent. Reindex progress is kept
 * in dm_ftwatermark objects under the /System/<agent name> folder: the newest one is read for
 * status and updated from DocbaseReindexConnector's static counters. Selected-ID runs write object
 * ids into ids.txt in the config directory, and FileConnector's static counters are then read back
 * as progress.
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
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgent;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.connector.DocbaseReindexConnector;
import com.seldevia.server.impl.fulltext.indexagent.connector.FileConnector;
import com.seldevia.server.impl.fulltext.indexagent.connector.WaterMark;
import com.seldevia.server.impl.fulltext.indexagent.context.BadConfigException;
import com.seldevia.server.impl.fulltext.indexagent.install.SysObjectWaterMark;
import com.seldevia.server.impl.fulltext.indexagentui.IServletMethods;
import com.seldevia.server.impl.fulltext.indexagentui.ServletMethodsImpl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.FileAppender;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FtIndexAgent
{

    /**
     * The instance is created on the first call and then reused, so the session argument only
     * matters on that first call; later calls return the existing instance whatever session they
     * pass.
     */
    public static FtIndexAgent getInstance(IDfSession session) throws BadConfigException {
        if (INSTANCE == null) {
            INSTANCE = new FtIndexAgent(session);
        }
        return INSTANCE;
    }

    /**
     * Reads the configuration into the static m_indexAgentconfig, so every method that reads
     * config paths, mode or agent name depends on this constructor having run.
     */
    private FtIndexAgent(IDfSession session) throws BadConfigException {
        m_indexAgent = new IndexAgent();
        m_indexAgentconfig = FtIndexAgentConfig.getInstance(session);
    }

    /**
     * Holds the count from the most recent indexSelectedIDs call: the rows written for a query, or
     * the non-comment lines for a file; it is 0 before any call.
     */
    public int getTotalSelectedIDCount() {
        return m_totalSelectedIDs;
    }

    /**
     * Follows a chain of lookups: the agent config named iaInstanceName gives index_name, that
     * index gives ft_engine_id, and that engine gives filter_config_id; if any link is not found
     * the result stays null. Names are quote-escaped before being put into the DQL qualifications.
     */
    public IDfPersistentObject getFilterObject(IDfSession session, String iaInstanceName) throws DfException {
        IDfPersistentObject filterConfigObject = null;

        IDfPersistentObject iaConfig = session.getObjectByQualification("dm_ftindex_agent_config where object_name='" + escapeDql(iaInstanceName) + "'");
        if (iaConfig != null) {

            String indexName = iaConfig.getString("index_name");
            IDfPersistentObject indexConfig = session.getObjectByQualification("dm_fulltext_index where index_name='" + escapeDql(indexName) + "'");

            if (indexConfig != null) {
                IDfId engineID = indexConfig.getId("ft_engine_id");
                IDfPersistentObject ftEngineConfig = session.getObject(engineID);

                if (ftEngineConfig != null) {
                    IDfId filterID = ftEngineConfig.getId("filter_config_id");
                    filterConfigObject = session.getObject(filterID);
                }
            }
        }
        return filterConfigObject;
    }

    /**
     * Returns null when no ids were selected or when FileConnector has processed at least the
     * selected total. Otherwise it returns eight strings: the summary label, the selected total,
     * then FileConnector's idCnt, processed, done, warning, failed and filtered counts. Example:
     * 10 selected and 4 processed gives the array; 10 processed gives null.
     */
    public String[] selectedIDProcessStatus() {
        String[] statusStr = null;
        if (m_totalSelectedIDs > 0 && FileConnector.processedIDCnt < m_totalSelectedIDs) {
            statusStr = new String[8];
            statusStr[0] = m_selectIDStr;
            statusStr[1] = Integer.toString(m_totalSelectedIDs);
            statusStr[2] = Long.toString(FileConnector.idCnt);
            statusStr[3] = Long.toString(FileConnector.processedIDCnt);
            statusStr[4] = Long.toString(FileConnector.doneDocs);
            statusStr[5] = Long.toString(FileConnector.warningDocs);
            statusStr[6] = Long.toString(FileConnector.failedDocs);
            statusStr[7] = Long.toString(FileConnector.filteredDocs);
        }

        return statusStr;
    }

    // isMigrationComplete
    //   checks wether migration is done
    public boolean isMigrationComplete(IDfSession session, String indexAgentInstanceName, String mode) {

        // Slot 3 (processed count) is null when the watermark type is not registered or no
        // watermark object exists, so those cases report not complete.
        String[] waterMarkInfo = getLatestWaterMarkInfo(session, indexAgentInstanceName);
        if (waterMarkInfo[3] == null) {
            return false;
        }
        // Slot 1 is already the larger of total and submitted, so totalCnt here is never below
        // submittedCnt when both were read.
        int processedCnt = Integer.parseInt(waterMarkInfo[3]);
        int submittedCnt = Integer.parseInt(waterMarkInfo[2]);
        int totalCnt = Integer.parseInt(waterMarkInfo[1]);
        boolean completed = false;
        // Example: total 100 and submitted 120 make slot 1 equal 120, so processing is complete
        // only once processedCnt reaches 120.
        if (mode.equalsIgnoreCase("REINDEXING")) {
            if (processedCnt >= totalCnt && processedCnt >= submittedCnt) {
                completed = true;
            }
        }
        else {
            // Outside REINDEXING a non-empty subject is required: the subject "Reindexing
            // Completed" finishes it whatever the counts are, and otherwise the same count test
            // applies.
            String subject = waterMarkInfo[7];

            if (subject != null && subject.length() > 0) {
                if (subject.equalsIgnoreCase("Reindexing Completed") || (processedCnt >= totalCnt && processedCnt >= submittedCnt)) {
                    completed = true;
                }
            }
        }

        return completed;
    }

    // isMigrationDone
    //   checks wether migration object is migrated
    public boolean isMigrationDone(IDfSession session, String indexAgentName) {
        // Starts as true, so a missing dm_ftwatermark type or a missing watermark object counts as
        // done.
        boolean isMigrationDone = true;
        try {
            IDfType type = session.getType("dm_ftwatermark");
            if (type != null) {
                IDfPersistentObject waterMarkObject = getWaterMarkObject(session, indexAgentName);
                if (waterMarkObject != null) {
                    IDfId maxSysID = waterMarkObject.getId("sysobj_maxid");
                    IDfId sysWMID = waterMarkObject.getId("sysobject_watermark");

                    IDfId maxAclID = waterMarkObject.getId("acl_maxid");
                    IDfId aclWMID = waterMarkObject.getId("acl_watermark");

                    IDfId maxGroupID = waterMarkObject.getId("group_maxid");
                    IDfId groupWMID = waterMarkObject.getId("group_watermark");

                    // a type based migration is configured
                    if (m_indexAgentconfig.getTypeBaseMigrationTypeName() != null && m_indexAgentconfig.getTypeBaseMigrationTypeName().length() > 0) {
                        // For a type-based migration, the work counts as unfinished only while all
                        // three watermarks are still below their max ids; one that has caught up
                        // is enough to report done. Otherwise only the group watermark is
                        // compared.
                        if (sysWMID.compareTo(maxSysID) < 0 && aclWMID.compareTo(maxAclID) < 0 && groupWMID.compareTo(maxGroupID) < 0) {
                            isMigrationDone = false;
                        }
                    } else if (groupWMID.compareTo(maxGroupID) < 0) {
                        isMigrationDone = false;
                    }

                }
            }
        } catch (DfException e) {
            // Both checked exceptions are rethrown unchecked, so callers of this boolean check see
            // RuntimeException.
            throw new RuntimeException(e);
        }
        catch (BadConfigException e) {
            throw new RuntimeException(e);
        }

        return isMigrationDone;
    }

    /**
     * Fills nine slots: 0 object name, 1 the larger of total and submitted, 2 submitted, 3
     * processed, 4 success, 5 warning, 6 failed, 7 subject, 8 filtered. Every slot stays null when
     * the type is not registered or no watermark object is found.
     */
    public String[] getLatestWaterMarkInfo(IDfSession session, String indexAgentName) {

        String[] latestWMInfo = new String[9];
        int totalDocs = 0;
        int submittedDocs;
        try {
            // Checks dm_type first, so getWaterMarkObject, which calls
            // createWaterMarkTypeIfNeeded, is reached only when the type already exists.
            String queryStr = "select r_object_id from dm_type where name='dm_ftwatermark'";
            IDfQuery dqlQuery = new DfQuery();
            dqlQuery.setDQL(queryStr);
            IDfCollection coll = dqlQuery.execute(session, IDfQuery.DF_QUERY);
            try {

            if (coll.next()) {
                IDfPersistentObject waterMarkObject = getWaterMarkObject(session, indexAgentName);
                if (waterMarkObject != null) {
                    totalDocs = waterMarkObject.getInt("total_docs");
                    submittedDocs = waterMarkObject.getInt("submitted_count");

                    latestWMInfo[0] = waterMarkObject.getString("object_name");
                    latestWMInfo[2] = Integer.toString(submittedDocs);
                    latestWMInfo[3] = Integer.toString(waterMarkObject.getInt("processed_count"));
                    latestWMInfo[4] = Integer.toString(waterMarkObject.getInt("success_docs"));
                    latestWMInfo[5] = Integer.toString(waterMarkObject.getInt("warning_count"));
                    latestWMInfo[6] = Integer.toString(waterMarkObject.getInt("failed_count"));
                    latestWMInfo[7] = waterMarkObject.getString("subject");
                    latestWMInfo[8] = Integer.toString(waterMarkObject.getInt("filtered_count"));
                    // Example: total_docs 80 and submitted_count 95 give slot 1 the value "95", so
                    // the total shown never falls below what was submitted.
                    if (totalDocs < submittedDocs) {
                        latestWMInfo[1] = Integer.toString(submittedDocs);
                    } else {
                        latestWMInfo[1] = Integer.toString(totalDocs);
                    }
                }
            }
            } finally {
                // The collection is closed even when reading the watermark throws, and the
                // DfException is then rethrown unchecked.
                coll.close();
            }
            return latestWMInfo;
        } catch (DfException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true when ids.txt.done does not exist or was deleted. It returns false when the file
     * exists but is not writable or cannot be deleted, and callers then skip writing ids.txt.
     */
    private boolean deleteDonefile(String configFilePath) {
        boolean continueIndex = true;
        File donefile = new File(configFilePath + File.separator + "ids.txt.done");
        if (donefile.exists()) {
            if (!donefile.canWrite()) {
                continueIndex = false;
            } else {
                continueIndex = donefile.delete();
            }
        }
        return continueIndex;
    }

    /**
     * Runs the query in exec-read mode and writes each row's r_object_id on its own line to
     * tempqueryids.txt, so the query must return that column. It then renames the file to ids.txt
     * and returns true only when the rename succeeds. The count and summary label are reset before
     * the done-file check, so a blocked run reports 0 selected ids.
     */
    public boolean indexSelectedIDs(IDfSession session, String query) throws DfException {
        DfLogger.debug(this, "index Selected ID from Query", null, null);
        boolean indexSelectedID = false;
        IDfCollection coll = null;
        BufferedWriter outfile = null;
        String configFilePath = m_indexAgentconfig.getConfigFilePath();
        int lineCnt = 0;
        m_totalSelectedIDs = 0;
        m_selectIDStr = "Selected ID Index Summary For Query: \"" + query + "\"";
        try {
            if (deleteDonefile(configFilePath)) {
                outfile = new BufferedWriter(new FileWriter(configFilePath + File.separator + "tempqueryids.txt"));
                DfQuery qry = new DfQuery(query);
                coll = qry.execute(session, IDfQuery.DF_EXECREAD_QUERY);
                while (coll.next()) {
                    String id = coll.getString("r_object_id");

                    outfile.write(id);
                    outfile.newLine();
                    m_totalSelectedIDs++;
                }
                // The writer is flushed and closed before the rename so the renamed file has every
                // id; the second close in finally has no effect on an already closed writer.
                outfile.flush();
                outfile.close();
                File tempFile = new File(configFilePath + File.separator + "tempqueryids.txt");
                if (tempFile != null && tempFile.exists() && tempFile.canWrite()) {
                    if (tempFile.renameTo(new File(configFilePath + File.separator + "ids.txt"))) {
                        indexSelectedID = true;
                    }
                }
                // After a successful rename nothing is left at the temporary path, so this delete
                // only removes the file when the rename failed.
                tempFile.delete();
            }
        } catch (IOException e) {
            // IOExceptions from writing are rethrown unchecked, while DfException from the query
            // goes to the caller.
            throw new RuntimeException(e);
        } finally {
            if (outfile != null) {
                try {
                    outfile.close();
                } catch (IOException e) {
                }
            }
            if (coll != null) {
                coll.close();
            }
        }
        return indexSelectedID;
    }

    /**
     * Counts the ids first with the same skip rules the file connector uses, then copies the file
     * byte for byte into tempIAids.txt and renames it to ids.txt. A failure to count, copy or
     * rename makes the result false.
     */
    public boolean indexSelectedIDs(IDfSession session, File inputFile) {
        DfLogger.debug(this, "index Selected ID from File", null, null);
        boolean indexed = true; // true if there is no error
        InputStream in = null;
        OutputStream out = null;
        String configFilePath = m_indexAgentconfig.getConfigFilePath();

        m_selectIDStr = "Selected ID Index Summary For File: \"" + inputFile.getAbsolutePath() + "\"";
        try {
            // If the input cannot be read for counting, the method returns false before touching
            // the config directory.
            m_totalSelectedIDs = countLines(inputFile);
        } catch (IOException e1) {
            indexed = false;
            return indexed;
        }

        if (deleteDonefile(configFilePath)) {
            // copy to a temporary file first, then rename it to ids.txt
            File tempdest = new File(configFilePath + File.separator + "tempIAids.txt");
            try {
                in = new FileInputStream(inputFile);
                out = new FileOutputStream(tempdest);
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, so the loop copies 1 KB chunks until then; a
                // chunk may be shorter, hence the len argument.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                // Both streams are closed before the rename so the copy is complete; the finally
                // block closes them again and any failure there also makes the result false.
                in.close();
                out.close();

                if (!tempdest.renameTo(new File(configFilePath + File.separator + "ids.txt"))) {
                    indexed = false;
                }
                tempdest.delete();
            } catch (FileNotFoundException e) {
                indexed = false;
            } catch (IOException e) {
                indexed = false;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        indexed = false;
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        indexed = false;
                    }
                }
            }
        }
        return indexed;
    }

    /**
     * Lines that are blank or start with "#" or "//" after trimming are skipped, as the file
     * connector skips them.
     */
    private int countLines(File filename) throws IOException {
        int count = 0;
        BufferedReader bufferedReader = new BufferedReader(new FileReader(filename));
        try {
            String id;
            while ((id = bufferedReader.readLine()) != null) {
                id = id.trim();
                if (id.length() == 0 || id.startsWith("#") || id.startsWith("//")) {
                    continue;
                } else {
                    count++;
                }
            }
        } finally {
            bufferedReader.close();
        }
        return count;
    }

    /**
     * Calls createWaterMarkTypeIfNeeded before querying, then searches dm_ftwatermark objects in
     * /System/<agent instance name>. Ordering by r_modify_date descending puts the most recently
     * modified watermark first.
     */
    private IDfSysObject getWaterMarkObject(IDfSession session, String agentInstanceName)
            throws DfException {
        IDfSysObject waterMark = null;
        SysObjectWaterMark waterMarkObj = new SysObjectWaterMark();
        waterMarkObj.createWaterMarkTypeIfNeeded(session);

        String qry = "dm_ftwatermark where FOLDER('/System/" + escapeDql(agentInstanceName) + "') order by r_modify_date desc";
        waterMark = (IDfSysObject) session.getObjectByQualification(qry);
        return waterMark;
    }

    // doubles single quotes so the value can be placed inside a DQL string literal
    private static String escapeDql(String value) {
        // A null value is passed through unchanged; example: O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Adjusts the log4j backup index for the mode first. In REINDEXING mode it also gets a
     * session, checks any configured migration type and creates the high water mark before
     * starting the agent; other modes go straight to the agent start. The session exists only in
     * REINDEXING mode and is released in finally.
     */
    public void indexAgentStart(IDfSessionManager sessionManager, String docbaseName, String mode)
            throws Exception {
        setMaxBackupIndexIfNeeded(mode);
        SysObjectWaterMark waterMarkObj = null;
        DfLogger.info(FtIndexAgent.class, "DM_INDEX_AGENT_START",
                null, null);
        IDfSession session = null;
        try {
            // create wartermark object if it does not exist (if necessary)
            if (mode.equalsIgnoreCase("REINDEXING")) {
                session = sessionManager.getSession(docbaseName);
                String userName = session.getLoginUserName();
                //Check to see if type_base migration is required
                String migrationType = m_indexAgentconfig.getTypeBaseMigrationTypeName();

                // A configured migration type must exist and be dm_acl, dm_group or a subtype of
                // dm_sysobject; otherwise an error is logged and a plain Exception stops the start
                // before any watermark is created.
                if (migrationType != null && migrationType.length() > 0) {
                    IDfType migType = session.getType(migrationType);
                    if (migType == null) {
                        DfLogger.error(this, "DM_INDEX_AGENT_START_BAD_MIGRATION_TYPE: " + migrationType, null, null);
                        throw new Exception("Invalid Migration Type is specified in indexagent.xml: " + migrationType);
                    } else if (!migType.isTypeOf("dm_sysobject") &&
                            !migrationType.equals("dm_acl") &&
                            !migrationType.equals("dm_group")) {
                        DfLogger.error(this, "DM_INDEX_AGENT_START_UNSUPPORTED_MIGRATION_TYPE: " + migrationType, null, null);
                        throw new Exception("Unsupported Migration Type is specified in indexagent.xml: " + migrationType);
                    } else {
                        waterMarkObj = new SysObjectWaterMark(migrationType);
                    }
                } else {
                    waterMarkObj = new SysObjectWaterMark();
                }

                waterMarkObj.createWaterMarkTypeIfNeeded(session);
                String ftUser = m_indexAgentconfig.getFulltextIndexUser();
                // An unset or empty full-text user falls back to dm_fulltext_index_user.
                if (ftUser == null || ftUser.length() == 0) ftUser = "dm_fulltext_index_user";
                // mark the current object position
                waterMarkObj.createHighWaterMarkObject(session, userName, m_indexAgentconfig.getIndexAgentName(), ftUser);
            }
            // call to index agent module
            m_indexAgent.start(sessionManager, docbaseName, m_indexAgentconfig.getIndexAgentName(), mode);
        } catch (IndexAgentException e) {
            // IndexAgentException and DfException are rethrown unchecked; the Exceptions for bad
            // migration types propagate as they are.
            throw new RuntimeException(e);
        } catch (DfException e) {
            throw new RuntimeException(e);
        } finally {
            if (session != null)
                sessionManager.release(session);
        }
    }


    // this method will return detail status in form of HTML
    public String getDetailStatus() throws IndexAgentException {
        // The web application root is the config path cut at its first "WEB-INF". Example:
        // "/app/ia/WEB-INF/classes" gives "/app/ia/", and the stylesheet path becomes
        // "/app/ia/IndexAgentStatusForDSS.xsl". The path must contain WEB-INF, otherwise indexOf
        // gives -1 and substring throws.
        IServletMethods statusInstance = ServletMethodsImpl.getInstance();
        String configFilePath = m_indexAgentconfig.getConfigFilePath();
        String jspFilePath = configFilePath.substring(0, configFilePath.indexOf(WEBINFO));
        statusInstance.init(jspFilePath + DSSIASTATUS);
        return ServletMethodsImpl.getInstance().getStatusHTML(m_indexAgent);
    }


    /**
     * Does nothing if the agent is already running. Otherwise it stores the mode in the shared
     * config, which the two-argument start reads later, and then runs the full start sequence.
     */
    public void start(IDfSessionManager sessionManager, String docbaseName, String mode)
            throws IndexAgentException, Exception {
        if (!m_indexAgent.isStarted()) {
            m_indexAgentconfig.setMode(mode);
            indexAgentStart(sessionManager, docbaseName, mode);
        }

    }

    /**
     * Uses the mode already stored in config and skips the log4j, migration-type and watermark
     * steps of the three-argument start.
     */
    public void start(IDfSessionManager sessionManager, String docbaseName)
            throws IndexAgentException {
        if (!m_indexAgent.isStarted()) {
            indexAgentStart(sessionManager, docbaseName);
        }
    }

    public boolean isStarted() throws IndexAgentException {
        return m_indexAgent.isStarted();
    }

    public void shutdown() {
        DfLogger.info(this, "DM_INDEX_AGENT_I_SERVLET_SHUTDOWN",
                null, null);
        try {
            m_indexAgent.shutdown();
        } catch (IndexAgentException e) {
            throw new RuntimeException(e);
        }
    }

    public long getInitialCount(IDfSession session) throws DfException {
        // Reads the number after the "TotalDocs" token in the current queue item's message.
        return getDocumentCount(session, "TotalDocs");
    }

    public long getCurrentDocumentCount(IDfSession session)
            throws DfException {
        // Reads the number after the "ProcessedDocs" token in the current queue item's message.
        return getDocumentCount(session, "ProcessedDocs");
    }

    public long getErrorCount() throws IndexAgentException {
        // Returns 0 when the agent status has no "Errors Count" value.
        return getCount("Errors Count");
    }

    public List getStatus() throws IndexAgentException {
        // Holds two strings: all-time averages first, then current averages, each in getAverages'
        // "name: value," form.
        List status = new ArrayList();
        status.add(getAverages("All Averages"));
        status.add(getAverages("Current Averages"));
        return status;
    }

    public Document getIndexAgentStatus() throws IndexAgentException {
        return m_indexAgent.status();
    }

    public long getWarningCount() throws IndexAgentException {
        return getCount("Warnings Count");
    }

    public String getLogFilePath() {
        // When several root appenders write to files, the last one listed wins; the result is null
        // when none is a FileAppender.
        Enumeration loggerEnum = DfLogger.getRootLogger().getAllAppenders();
        String file = null;
        while (loggerEnum.hasMoreElements()) {
            Object appender = loggerEnum.nextElement();
            if (appender instanceof FileAppender) {
                file = ((FileAppender) appender).getFile();
            }
        }
        return file;
    }

    private void indexAgentStart(IDfSessionManager sessionManager,
                                 String docbaseName) {
        DfLogger.info(FtIndexAgent.class,
                "DM_INDEX_AGENT_START", null, null);
        try {
            // MIGRATION starts the agent without an agent name, and every other mode passes the
            // configured name.
            if (m_indexAgentconfig.getMode().equalsIgnoreCase("MIGRATION")) {
                m_indexAgent.start(sessionManager, docbaseName);

            } else {
                m_indexAgent.start(sessionManager, docbaseName,
                        m_indexAgentconfig.getIndexAgentName());

            }
        } catch (IndexAgentException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Asks DOMUtils for the "value" node matching attributeType in a fresh status document, and
     * returns 0 when none is found. The text is parsed as a BigInteger and narrowed with
     * longValue, so non-numeric text throws NumberFormatException.
     */
    private long getCount(String attributeType) throws IndexAgentException {
        Document status = m_indexAgent.status();
        Element element = (Element) DOMUtils.findFirstDescendentNode(
                status, "value", "name", attributeType, 0);
        if (element == null) {
            return 0;
        }

        return new BigInteger(DOMUtils.getChildText(element)).longValue();

    }

    /**
     * Splits the message on whitespace and takes the token after each case-insensitive match of
     * the keyword, so the last match wins. Example: "TotalDocs 120 ProcessedDocs 45" with
     * "ProcessedDocs" gives 45. A keyword as the final token makes nextToken throw.
     */
    private long getDocumentCount(IDfSession session, String type)
            throws DfException {
        String message = FullTextObjects.getMessageFromCurrentQueueItem(session);
        if (Utils.isNull(message)) {
            return 0;
        }
        StringTokenizer tokenizer = new StringTokenizer(message);
        long count = 0;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.equalsIgnoreCase(type)) {
                count = new BigInteger(tokenizer.nextToken()).longValue();
            }
        }
        return count;
    }

    /**
     * Builds "name: text," for each child of the matching resource node, keeping the trailing
     * comma, e.g. "rate: 12,latency: 3,". It returns "" when the resource is missing. Every child
     * node must be an Element or the cast throws.
     */
    private String getAverages(String type) throws IndexAgentException {
        Document status = m_indexAgent.status();
        StringBuffer buf = new StringBuffer();
        Element element = (Element) DOMUtils.findFirstDescendentNode(
                status, "resource", "name", type, 0);
        if (element == null) {
            return buf.toString();
        }

        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            buf.append(((Element) list.item(i)).getAttribute("name"));
            buf.append(": ");
            buf.append(DOMUtils.getChildText(
                    (Element) list.item(i)));
            buf.append(",");
        }

        return buf.toString();
    }

    /**
     * NORMAL mode lowers the setting to 5 only when it is exactly 1000, and other modes raise any
     * value below 1000 to 1000. Example: 5 under REINDEXING becomes 1000, while 20 under NORMAL
     * stays 20. Failures only log a warning, so a start goes on whatever happens here.
     */
    private void setMaxBackupIndexIfNeeded(String mode) {
    	String log4jFilePath  = m_indexAgentconfig.getConfigFilePath() + File.separator + "log4j.properties";
    	Properties log4jProperty = new Properties();
    	try {
    		InputStream in = new FileInputStream(log4jFilePath);
    		try { log4jProperty.load(in); } finally { in.close(); }
    		String backupSetting = log4jProperty.getProperty(MAXBACKUPINDEXSTR);
    		if ( null == backupSetting ) {
    			DfLogger.warn(this, MAXBACKUPINDEXSTR + " is not found in " + log4jFilePath, null, null);
    			return;
    		}
    		int maxBackup = Integer.parseInt(backupSetting);
    		if(mode.equalsIgnoreCase("NORMAL")) { // set to 5
    			if ( maxBackup == MAXBACKUPFORMIGRATION ) {
    				log4jProperty.setProperty(MAXBACKUPINDEXSTR, Integer.toString(MAXBACKUPFORNORMAL));
    				// Properties.store rewrites the whole file from the loaded map, so the file's
    				// original comments and line order are not kept.
    				OutputStream out = new FileOutputStream(log4jFilePath);
    				try { log4jProperty.store(out, null); } finally { out.close(); }
         			DfLogger.info(this, "Set " + MAXBACKUPINDEXSTR + " to " + MAXBACKUPFORNORMAL + " in " + log4jFilePath, null, null);
    			}
        	} else {
        		if ( maxBackup < MAXBACKUPFORMIGRATION ) {
        			log4jProperty.setProperty(MAXBACKUPINDEXSTR, Integer.toString(MAXBACKUPFORMIGRATION));
    				OutputStream out = new FileOutputStream(log4jFilePath);
    				try { log4jProperty.store(out, null); } finally { out.close(); }
         			DfLogger.info(this, "Set " + MAXBACKUPINDEXSTR + " to " + MAXBACKUPFORMIGRATION + " in " + log4jFilePath, null, null);
        		}
        	}
        } catch (FileNotFoundException e) {
        	DfLogger.warn(this, log4jFilePath + " is not found.", null, null);
        } catch (Exception e) {
        	DfLogger.warn(this, "No update on " + log4jFilePath, null, null);
        }
        
    }
    
    /**
     * Only checks whether ids.txt exists in the config directory, which is the name both
     * indexSelectedIDs methods rename their temporary file to.
     */
    public boolean isFileActivityRunning() {
        boolean isFileModeRunning = false;
        String configFilePath = m_indexAgentconfig.getConfigFilePath();
        File idfile = new File(configFilePath + File.separator + "ids.txt");
        if (idfile.exists()) {
            isFileModeRunning = true;
        }
        return isFileModeRunning;
    }

    public String getMigrationTypeIfAny() throws BadConfigException {
        return m_indexAgentconfig.getTypeBaseMigrationTypeName();
    }

    /**
     * Copies DocbaseReindexConnector's static counters onto the newest watermark and saves it, and
     * does nothing while no item has been processed. A version mismatch repeats the fetch and
     * save, for at most five attempts; any other DfException is only logged, so callers never see
     * a failure.
     */
    public void updateWMStatus(IDfSession session, String indexAgentName) {
        IDfSysObject waterMark = null;
        int retryCnt = 0;
        boolean retry = false;
        do {
            retry = false;
            try {
                // The watermark is fetched again on each attempt, so a retry saves onto the newest
                // stored version rather than the stale object.
                waterMark = getWaterMarkObject(session, indexAgentName);

                if (waterMark != null) {
                    if (DocbaseReindexConnector.processedItems > 0) {
                        waterMark.setInt("processed_count", DocbaseReindexConnector.processedItems);
                        waterMark.setInt("success_docs", DocbaseReindexConnector.doneItems);
                        waterMark.setInt("warning_count", DocbaseReindexConnector.warningItems);
                        waterMark.setInt("failed_count", DocbaseReindexConnector.failedItems);
                        waterMark.setInt("filtered_count", DocbaseReindexConnector.filteredItems);
                        waterMark.save();
                    }
                }
            } catch (DfException e) {
                if (WaterMark.isVersionMismatch(e)) {
                    // retryCnt reaches 5 on the fifth failed attempt, which logs a warning and
                    // ends the loop.
                    if (++retryCnt < 5) {
                        // retry on version mismatch
                        retry = true;
                        DfLogger.info(this, "Retry save operation on m_waterMark with retry count " + retryCnt + ".",
                                null, null);
                    }
                    else {
                        DfLogger.warn(this, "Retry save operation failed on water mark object", null, null);
                    }
                } else {
                    DfLogger.warn(this, "updateWMStatus call fails", new String[]{e.getMessage()}, null);
                }
            }
        } while (retry);


    }

    /**
     * Set by both indexSelectedIDs methods and read by selectedIDProcessStatus to decide whether a
     * selected-ID run is still in progress.
     */
    private int m_totalSelectedIDs = 0;
    /**
     * Summary label that names the query or input file of the last selected-ID run; it becomes the
     * first status slot.
     */
    private String m_selectIDStr = null;

    private IndexAgent m_indexAgent;
    private static String WEBINFO = "WEB-INF";
    private static String DSSIASTATUS = "IndexAgentStatusForDSS.xsl";
    /**
     * Static, so the configuration loaded by the constructor is shared across the class and read
     * by nearly every method.
     */
    private  static IFtIndexAgentConfig m_indexAgentconfig = null;

    /**
     * Backup counts for the F1 appender: 5 in NORMAL mode, and 1000 in any other mode.
     */
    private static int MAXBACKUPFORNORMAL    = 5;
    private static int MAXBACKUPFORMIGRATION = 1000;
    private static String MAXBACKUPINDEXSTR  = "log4j.appender.F1.MaxBackupIndex";

    /**
     * Singleton holder filled by getInstance on first use.
     */
    private static FtIndexAgent INSTANCE = null;


    private static final String DMWATERMARKTYPE = "dm_ftwatermark";

}
