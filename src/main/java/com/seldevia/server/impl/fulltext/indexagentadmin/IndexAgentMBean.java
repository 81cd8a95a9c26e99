/*
 * Exposes a full-text index agent to JMX clients as a dynamic MBean that broadcasts notifications.
 * Clients read attributes, change the log level and a few other values, and invoke operations that
 * start or stop the agent, read its log file or build a status report. getInstance creates the
 * single instance, and connect must then supply a session manager, since each call that reaches
 * the agent or its configuration borrows a repository session from it and releases it afterwards.
 * Incoming attribute and operation names are matched against the string constants at the end of
 * the class. Successful operations and setAttributes batches send numbered notifications.
 */
package com.seldevia.server.impl.fulltext.indexagentadmin;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.context.BadConfigException;
import com.seldevia.server.impl.fulltext.indexagent.core.DOMSerializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.OperationsException;
import javax.management.ReflectionException;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenMBeanConstructorInfo;
import javax.management.openmbean.OpenMBeanConstructorInfoSupport;
import javax.management.openmbean.OpenMBeanInfoSupport;
import javax.management.openmbean.OpenMBeanOperationInfo;
import javax.management.openmbean.OpenMBeanOperationInfoSupport;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenMBeanParameterInfoSupport;
import javax.management.openmbean.SimpleType;

import org.apache.log4j.Level;
import org.w3c.dom.Document;

public class IndexAgentMBean implements IndexAgentMBeanMBean, NotificationBroadcaster, DynamicMBean {
    // ** Standard Methods **
    public static IndexAgentMBean getInstance(String strDocbase) {
        // Lazily creates the single shared instance the first time a non-null repository name
        // arrives. Later calls return that instance and ignore their argument. A call with null
        // before any instance exists returns null. A failing constructor is rethrown unchecked
        // with its cause attached.
        if ((s_ourInstance == null) && (strDocbase != null)) {
            try {
                s_ourInstance = new IndexAgentMBean(strDocbase);
            } catch (Exception e) {
                throw new RuntimeException("Exception creating Index Agent MBean", e);
            }
        }
        return s_ourInstance;
    }

    /**
     * The metadata is built first. m_adminAgent is already set here because field initializers run
     * before the constructor body, so a null or empty name can fall back to the admin agent's
     * repository name.
     */
    private IndexAgentMBean(String strDocbase) throws Exception {
        initMBeanInfo();
        if (strDocbase != null && strDocbase.length() > 0) {
            m_strDocbase = strDocbase;
        } else {
            m_strDocbase = m_adminAgent.getRepositoryName();
        }
    }

    /**
     * Must run before any attribute or operation that needs a session, because getSession returns
     * null until the manager is stored here. The name and MBean type come from the agent
     * configuration, so each of the two configuration reads here already borrows and releases a
     * session through the new manager. If the configuration cannot be obtained,
     * getFtIndexAgentConfig returns null and connect fails with an exception.
     */
    public void connect(IDfSessionManager sessionManager) throws Exception {
        // set the session manager
        m_sessionManager = sessionManager;
        String strIndexAgentName = getFtIndexAgentConfig().getIndexAgentName();
        setName(strIndexAgentName);
        String strMBeanType = getFtIndexAgentConfig().getIndexAgentMBeanType();
        setType(strMBeanType);
    }

