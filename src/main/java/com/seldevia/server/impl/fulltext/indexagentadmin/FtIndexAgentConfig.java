/*
 * Keeps a single configuration object, created lazily by getInstance, which receives its
 * file-store maps when the first non-null session is given. Most getters delegate to the
 * ConfigXmlFileReader singleton taken at construction. The mode lives only in memory and is read
 * and written under the object's lock. switchModeTo first creates the repository's full-text
 * engine, index and agent configuration objects when the target is NORMAL, and only then records
 * the new mode.
 */
package com.seldevia.server.impl.fulltext.indexagentadmin;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.server.impl.fulltext.indexagent.context.BadConfigException;

/**
 * The agent's configuration for the admin classes, one per process: the mode held in memory (NORMAL until set),
 * the rest read from indexagent.xml through ConfigXmlFileReader, and the file-store maps, listed with the first
 * session given.
 */
public class FtIndexAgentConfig implements IFtIndexAgentConfig
{
    /**
     * Created on the first getInstance call and guarded by the class lock that getInstance holds.
     */
    private static FtIndexAgentConfig s_instance;

    private final ConfigXmlFileReader m_reader;
    private String m_mode = "NORMAL";
    private StorageMaps m_storageMaps;

    private FtIndexAgentConfig() throws BadConfigException
    {
        m_reader = ConfigXmlFileReader.getInstance();
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one instance and one
     * StorageMaps. A null session returns the instance without maps. A failed listing leaves
     * m_storageMaps null, so a later call with a session tries again.
     */
    public static synchronized FtIndexAgentConfig getInstance(IDfSession session) throws BadConfigException
    {
        if (s_instance == null)
            s_instance = new FtIndexAgentConfig();
        if (session != null && s_instance.m_storageMaps == null)
        {
            try
            {
                s_instance.m_storageMaps = new StorageMaps(session);
            }
            catch (DfException e)
            {
                // The DfException is rethrown as a BadConfigException, so callers of getInstance
                // deal with a single exception type.
                throw BadConfigException.makeDfException("listing the file stores", e.getMessage(), e);
            }
        }
        return s_instance;
    }

    /** The file-store maps, or null before a session was given. */
    public StorageMaps getStorageMapsObject()
    {
        return m_storageMaps;
    }

    public String getConfigFilePath()
    {
        return m_reader.getConfigFilePath();
    }

    public synchronized String getMode()
    {
        return m_mode;
    }

    public synchronized void setMode(String mode)
    {
        m_mode = mode;
    }

    public String getIndexAgentName() throws BadConfigException
    {
        return m_reader.getAgentInstanceName();
    }

    public String getFulltextIndexUser() throws BadConfigException
    {
        return m_reader.getFulltextUser();
    }

    public String getIndexAgentMBeanType() throws BadConfigException
    {
        return m_reader.getAgentInstanceMBeanType();
    }

    public String getIndexAgentHost() throws BadConfigException
    {
        return m_reader.getAgentInstanceHost();
    }

    public int getIndexAgentPort() throws BadConfigException
    {
        return m_reader.getAgentInstancePort();
    }

    /**
     * The session argument is unused; the value comes from the configuration file, as does the
     * base port below.
     */
    public String getIndexServerHostname(IDfSession session) throws BadConfigException
    {
        return m_reader.getIndexServerHostName();
    }

    public int getIndexServerBasePort(IDfSession session) throws BadConfigException
    {
        return m_reader.getIndexServerBasePort();
    }

    public String getTypeBaseMigrationTypeName() throws BadConfigException
    {
        return m_reader.getTypeBasedMigrationTypeName();
    }

    public void switchModeTo(String mode, IDfSession session, String serverHost, String basePort, String agentName,
            String agentHost, int httpPort) throws DfException, BadConfigException
    {
        // The mode name is matched without regard to case here, but setMode stores it as given, so
        // getMode may later return, for example, "normal".
        if (mode.equalsIgnoreCase("NORMAL"))
        {
            // If either creation throws, setMode is never reached and the previous mode stays in
            // effect.
            FullTextObjects.createFTEngineObjectAndFtIndexObject(session, serverHost, basePort,
                    m_reader.getCollectionName());
            FullTextObjects.createFTIndexAgentConfigObject(session, agentName, agentHost, httpPort);
        }
        setMode(mode);
    }
}
