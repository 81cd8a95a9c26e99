/*
 * Builds and maintains a per-agent working directory on local disk. The constructor picks a base
 * folder, which is the given path or else the preference export directory. It creates
 * <base>/IndexAgent/<agent name>/content with a debug subfolder under it, then deletes every plain
 * file left directly in content. Later callers get per-object debug folders with a unique sequence
 * suffix, can map such a folder to a path under the configured remote mount, and can remove
 * content files older than an age cutoff. Folder creation failures are only logged, so the paths
 * are set even when the folders are missing.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.DfPreferences;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

// manages the on disk content area
public final class ContentArea {
    private File   m_contentArea   = null;
    private String m_localPath     = null;
    private File   m_debugArea     = null;
    private String m_debugPath     =null;

    /**
     * Age in milliseconds, compared in clean() against the current time minus a file's
     * lastModified time.
     */
    private long m_cleanUpAgeCutoff;
    private long m_debugSequence = 0;
    /**
     * Synchronized so concurrent callers never get the same number. Counting starts at 0 for each
     * ContentArea and is not stored anywhere, so a new instance reuses suffixes.
     */
    private synchronized long nextDebugSequenceNumber() { return m_debugSequence++; }
    public String getLocalPath() { return m_localPath ; }
    public String getDebugPath() {return m_debugPath;}
    public long getCleanUpAgeCutoff() { return m_cleanUpAgeCutoff; }

    /**
     * Reads the base folder, agent instance name and cleanup interval from the config; the
     * interval becomes the default age cutoff used by clean().
     */
    public ContentArea(final IConfig config)  throws IndexAgentException {
        String localContentArea = config.getLocalContentArea();
        String indexAgentName = config.getAgentInstanceName();
        long cleanUpAgeCutoff = config.getContentCleanInterval();
        init(localContentArea, indexAgentName, cleanUpAgeCutoff);
    }

    public ContentArea(String localContentArea, String indexAgentName, long cleanUpAgeCutoff)  throws IndexAgentException
    {
        init(localContentArea, indexAgentName, cleanUpAgeCutoff);
    }

     private void init(String localContentArea, String indexAgentName,long cleanUpAgeCutoff) throws IndexAgentException {

        m_cleanUpAgeCutoff = cleanUpAgeCutoff;

        File contentAreaParentDir = null;

        DfLogger.debug(this,"localContentArea = " + localContentArea,null,null);
        if (localContentArea != null && localContentArea.length() > 0) {
            // content area provided - use it
            contentAreaParentDir = new File(localContentArea);
        }
        else {
            // no content area provided - use the export directory from the preferences
            String dirPath = DfPreferences.access().getExportDirectory();

            DfLogger.debug(this,"dirPath = " + dirPath,null,null);
            // An export directory of "." becomes the empty string, which new File("") and
            // getAbsolutePath resolve to the working directory. Any other value gets a trailing
            // separator, which File drops when it normalises the path.
            if (dirPath.equals(".")) {
                dirPath = "";
            }
            else {
                dirPath += File.separator;
            }
            contentAreaParentDir = new File(dirPath);
        }

        // Example: localContentArea "/data" and agent name "ia1" give local path
        // "/data/IndexAgent/ia1/content/" and debug path "/data/IndexAgent/ia1/content/debug/".
        // Both paths keep a trailing separator so callers can append names directly.
        String dirPath = contentAreaParentDir.getAbsolutePath() + File.separator +
                "IndexAgent" + File.separator +
                indexAgentName;

        m_contentArea = new File(dirPath + File.separator + "content");
        String contentAreaDirName = m_contentArea.getAbsolutePath();
        if (!m_contentArea.exists()) {
            DfLogger.debug(this,"DM_INDEX_AGENT_CONTENT_DIR_CREATE", new String[]{contentAreaDirName}, null);
            if (!m_contentArea.mkdirs()) {
                DfLogger.error(this,
                        "DM_INDEX_AGENT_CONTENT_DIR_CREATE_FAILED",
                        new String[]{contentAreaDirName},
                        null);
            }
        }

        m_localPath = contentAreaDirName + File.separator;

        DfLogger.debug(this,"DM_INDEX_AGENT_CONTENT_DIR", new String[]{
                contentAreaDirName}, null);

        
         m_debugArea = new File(m_localPath + "debug");
         String debugAreaDirName = m_debugArea.getAbsolutePath();

         if (!m_debugArea.exists()) {
            DfLogger.debug(this,"DM_INDEX_AGENT_CONTENT_DIR_CREATE", new String[]{debugAreaDirName}, null);
            if (!m_debugArea.mkdirs()) {
                DfLogger.error(this,
                        "DM_INDEX_AGENT_CONTENT_DIR_CREATE_FAILED",
                        new String[]{debugAreaDirName},
                        null);
            }
        }
         
        m_debugPath = debugAreaDirName + File.separator;

        // Runs last, once both paths are set, and removes every plain file directly under content
        // regardless of age. The debug folder and its contents survive because only files are
        // deleted.
        cleanAll();
    }


    /**
     * Example: with objIdString "obj1" and the counter at 3, creates debug/obj1_3 and returns
     * ".../debug/obj1_3/". A second call for the same id yields obj1_4, so each call gets its own
     * folder. A failed mkdirs is logged and the path is still returned.
     */
    public String makeDebugDirectoryForObject(String objIdString)
    {
        String debugPath = m_debugPath + objIdString + "_" + nextDebugSequenceNumber();
        File debugDir = new File(debugPath);
        if (!debugDir.exists()) {
            DfLogger.debug(this,
                    "DM_INDEX_AGENT_CONTENT_DIR_CREATE",
                    new String[]{debugPath},
                    null);
            if (!debugDir.mkdirs()) {
                DfLogger.error(this,
                        "DM_INDEX_AGENT_CONTENT_DIR_CREATE_FAILED",
                        new String[]{debugPath},
                        null);
            }
        }
        return debugPath + File.separator;
    }


    /**
     * Returns null when no remote mount is configured; otherwise it keeps only the last element of
     * the local path. File drops the trailing separator, so ".../debug/obj1_3/" with mount
     * "/mnt/ia" gives "/mnt/ia/debug/obj1_3/". The mount is read from the Context singleton, so
     * Context must be initialized first.
     */
    public String getRemoteDebugDirectory(String localDebugPath) {
        String localContentRemoteMount = Context.getInstance().getConfig().getLocalContentRemoteMount();
        if (localContentRemoteMount == null) {
            return null;
        }

        File df = new File(localDebugPath);
        return localContentRemoteMount
            + File.separator
            + "debug"
            + File.separator
            + df.getName()
            +File.separator;

    }

     // clean out the content area
        public void cleanAll()
        {
            // Throw-away mode ignores the cutoff, so every plain file is deleted.
            clean(true, 0);
        }
        public void clean()
        {
            clean(false, m_cleanUpAgeCutoff);
        }
        public void clean(long cleanUpAgeCutoff)
        {
            clean(false, cleanUpAgeCutoff);
        }
        /**
         * Only plain files directly inside content are examined; subdirectories are skipped and
         * not recursed into.
         */
        private void clean(boolean throwAwayEverything, long cleanUpAgeCutoff)
        {
            if (m_contentArea == null) {
                return; // nothing to do
            }

            long now = System.currentTimeMillis();

            File[] filesAndDirs = m_contentArea.listFiles();
            if (filesAndDirs == null) {
                return; // directory missing or unreadable
            }
            List filesDirs = Arrays.asList(filesAndDirs);

            Iterator filesIter = filesDirs.iterator();
            File file = null;

            while ( filesIter.hasNext() ) {
                file = (File)filesIter.next();

                if ( file.isFile() ) {
                    boolean tossIt = throwAwayEverything;
                    if (!tossIt) {
                        // does it need tossing?
                        long modtime = file.lastModified();
                        // Example: with a cutoff of 60000 ms, a file modified 90000 ms ago is
                        // deleted and one modified 30000 ms ago stays. A file whose modification
                        // time is not before now is never removed in age mode.
                        if (now > modtime && (now - modtime) > cleanUpAgeCutoff) {
                            tossIt = true;
                        }
                    }

                    if (tossIt) {
                        // A failed delete is logged and the loop goes on with the next file.
                        if (!file.delete()) {
                            DfLogger.error(this,
                                           "DM_INDEX_AGENT_E_CONTENT_CLEANUP_FAILED",
                                           new String[] {file.getAbsolutePath()},
                                           null);
                        }
                        else {
                            DfLogger.info(this,
                                          "DM_INDEX_AGENT_CONTENT_CLEANUP_DONE",
                                          new String[] {file.getAbsolutePath()},
                                          null);
                        }
                    }
                }
            }
        }

    }