    /**
     * Returns null when no session is available or the admin agent reports a bad configuration.
     * The configuration error is only printed, so callers such as getStatus and getLogFileName see
     * a null agent rather than an exception. The session is released in the finally block whether
     * or not the lookup succeeded.
     */
    protected FtIndexAgent getFtIndexAgent() {
        FtIndexAgent ftIndexAgent = null;
        IDfSession session = getSession();
        try {
            if (session != null) {
                ftIndexAgent = m_adminAgent.getFtIndexAgent(session);
            }
        } catch (BadConfigException e) {
            try {
                throw new Exception(e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            releaseSession(session);
        }
        return ftIndexAgent;
    }

    /**
     * Same borrow-and-release pattern as getFtIndexAgent, returning null on a missing session or a
     * bad configuration. switchMode calls this several times in a row, and each call borrows and
     * releases a session of its own.
     */
    protected IFtIndexAgentConfig getFtIndexAgentConfig() {
        IFtIndexAgentConfig ftIndexAgentConfig = null;
        IDfSession session = getSession();
        try {
            if (session != null) {
                ftIndexAgentConfig = m_adminAgent.getFtIndexAgentConfig(session);
            }
        } catch (BadConfigException e) {
            try {
                throw new Exception(e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            releaseSession(session);
        }
        return ftIndexAgentConfig;
    }

    /**
     * Tolerates a null session, which getSession returns when no manager is set or the lookup
     * fails, so the finally blocks can call it unconditionally.
     */
    private void releaseSession(IDfSession session) {
        if (session != null && m_sessionManager != null) {
            m_sessionManager.release(session);
        }
    }

    /**
     * Asks the manager for a session on the stored repository. Any failure is printed and yields
     * null, so every caller checks for null before use.
     */
    protected IDfSession getSession() {
        IDfSession session = null;
        try {
            if (m_sessionManager != null) {
                session = m_sessionManager.getSession(m_strDocbase);
            }
        } catch (Exception e) {
            System.out.println("Unable to get the session: " + e.getMessage() + "\n");
            e.printStackTrace();
        }
        return session;
    }

    // IndexAgent Specific Methods

    // isDctmMBean
    public Boolean isDctmMBean() {
        return true;
    }

    // Name
    public String getName() {
        return m_strName;
    }

    /**
     * Private setter: only connect assigns the name, from the agent configuration, replacing the
     * default "Index Agent".
     */
    private void setName(String strName) {
        m_strName = strName;
    }

    // Description
    public String getDescription() {
        return MBEAN_DESCRIPTION;
    }

    // Type
    public String getType() {
        return m_strType;
    }

    /**
     * Like setName, only connect sets the type, replacing the default "IndexAgent".
     */
    private void setType(String strType) {
        m_strType = strType;
    }

    // Locale
    public String getLocale() {
        return m_strLocale;
    }

    /**
     * Null or empty values are ignored, so the previous locale stays in effect. The field starts
     * as null until a non-empty value arrives, normally through setAttribute.
     */
    public void setLocale(String strLocale) {
        if (strLocale != null && strLocale.length() > 0) {
            m_strLocale = strLocale;
        }
    }

    // Status
    public String getStatus() {
        // Any exception turns into "n/a" instead of propagating. This includes the
        // NullPointerException raised when getFtIndexAgent returns null before connect or on a bad
        // configuration. start and stop compare this string against the Started and Stopped
        // constants.
        String strStatus = null;
        try {
            if (getFtIndexAgent().isStarted()) {
                strStatus = STATUS_STARTED;
            } else {
                strStatus = STATUS_STOPPED;
            }
        } catch (Exception e) {
            strStatus = NA;
        }
        return strStatus;
    }

    // HeartbeatNotificationInterval
    public Integer getHeartbeatNotificationInterval() {
        return m_intHeartbeatInterval;
    }

    /**
     * The value is only stored and returned; nothing in this class schedules anything from it.
     */
    public void setHeartbeatNotificationInterval(Integer intInterval) {
        m_intHeartbeatInterval = intInterval;
    }

    // LogFileName
    public String downloadLogFile() {
        // Reads the whole log file line by line, so every line ends in a single newline whatever
        // terminator the file used. A missing file gives an empty string, and a read error gives a
        // partial string rather than an exception. The reader is closed after the loop and again
        // in the finally block.
        StringBuffer bufFile = new StringBuffer();
        File logFile = new File(getLogFileName());
        if (logFile.exists()) {
            String strLine = null;
            BufferedReader fileIn = null;
            try {
                // open log file for reading
                fileIn = new BufferedReader(new FileReader(getLogFileName()));
                while ((strLine = fileIn.readLine()) != null) {
                    bufFile.append(strLine).append('\n');
                }
                fileIn.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileIn != null) {
                    try {
                        fileIn.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return bufFile.toString();
    }

    /**
     * The path comes from the running agent on each call. With no agent (before connect or on a
     * bad configuration) this throws a NullPointerException, which getAttribute turns into
     * AttributeNotFoundException.
     */
    public String getLogFileName() {
        return getFtIndexAgent().getLogFilePath();
    }

    // LogFileSize
    public Long getLogFileSize() {
        // Size in bytes from File.length, or 0 when the file does not exist. getLastLogFileLines
        // also uses it as the read-ahead limit of its mark.
        long lngLogFileSize = 0;
        File logFile = new File(getLogFileName());
        if (logFile.exists()) {
            lngLogFileSize = logFile.length();
        }
        return lngLogFileSize;
    }

    // LogLevel
    public String getLogLevel() {
        // Reports the root logger's effective level, not the string stored by setLogLevel, so an
        // unrecognised value passed to the setter never shows up here.
        return DfLogger.getRootLogger().getEffectiveLevel().toString();
    }

    /**
     * Matching is exact and case-sensitive against All, DEBUG, INFO, WARN, ERROR and FATAL. Any
     * other non-empty string is stored in m_strLogLevel but leaves the root logger unchanged, and
     * null or empty is ignored entirely. For example, "WARN" sets Level.WARN, while "warn" changes
     * nothing.
     */
    public void setLogLevel(String strLevel) {
        if (strLevel != null && strLevel.length() > 0) {
            m_strLogLevel = strLevel;
            if (strLevel.equals(ALL)) {
                DfLogger.getRootLogger().setLevel(Level.ALL);
            } else if (strLevel.equals(LOG_DEBUG)) {
                DfLogger.getRootLogger().setLevel(Level.DEBUG);
            } else if (strLevel.equals(LOG_INFO)) {
                DfLogger.getRootLogger().setLevel(Level.INFO);
            } else if (strLevel.equals(LOG_WARN)) {
                DfLogger.getRootLogger().setLevel(Level.WARN);
            } else if (strLevel.equals(LOG_ERROR)) {
                DfLogger.getRootLogger().setLevel(Level.ERROR);
            } else if (strLevel.equals(LOG_FATAL)) {
                DfLogger.getRootLogger().setLevel(Level.FATAL);
            }
        }
    }

    // LogLevelsList
    public String[] getLogLevelsList() {
        return m_arrLogLevels;
    }

    // IsLogLevelLinesEnabled
    public Boolean getIsLogLevelLinesEnabled() {
        return true;
    }

    // ShowLinesList
    public String[] getShowLinesList() {
        return m_arrShowLines;
    }

    // NoOfLinesList
    public String[] getNoOfLinesList() {
        return m_arrNoOfLines;
    }

    // GetLogFileLines
    public String getLogFileLines(String strLevel, String strPosition, Integer intLines) {
        // strPosition must be non-null, since equals is called on it. "All" returns every matching
        // line and never reads intLines. "First" and "Last" unbox intLines and need it to be
        // positive. Any other position, or a count of 0 or less, returns null.
        String strLines = null;
        if (strPosition.equals(ALL)) {
            strLines = getLogFileLines(strLevel);
        } else if (strPosition.equals(FIRST) && intLines > 0) {
            strLines = getFirstLogFileLines(strLevel, intLines);
        } else if (strPosition.equals(LAST) && intLines > 0) {
            strLines = getLastLogFileLines(strLevel, intLines);
        }
        return strLines;
    }

    /**
     * A non-empty level other than "All" keeps only lines that contain that text anywhere, so
     * "ERROR" also matches a line whose message merely mentions ERROR. A null or empty level, or
     * "All", keeps every line.
     */
    protected String getLogFileLines(String strLevel) {
        StringBuffer bufLines = new StringBuffer();
        File logFile = new File(getLogFileName());
        if (logFile.exists()) {
            String strLine = null;
            BufferedReader fileIn = null;
            try {
                // open log file for reading
                fileIn = new BufferedReader(new FileReader(getLogFileName()));
                while ((strLine = fileIn.readLine()) != null) {
                    if (strLevel != null && strLevel.length() > 0 && !strLevel.equals(ALL)) {
                        if (strLine.contains(strLevel)) {
                            bufLines.append(strLine).append('\n');
                        }
                    } else {
                        bufLines.append(strLine).append('\n');
                    }
                }
                fileIn.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileIn != null) {
                    try {
                        fileIn.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return bufLines.toString();
    }

    protected String getFirstLogFileLines(String strLevel, int intNoOfLines) {
        StringBuffer bufLines = new StringBuffer();
        File logFile = new File(getLogFileName());
        if (logFile.exists()) {
            String strLine = null;
            BufferedReader fileIn = null;
            try {
                // open log file for reading
                fileIn = new BufferedReader(new FileReader(getLogFileName()));
                int i = 0;
                while (i < intNoOfLines && (strLine = fileIn.readLine()) != null) {
                    if (strLevel != null && strLevel.length() > 0 && !strLevel.equals(ALL)) {
                        if (strLine.contains(strLevel)) {
                            bufLines.append(strLine).append('\n');
                            i++;
                        }
                    } else {
                        bufLines.append(strLine).append('\n');
                        i++;
                    }
                }
                fileIn.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileIn != null) {
                    try {
                        fileIn.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return bufLines.toString();
    }

    protected String getLastLogFileLines(String strLevel, int intNoOfLines) {
        StringBuffer bufLines = new StringBuffer();
        File logFile = new File(getLogFileName());
        if (logFile.exists()) {
            String strLine = null;
            LineNumberReader fileIn = null;
            try {
                // obtain log file size and current line number
                fileIn = new LineNumberReader(new FileReader(getLogFileName()));
                long lngFileSize = getLogFileSize();
                // The mark's read-ahead limit is the file size, so reset still works after the
                // whole file has been skipped. The long size is narrowed to int for mark.
                fileIn.mark((int) lngFileSize);
                long lngFilePos = fileIn.skip(lngFileSize);
                // An empty file skips nothing, so no lines are returned.
                if (lngFilePos > 0) {
                    // LineNumberReader counts the line terminators passed during the skip. The
                    // later passes use this count as the last line number.
                    int intLastLine = fileIn.getLineNumber();
                    // Rewinds to the start mark. LineNumberReader also restores its line number to
                    // the value it had at the mark, 0 here.
                    fileIn.reset();
                    int intStartLine = 0;
                    int intLevelLines = 0;
                    int intStartLevelLines = 0;
                    if (strLevel != null && strLevel.length() > 0 && !strLevel.equals(ALL)) {
                        // Counts the matching lines up to the last counted line number, without
                        // keeping any text.
                        while (fileIn.getLineNumber() < intLastLine && (strLine = fileIn.readLine()) != null) {
                            if (strLine.contains(strLevel)) {
                                intLevelLines++;
                            }
                        }
                        if (intLevelLines > intNoOfLines) {
                            intStartLevelLines = intLevelLines - intNoOfLines;
                        }
                        // Second rewind, so the final pass starts again from the first line.
                        // intStartLine stays 0 on this path because the match count, not the line
                        // count, picks the starting point.
                        fileIn.reset();
                    } else if (intLastLine > intNoOfLines) {
                        intStartLine = intLastLine - intNoOfLines;
                    }
                    // i counts every line read and j counts only matching lines. A line is kept
                    // once i passes intStartLine and, with a filter, once j passes
                    // intStartLevelLines.
                    int i = 0;
                    int j = 0;
                    while ((strLine = fileIn.readLine()) != null) {
                        i++;
                        if (i > intStartLine) {
                            if (strLevel != null && strLevel.length() > 0 && !strLevel.equals(ALL)) {
                                if (strLine.contains(strLevel)) {
                                    j++;
                                    if (j > intStartLevelLines) {
                                        bufLines.append(strLine).append('\n');
                                    }
                                }
                            } else {
                                bufLines.append(strLine).append('\n');
                            }
                        }
                    }
                }
                fileIn.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileIn != null) {
                    try {
                        fileIn.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return bufLines.toString();
    }

    // Mode
    public String getMode() {
        // Starts as "n/a". With no session it reports "Stopped", since no agent can be reached.
        // Any exception from the admin agent also gives "n/a". The session is released in the
        // finally block.
        String strMode = NA;
        IDfSession session = getSession();
        try {
            if (session != null) {
                strMode = m_adminAgent.getMode(session);
            } else {
                strMode = STATUS_STOPPED;
            }
        } catch (Exception e) {
            strMode = NA;
        } finally {
            releaseSession(session);
        }
        return strMode;
    }

    // MigrationStatus
    public String getMigrationStatus() {
        // The status is read only in mode "MIGRATION". Otherwise, including when getMode returns
        // "Stopped" or "n/a", it stays "n/a". The current queue item's message is wrapped as "Done
        // (message)" when the task state equals "done" exactly.
        String strMigrationStatus = NA;
        if (getMode().equals("MIGRATION")) {
            IDfSession session = getSession();
            try {
                if (session != null) {
                    strMigrationStatus = FullTextObjects.getMessageFromCurrentQueueItem(session);
                    String strTaskState = FullTextObjects.getTaskState(session);
                    if (strTaskState.equals(DONE)) {
                        strMigrationStatus = "Done (" + strMigrationStatus + ")";
                    }
                }
            } catch (DfException dfe) {
                strMigrationStatus = NA;
                dfe.printStackTrace();
            } finally {
                releaseSession(session);
            }
        }
        return strMigrationStatus;
    }

    // Username
    public String getUsername() {
        return m_strUsername;
    }

    public void setUsername(String strUsername) {
        m_strUsername = strUsername;
    }

    /**
     * Starts the agent only when it reports "Stopped" and connect has supplied a session manager.
     * The agent receives that manager and the repository name so it can open its own sessions. The
     * status is read again and returned, so the caller sees the state after the attempt. An
     * IndexAgentException from the agent propagates, and invoke wraps it in MBeanException.
     */
    public String start() throws IndexAgentException {
        if (getStatus().equals(STATUS_STOPPED) && m_sessionManager != null) {
            System.out.println("starting Index Agent: " + getName() + "...");
            getFtIndexAgent().start(m_sessionManager, m_strDocbase);
            System.out.println("Index Agent started");
        }
        return getStatus();
    }

    /**
     * Shuts the agent down only when it reports "Started". When the status is "Stopped" or "n/a",
     * nothing happens and that status is returned.
     */
    public String stop() {
        if (getStatus().equals(STATUS_STARTED)) {
            System.out.println("stopping Index Agent: " + getName() + "...");
            getFtIndexAgent().shutdown();
            System.out.println("Index Agent stopped");
        }
        return getStatus();
    }

    /**
     * Toggles between NORMAL and MIGRATION, only while the agent is stopped and a session could be
     * borrowed. Any mode other than NORMAL, including "n/a", leads to NORMAL. switchModeTo
     * receives the index server host and base port (read with the held session) and the agent's
     * name, host and HTTP port. The new mode is then read back for the reply. Failures become a
     * message string rather than an exception, and the held session is released after either
     * branch.
     */
    public String switchMode() {
        String strReturn = null;
        IDfSession session = getSession();
        if (getStatus().equals(STATUS_STOPPED) && session != null) {
            try {
                String strNewMode = "NORMAL";
                if (getMode().equals("NORMAL")) {
                    strNewMode = "MIGRATION";
                }
                String strServerHost = getFtIndexAgentConfig().getIndexServerHostname(session);
                String strBasePort = Integer.toString(getFtIndexAgentConfig().getIndexServerBasePort(session));
                String strIndexAgentName = getFtIndexAgentConfig().getIndexAgentName();
                String strIndexAgentHost = getFtIndexAgentConfig().getIndexAgentHost();
                int intHttpPort = getFtIndexAgentConfig().getIndexAgentPort();
                getFtIndexAgentConfig().switchModeTo(strNewMode, session, strServerHost, strBasePort, strIndexAgentName, strIndexAgentHost, intHttpPort);
                strReturn = "Mode is " + getMode();
            } catch (Exception e) {
                strReturn = "Unable to switch mode for Index Agent" + getName() + ": " + e.getMessage();
            }
        } else {
            strReturn = "Cannot switch the mode while the index agent is running.  Stop the index agent and try again.";
        }
        releaseSession(session);
        return strReturn;
    }

    // ShowStatusReport
    public String showStatusReport() {
        // Serialises the agent's status document and turns it into indented text through
        // getResourceItemsData. A document whose root has no children gives an empty string. Any
        // failure, including a null agent, is logged and replaced by a fixed message.
        StringBuffer buf = new StringBuffer();
        try {
            Document dom = getFtIndexAgent().getIndexAgentStatus();
            if (dom != null && dom.getDocumentElement().hasChildNodes()) {
                String strDom = DOMSerializer.domToString(dom);
                buf.append(getResourceItemsData(strDom));
            }
        } catch (Exception e) {
            DfLogger.error(this, "IndexAgentMBean cannot get index agent status: ", new String[]{},
                    e);
            buf.append("Index agent status report is not available");
        }
        return buf.toString();
    }

    /**
     * Scans the serialised XML for each block running from a resource start tag through its
     * closing tag, and formats each block in turn. Each search restarts just after the previous
     * closing tag. The loop stops when no further start or end tag is found or the end index
     * reaches the string length, so a start tag without a closing tag ends the scan.
     */
    private static String getResourceItemsData(String strDom) {
        StringBuffer buf = new StringBuffer();
        int intBegin = 0;
        int intEnd = 0;
        while (intEnd < strDom.length() && (intBegin != -1) && (intEnd != -1)) {
            intBegin = strDom.indexOf(TAG_RESOURCE_BEGIN, intEnd);
            if (intBegin != -1) {
                intEnd = strDom.indexOf(TAG_RESOURCE_END, intBegin);
                if (intEnd != -1 && strDom.length() > intEnd) {
                    intEnd = intEnd + TAG_RESOURCE_END.length();
                    buf.append(getResourceItemData(strDom.substring(intBegin, intEnd)));
                }
            }
        }
        return buf.toString();
    }

    /**
     * Expects the block to open with the resource tag and one quote character around the name. For
     * <resource name="Queue">, the name begins at index 16, one past the 15-character tag prefix.
     * The index of ">" is stepped back one to drop the closing quote, giving "Queue". The text
     * after that quote and ">" goes to getItemData.
     */
    private static String getResourceItemData(String strResourceItem) {
        StringBuffer buf = new StringBuffer();
        int intBegin = TAG_RESOURCE_BEGIN.length();
        if (intBegin != -1) {
            intBegin++;
            int intEnd = strResourceItem.indexOf(TAG_END, intBegin);
            if (intEnd != -1 && strResourceItem.length() > intEnd) {
                intEnd--;
                // Two newlines separate each resource heading from the items of the previous
                // resource.
                buf.append(NEWLINE).append(NEWLINE).append(strResourceItem.substring(intBegin, intEnd));
                buf.append(getItemData(strResourceItem.substring(intEnd + 2, strResourceItem.length())));
            }
        }
        return buf.toString();
    }

    /**
     * For each element carrying a name attribute, the quoted value becomes an indented heading,
     * and the text up to the next "<" becomes its value. For example, <item name="Count">42</item>
     * produces a newline and then "- Count: 42". The next search starts at the "<" of the closing
     * tag. Text is copied exactly as it appears in the serialised string.
     */
    private static String getItemData(String strItem) {
        StringBuffer buf = new StringBuffer();
        int intBegin = 0;
        int intEnd = 0;
        while (intEnd < strItem.length() && (intBegin != -1) && (intEnd != -1)) {
            intBegin = strItem.indexOf(TAG_NAME_BEGIN, intEnd);
            if (intBegin != -1) {
                intBegin = intBegin + TAG_NAME_BEGIN.length() + 1;
                intEnd = strItem.indexOf(TAG_END, intBegin);
                if (intEnd != -1 && strItem.length() > intEnd) {
                    intEnd--;
                    buf.append(NEWLINE).append(INDENT).append(strItem.substring(intBegin, intEnd));
                    // Skips the closing quote and the ">" to reach the element text.
                    intBegin = intEnd + 2;
                    intEnd = strItem.indexOf(TAG_BEGIN, intBegin);
                    // An element with no following "<" gets only its name line, and the -1 also
                    // ends the outer loop.
                    if (intEnd != -1 && strItem.length() > intEnd) {
                        buf.append(SEPARATOR).append(strItem.substring(intBegin, intEnd));
                    }
                }
            }
        }
        return buf.toString();
    }

    /////////////////////////////////////////////////////////////////////////
    // javax.management.DynamicMBean Implementation                        //
    /////////////////////////////////////////////////////////////////////////

    public Object getAttribute(String strAttribute) throws AttributeNotFoundException {
        // Any failure while reading, such as a NullPointerException when no agent is reachable, is
        // reported as AttributeNotFoundException carrying only the attribute name.
        try {
            return getAttributeValue(strAttribute);
        } catch (Exception e) {
            throw new AttributeNotFoundException("Unable to obtain value for attribute: " + strAttribute);
        }
    }

    /**
     * Only the names compared here are readable through JMX. A null or unknown name throws
     * AttributeNotFoundException.
     */
    public Object getAttributeValue(String strAttribute) throws AttributeNotFoundException {
        if (strAttribute != null) {
            if (strAttribute.equals(DESCRIPTION)) {
                return getDescription();
            } else if (strAttribute.equals(STATUS)) {
                return getStatus();
            } else if (strAttribute.equals(MODE)) {
                return getMode();
            } else if (strAttribute.equals(MIGRATIONSTATUS)) {
                return getMigrationStatus();
            } else if (strAttribute.equals(HEARTBEATNOTIFICATIONINTERVAL)) {
                return getHeartbeatNotificationInterval();
            } else if (strAttribute.equals(ISLOGLEVELLINESENABLED)) {
                return getIsLogLevelLinesEnabled();
            } else if (strAttribute.equals(LOGFILENAME)) {
                return getLogFileName();
            } else if (strAttribute.equals(LOGFILESIZE)) {
                return getLogFileSize();
            } else if (strAttribute.equals(LOGLEVEL)) {
                return getLogLevel();
            } else if (strAttribute.equals(LOGLEVELSLIST)) {
                return getLogLevelsList();
            } else if (strAttribute.equals(SHOWLINESLIST)) {
                return getShowLinesList();
            } else if (strAttribute.equals(NOOFLINESLIST)) {
                return getNoOfLinesList();
            }
        }
        throw new AttributeNotFoundException("Attribute not found: " + strAttribute);
    }

    /**
     * Accepts HeartbeatNotificationInterval, Locale and LogLevel, and any other name throws
     * AttributeNotFoundException. The interval is parsed from the value's string form, so "15" and
     * 15 both work, while "abc" raises InvalidAttributeValueException. A null value for any of the
     * three is rejected the same way.
     */
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException {
        if (attribute == null || attribute.getName() == null) {
            throw new AttributeNotFoundException("Attribute not found");
        }
        String strName = attribute.getName();
        Object value = attribute.getValue();
        if (strName.equals(HEARTBEATNOTIFICATIONINTERVAL)) {
            if (value != null) {
                try {
                    int intValue = (new Integer(value.toString())).intValue();
                    setHeartbeatNotificationInterval(intValue);
                } catch (Exception e) {
                    throw new InvalidAttributeValueException("Attribute must be integer");
                }
            } else {
                throw new InvalidAttributeValueException("Cannot set attribute to null");
            }
            return;
        } else if (strName.equals(LOCALE)) {
            if (value != null) {
                try {
                    // Errors from the locale and log-level setters are only printed, so the JMX
                    // caller sees the set as completed.
                    setLocale(value.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                throw new InvalidAttributeValueException("Cannot set attribute to null");
            }
            return;
        } else if (strName.equals(LOGLEVEL)) {
            if (value != null) {
                try {
                    setLogLevel(value.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                throw new InvalidAttributeValueException("Cannot set attribute to null");
            }
        } else {
            throw new AttributeNotFoundException("Attribute not found");
        }
    }

    /**
     * Reads each named attribute through getAttribute. Names that fail are printed and left out,
     * so the result can be shorter than the request. A null or empty array gives an empty list.
     */
    public AttributeList getAttributes(String[] arrAttributes) {
        AttributeList attributeList = new AttributeList();
        if (arrAttributes != null && arrAttributes.length > 0) {
            Object value = null;
            for (int i = 0; i < arrAttributes.length; i++) {
                try {
                    value = getAttribute(arrAttributes[i]);
                    attributeList.add(new Attribute(arrAttributes[i], value));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return attributeList;
    }

    /**
     * Applies the attributes in order and reads each one back, so the result holds the value as
     * read rather than the one supplied. Failed entries are printed and skipped. One change
     * notification follows each non-empty batch, even when every entry failed. Its message is the
     * notification description, ": ", then the successful names joined by commas, such as
     * "LogLevel,HeartbeatNotificationInterval".
     */
    public AttributeList setAttributes(AttributeList attributeList) {
        AttributeList resultList = new AttributeList();
        if (attributeList != null && attributeList.size() > 0) {
            Attribute attribute = null;
            String name = null;
            Object value = null;
            int index = 0;
            StringBuffer attrNames = new StringBuffer();
            for (Iterator i = attributeList.iterator(); i.hasNext();) {
                attribute = (Attribute) i.next();
                try {
                    setAttribute(attribute);
                    name = attribute.getName();
                    value = getAttribute(name);
                    resultList.add(new Attribute(name, value));
                    if (index != 0) {
                        attrNames.append(",");
                    }
                    attrNames.append(name);
                    index++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sendNotification(NotificationTypes.INDEX_AGENT_ATTRIBUTE_CHANGED_NOTIFICATION, NotificationTypes.INDEX_AGENT_ATTRIBUTE_CHANGED_NOTIFICATION.getDescription() + SEPARATOR + attrNames.toString());
        }
        return resultList;
    }

    /**
     * Dispatches on the exact operation name and sends the matching notification only after the
     * operation returns. getLogFileLines needs the signature String, String, Integer: a wrong
     * signature throws ReflectionException, while a right signature with a wrong parameter count
     * returns null without a notification. A start failure becomes MBeanException, an unknown name
     * throws ReflectionException, and a null or empty name returns null.
     */
    public Object invoke(String strOperationName, Object[] params, String[] signatures) throws
            MBeanException, ReflectionException {
        Object object = null;
        if (strOperationName != null && strOperationName.length() > 0) {
            if (strOperationName.equals(DOWNLOADLOGFILE)) {
                object = downloadLogFile();
                sendNotification(NotificationTypes.INDEX_AGENT_DOWNLOAD_LOG_FILES_NOTIFICATION, NotificationTypes.INDEX_AGENT_DOWNLOAD_LOG_FILES_NOTIFICATION.getDescription());
            } else if (strOperationName.equals(GETLOGFILELINES)) {
                if (signatures != null && signatures.length == 3 && signatures[0].equals(TYPE_STRING) &&
                        signatures[1].equals(TYPE_STRING) && signatures[2].equals(TYPE_INTEGER)) {
                    if (params != null && params.length == 3) {
                        // The count is parsed from the parameter's string form, so a non-numeric
                        // value raises NumberFormatException out of invoke.
                        object = getLogFileLines(params[0].toString(), params[1].toString(), new Integer(params[2].toString()));
                        sendNotification(NotificationTypes.INDEX_AGENT_GET_LOG_FILE_LINES_NOTIFICATION, NotificationTypes.INDEX_AGENT_GET_LOG_FILE_LINES_NOTIFICATION.getDescription());
                    }
                } else {
                    throw new ReflectionException(new OperationsException(strOperationName), "Invalid signature for " + strOperationName);
                }
            } else if (strOperationName.equals(START)) {
                try {
                    object = start();
                    sendNotification(NotificationTypes.INDEX_AGENT_STARTED_NOTIFICATION, NotificationTypes.INDEX_AGENT_STARTED_NOTIFICATION.getDescription());
                } catch (IndexAgentException e) {
                    throw new MBeanException(e, "Unable to start index agent: " + e.getMessage());
                }
            } else if (strOperationName.equals(STOP)) {
                object = stop();
                sendNotification(NotificationTypes.INDEX_AGENT_STOPPED_NOTIFICATION, NotificationTypes.INDEX_AGENT_STOPPED_NOTIFICATION.getDescription());
            } else if (strOperationName.equals(SHOWSTATUSREPORT)) {
                object = showStatusReport();
                sendNotification(NotificationTypes.INDEX_AGENT_SHOW_STATUS_REPORT_NOTIFICATION, NotificationTypes.INDEX_AGENT_SHOW_STATUS_REPORT_NOTIFICATION.getDescription());
            } else {
                throw new ReflectionException(new NoSuchMethodException(strOperationName), "Cannot find operation " + strOperationName);
            }
        }
        return object;
    }

    /**
     * Returns the metadata built once in the constructor.
     */
    public MBeanInfo getMBeanInfo() {
        return m_mBeanInfo;
    }

    /////////////////////////////////////////////////////////////////////////
    // javax.management.NotificationBroadcaster Implementation              //
    /////////////////////////////////////////////////////////////////////////

    public MBeanNotificationInfo[] getNotificationInfo() {
        // Taken from the same metadata, so listeners see the notification types that
        // sendNotification emits.
        return m_mBeanInfo.getNotifications();
    }

    //
    // Delegate the notification functionality to a notification broadcaster support object
    //
    private NotificationBroadcasterSupport m_notificationBroadcasterSupport = new NotificationBroadcasterSupport();

    /**
     * Listener bookkeeping and delivery are delegated to the broadcaster support object, which
     * sendNotification also uses.
     */
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) {
        m_notificationBroadcasterSupport.addNotificationListener(listener, filter, handback);
    }

    public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
        m_notificationBroadcasterSupport.removeNotificationListener(listener);
    }

    /**
     * Builds the open MBean metadata: twelve attributes, one constructor, five operations and six
     * notification types. Only LogLevel is marked writable; the rest are read-only. The operation
     * names must equal the strings invoke compares against, such as "Start" and "Show Status
     * Report".
     */
    private void initMBeanInfo() {

        // attributes
        OpenMBeanAttributeInfo[] mBeanAttributeInfo = new OpenMBeanAttributeInfo[12];
        // The three flags are readable, writable and is-getter. Index 8 is the only entry whose
        // writable flag is true.
        mBeanAttributeInfo[0] = new OpenMBeanAttributeInfoSupport("Description", "The description of this Index Agent", SimpleType.STRING, true, false, false);
        mBeanAttributeInfo[1] = new OpenMBeanAttributeInfoSupport("Status", "The status of the Index Agent (started or stopped)", SimpleType.STRING, true, false, false);
        mBeanAttributeInfo[2] = new OpenMBeanAttributeInfoSupport("Mode", "The mode of the Index Agent (normal or migration)", SimpleType.STRING, true, false, false);
        mBeanAttributeInfo[3] = new OpenMBeanAttributeInfoSupport("MigrationStatus", "The migration status (migration mode only)", SimpleType.STRING, true, false, false);
        mBeanAttributeInfo[4] = new OpenMBeanAttributeInfoSupport("HeartbeatNotificationInterval", "Polling interval: must be a positive integer", SimpleType.INTEGER, true, false, false);
        mBeanAttributeInfo[5] = new OpenMBeanAttributeInfoSupport("IsLogLevelLinesEnabled", "Indicates if log file lines can be retrieved by Log Level (true/false)", SimpleType.BOOLEAN, true, false, false);
        mBeanAttributeInfo[6] = new OpenMBeanAttributeInfoSupport("LogFileName", "The name of the log file", SimpleType.STRING, true, false, false);
        mBeanAttributeInfo[7] = new OpenMBeanAttributeInfoSupport("LogFileSize", "The size of the log file", SimpleType.LONG, true, false, false);
        mBeanAttributeInfo[8] = new OpenMBeanAttributeInfoSupport("LogLevel", "The log file log level (All, DEBUG, INFO, WARN ERROR, FATAL", SimpleType.STRING, true, true, false);
        // ArrayType's constructor declares a checked exception, so each array-typed attribute is
        // built in its own try. A failure is printed and leaves that slot null.
        try {
            mBeanAttributeInfo[9] = new OpenMBeanAttributeInfoSupport("LogLevelsList", "Log levels: All, DEBUG, INFO, WARN, ERROR, FATAL", new ArrayType(1, SimpleType.STRING), true, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mBeanAttributeInfo[10] = new OpenMBeanAttributeInfoSupport("ShowLinesList", "Show Lines: All, First, Last", new ArrayType(1, SimpleType.STRING), true, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mBeanAttributeInfo[11] = new OpenMBeanAttributeInfoSupport("NoOfLinesList", "No. of Lines: 10, 25, 50, 100, 500", new ArrayType(1, SimpleType.STRING), true, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // constructor
        OpenMBeanConstructorInfo[] mBeanConstructorInfo = new OpenMBeanConstructorInfo[1];
        // A null parameter array declares a constructor without arguments.
        mBeanConstructorInfo[0] = new OpenMBeanConstructorInfoSupport("Constructor", "Constructs an IndexAgenMBean", null);

        // operations
        OpenMBeanOperationInfo[] mBeanOperationInfo = new OpenMBeanOperationInfo[5];
        // Each operation returns a String and is declared as ACTION_INFO, and a null parameter
        // array means no arguments. The three getLogFileLines parameters are String, String and
        // Integer, matching the check in invoke.
        mBeanOperationInfo[0] = new OpenMBeanOperationInfoSupport("downloadLogFile", "Downloads the log file", null, SimpleType.STRING, MBeanOperationInfo.ACTION_INFO);
        OpenMBeanParameterInfo[] signatures = new OpenMBeanParameterInfo[3];
        signatures[0] = new OpenMBeanParameterInfoSupport("Severity", "The log level severity (All, DEBUG, INFO, WARN, ERROR, FATAL", SimpleType.STRING);
        signatures[1] = new OpenMBeanParameterInfoSupport("First or Last", "'First' or 'Last' lines", SimpleType.STRING);
        signatures[2] = new OpenMBeanParameterInfoSupport("No of Lines", "The Number of Lines (must be a positive integer)", SimpleType.INTEGER);
        mBeanOperationInfo[1] = new OpenMBeanOperationInfoSupport("getLogFileLines", "Gets the log file lines (log level, first/last, no. of lines)", signatures, SimpleType.STRING, MBeanOperationInfo.ACTION_INFO);
        mBeanOperationInfo[2] = new OpenMBeanOperationInfoSupport("Start", "Starts the Index Agent", null, SimpleType.STRING, MBeanOperationInfo.ACTION_INFO);
        mBeanOperationInfo[3] = new OpenMBeanOperationInfoSupport("Stop", "Stops the Index Agent", null, SimpleType.STRING, MBeanOperationInfo.ACTION_INFO);
        mBeanOperationInfo[4] = new OpenMBeanOperationInfoSupport("Show Status Report", "Shows the Index Agent status report", null, SimpleType.STRING, MBeanOperationInfo.ACTION_INFO);

        //
        // notifications
        //
        MBeanNotificationInfo[] mBeanNotificationInfo = new MBeanNotificationInfo[6];
        // Each entry advertises one notification type with the plain Notification class and the
        // type's description, the same values sendNotification later uses.
        mBeanNotificationInfo[0] = new MBeanNotificationInfo(new String[]{NotificationTypes.INDEX_AGENT_ATTRIBUTE_CHANGED_NOTIFICATION.getNotificationType()}, Notification.class.getName(), NotificationTypes.INDEX_AGENT_ATTRIBUTE_CHANGED_NOTIFICATION.getDescription());
        mBeanNotificationInfo[1] = new MBeanNotificationInfo(new String[]{NotificationTypes.INDEX_AGENT_DOWNLOAD_LOG_FILES_NOTIFICATION.getNotificationType()}, Notification.class.getName(), NotificationTypes.INDEX_AGENT_DOWNLOAD_LOG_FILES_NOTIFICATION.getDescription());
        mBeanNotificationInfo[2] = new MBeanNotificationInfo(new String[]{NotificationTypes.INDEX_AGENT_GET_LOG_FILE_LINES_NOTIFICATION.getNotificationType()}, Notification.class.getName(), NotificationTypes.INDEX_AGENT_GET_LOG_FILE_LINES_NOTIFICATION.getDescription());
        mBeanNotificationInfo[3] = new MBeanNotificationInfo(new String[]{NotificationTypes.INDEX_AGENT_STARTED_NOTIFICATION.getNotificationType()}, Notification.class.getName(), NotificationTypes.INDEX_AGENT_STARTED_NOTIFICATION.getDescription());
        mBeanNotificationInfo[4] = new MBeanNotificationInfo(new String[]{NotificationTypes.INDEX_AGENT_STOPPED_NOTIFICATION.getNotificationType()}, Notification.class.getName(), NotificationTypes.INDEX_AGENT_STOPPED_NOTIFICATION.getDescription());
        mBeanNotificationInfo[5] = new MBeanNotificationInfo(new String[]{NotificationTypes.INDEX_AGENT_SHOW_STATUS_REPORT_NOTIFICATION.getNotificationType()}, Notification.class.getName(), NotificationTypes.INDEX_AGENT_SHOW_STATUS_REPORT_NOTIFICATION.getDescription());

        //
        // instantiate the mBean
        //
        m_mBeanInfo = new OpenMBeanInfoSupport(this.getClass().getName(), MBEAN_DESCRIPTION, mBeanAttributeInfo, mBeanConstructorInfo, mBeanOperationInfo, mBeanNotificationInfo);
    }

    /////////////////////////////////////////////////////////////////////////
    // Local Notification Support (Helper Methods)                         //
    /////////////////////////////////////////////////////////////////////////

    protected void sendNotification(NotificationTypes notificationTypes, String strMessage) {
        long lngSequenceNumber;
        // The sequence number is taken and incremented while holding the instance lock, so
        // concurrent senders get distinct, increasing numbers. The int counter is widened to long.
        synchronized (this) {
            lngSequenceNumber = m_intNotificationSequenceNumber++;
        }
        // The notification carries this MBean as its source, the current time in milliseconds and
        // the supplied message.
        Notification notification = new Notification(notificationTypes.getNotificationType(), this, lngSequenceNumber, System.currentTimeMillis(), strMessage);
        m_notificationBroadcasterSupport.sendNotification(notification);
    }

    // Locals
    protected OpenMBeanInfoSupport m_mBeanInfo = null;
    private MBeanNotificationInfo[] m_mBeanNotificationInfo = null;
    /**
     * Set by connect and null until then, which makes getSession return null.
     */
    private IDfSessionManager m_sessionManager = null;

    /**
     * Repository that sessions are requested for, set once in the constructor.
     */
    private String m_strDocbase = null;
    /**
     * Shared admin agent, used with a borrowed session to look up the agent, its configuration and
     * the mode.
     */
    private AdminAgent m_adminAgent = AdminAgent.getInstance();
    protected String m_strName = "Index Agent";
    protected String m_strType = "IndexAgent";
    protected String m_strLocale;
    protected String m_strMode = null;
    /**
     * Next notification sequence number, guarded by synchronized(this) in sendNotification.
     */
    protected int m_intNotificationSequenceNumber = 0;
    protected int m_intHeartbeatInterval = 0;
    private String m_strUsername = "";
    /**
     * Last non-empty value given to setLogLevel, whether or not it was recognised.
     */
    protected String m_strLogLevel;
    protected String m_strLogFileName = null;
    /**
     * Choices offered through LogLevelsList. Each one matches a string that setLogLevel and the
     * line filters accept.
     */
    protected String[] m_arrLogLevels = {ALL, LOG_DEBUG, LOG_INFO, LOG_WARN, LOG_ERROR, LOG_FATAL};
    protected String[] m_arrShowLines = {ALL, FIRST, LAST};
    /**
     * Line counts offered as strings; invoke parses the chosen count back to an Integer.
     */
    protected String[] m_arrNoOfLines = {"10", "25", "50", "100", "500"};
    protected int m_intLogFileLines = 50;
    protected int m_intLogFileSize = 0;

    /**
     * Holds the instance created by getInstance.
     */
    private static IndexAgentMBean s_ourInstance = null;

    /////////////////////////////////////////////////////////////////////////
    // Constants                                                           //
    /////////////////////////////////////////////////////////////////////////

    public final static String MBEAN_DESCRIPTION = "Provides indexing of respository content and metadata";

    // MBean Attributes
    public final static String DESCRIPTION = "Description";
    /**
     * Attribute names that getAttributeValue and setAttribute compare with equals, so they must
     * match the names given in initMBeanInfo exactly.
     */
    public final static String HEARTBEATNOTIFICATIONINTERVAL = "HeartbeatNotificationInterval";
    public final static String ISLOGLEVELLINESENABLED = "IsLogLevelLinesEnabled";
    public final static String LOCALE = "Locale";
    public final static String LOGFILENAME = "LogFileName";
    public final static String LOGFILESIZE = "LogFileSize";
    public final static String LOGLEVEL = "LogLevel";
    public final static String LOGLEVELSLIST = "LogLevelsList";
    public final static String SHOWLINESLIST = "ShowLinesList";
    public final static String NOOFLINESLIST = "NoOfLinesList";

    // Custom API Attribute Names
    public final static String NAME = "Name";
    public final static String STATUS = "Status";
    public final static String MODE = "Mode";
    public final static String MIGRATIONSTATUS = "MigrationStatus";
    public final static String TYPE = "Type";

    // Custom API 'Operations'
    public final static String DOWNLOADLOGFILE = "downloadLogFile";
    /**
     * Operation names compared by invoke. They must equal the operation names declared in
     * initMBeanInfo.
     */
    public final static String GETLOGFILELINES = "getLogFileLines";
    public final static String START = "Start";
    public final static String STOP = "Stop";

    // Misc Values
    public final static String DONE = "done";
    /**
     * Returned when a value cannot be determined, such as a status or mode without a reachable
     * agent.
     */
    public final static String NA = "n/a";

    // Custom Operations
    public final static String SWITCHMODE = "Switch Mode";
    public final static String SHOWSTATUSREPORT = "Show Status Report";

    // Custom Java Types
    public final static String TYPE_BOOLEAN = "java.lang.Boolean";
    /**
     * Class names compared with the signature array passed to invoke.
     */
    public final static String TYPE_INTEGER = "java.lang.Integer";
    public final static String TYPE_STRING = "java.lang.String";
    public final static String TYPE_STRINGARRAY = "java.util.ArrayList";

    public final static String LOCALE_EN_US = "en_us";
    /**
     * Values for the position argument of getLogFileLines. ALL also serves as the level meaning no
     * filter.
     */
    public final static String FIRST = "First";
    public final static String LAST = "Last";
    public final static String ALL = "All";
    public final static String LOG_DEBUG = "DEBUG";
    public final static String LOG_INFO = "INFO";
    public final static String LOG_WARN = "WARN";
    public final static String LOG_ERROR = "ERROR";
    public final static String LOG_FATAL = "FATAL";
    /**
     * Status strings compared by start, stop and switchMode.
     */
    public final static String STATUS_STARTED = "Started";
    public final static String STATUS_STOPPED = "Stopped";
    /**
     * Formatting pieces for the status report: an item line is a newline, "- ", the name, ": " and
     * the value.
     */
    public final static String INDENT = "- ";
    public final static String NEWLINE = "\n";
    public final static String SEPARATOR = ": ";
    public final static String TAG_BEGIN = "<";
    public final static String TAG_END = ">";
    /**
     * getResourceItemData skips this prefix's length plus one quote character to reach the
     * resource name.
     */
    public final static String TAG_RESOURCE_BEGIN = TAG_BEGIN + "resource name=";
    public final static String TAG_RESOURCE_END = "</resource>";
    public final static String TAG_NAME_BEGIN = " name=";
}
