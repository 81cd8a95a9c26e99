/*
 * A singleton facade hands out the repository name, index agent, agent configuration and index
 * server by delegating to their factories, and a command-line driver uses it. The driver reads the
 * repository from the config file and logs in with the given user. It starts the index agent if it
 * is not running. In normal mode it then submits object ids from a query or a file, polls their
 * processing status and shuts the agent down. In any other mode it never reaches the submission or
 * the shutdown.
 */
package com.seldevia.server.impl.fulltext.indexagentadmin;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.server.impl.fulltext.indexagent.context.BadConfigException;

import java.io.File;

public class AdminAgent
{

    public static final String NOT_IMPLEMENTED = "NOT_IMPLEMENTED";
    /**
     * Created on the first getInstance call and reused afterwards; the private constructor leaves
     * getInstance as the only way to obtain it.
     */
    private static AdminAgent INSTANCE = null;
    public static final String NORMAL = "NORMAL";
    public static final String MIGRATION = "MIGRATION";
    public static final String REINDEXING = "REINDEXING";

    private AdminAgent()
    {
    }

    public static AdminAgent getInstance()
    {
        if(INSTANCE == null)
            INSTANCE = new AdminAgent();
        return INSTANCE;
    }

    public String getRepositoryName()
        throws BadConfigException
    {
        return ConfigXmlFileReader.getInstance().getRepositoryName();
    }

    public boolean is53CompatibleDocbase(IDfSession session)
        throws DfException
    {
        return FullTextObjects.is53CompatibleDocbase(session);
    }

    public String getMode(IDfSession session)
        throws BadConfigException

    {
        return getFtIndexAgentConfig(session).getMode();

    }

    public IFtIndexAgentConfig getFtIndexAgentConfig(IDfSession session)
        throws BadConfigException
    {
        return FtIndexAgentConfig.getInstance(session);
    }

    public IIndexServer getIndexServer(String hostname, int baseport)
            throws DfException {
        return IndexServer.getInstance(hostname, baseport);
    }

    public FtIndexAgent getFtIndexAgent(IDfSession sess)
        throws BadConfigException
    {
        return FtIndexAgent.getInstance(sess);
    }

    /**
     * Expects five arguments in order: user name, password, mode, action, and "query" or anything
     * else to choose query-based or file-based id selection.
     */
    public static void main(String args[]) {
        try
        {
            String docbaseName = getInstance().getRepositoryName();
            ConfigXmlFileReader.getInstance().getAgentInstanceName();
            String userName = args[0];
            String password = args[1];
            String mode = args[2];
            String action = args[3];
            String selectedIDTest = args[4];
            //--- obtain session for docbase
            IDfClient client = null;
            IDfSessionManager sessionMgr = null;
            IDfClientX clientx = new DfClientX();
            // client is still null here, so the local client is always used.
            if(client == null)
                client = clientx.getLocalClient();
            sessionMgr = client.newSessionManager();
            IDfLoginInfo loginInfoObj = clientx.getLoginInfo();
            loginInfoObj.setUser(userName);
            loginInfoObj.setPassword(password);
            // The identity registered for the repository supplies the login that getSession uses,
            // so it must be set before the session is requested.
            sessionMgr.setIdentity(docbaseName, loginInfoObj);
            IDfSession session = sessionMgr.getSession(docbaseName);
            boolean isStarted = false;
            isStarted = getInstance().getFtIndexAgent(session).isStarted();
            getInstance().getFtIndexAgentConfig(session).getConfigFilePath();

            // The command-line mode reaches the agent only when this process starts it; an agent
            // that is already running is left in its current mode.
            if(!isStarted)
            {
                getInstance().getFtIndexAgent(session).start(sessionMgr, docbaseName, mode);
            }
            // Matches NORMAL in any letter case; MIGRATION, REINDEXING or any other value makes
            // the process sleep indefinitely.
            if(!mode.equalsIgnoreCase("normal"))
            {//--- just sleep if not normal mode
                while(true) Thread.sleep(20000);
            }
            boolean selectedIDmode = false;
            if(selectedIDTest.equalsIgnoreCase("query")) {
                // Selects at most 100 document ids, ordered by id.
                String idQuery = "select r_object_id from dm_document order by 1 enable(return_top 100)";
                selectedIDmode = getInstance().getFtIndexAgent(session).indexSelectedIDs(session,idQuery);
            }
            else
            {//-- test by id file
                String idfile = "C:\\temp2\\a.txt";
                File idFile = new File(idfile);
                // If the file is missing or not writable, selectedIDmode stays false and the
                // polling loop below is skipped.
                if(idFile.exists() && idFile.canWrite())
                  selectedIDmode = getInstance().getFtIndexAgent(session).indexSelectedIDs(session,idFile);
            }
            getInstance().getFtIndexAgent(session).getDetailStatus();
            int selectedIDRetry = 0;
            // Polls every 10 seconds until every selected id is done. Only polls whose first status
            // entry is not a single blank count toward the six that end the loop earlier.
            while(selectedIDmode && selectedIDRetry < 6)
            {
                String[] selectedIDStatus = getInstance().getFtIndexAgent(session).selectedIDProcessStatus();
                // A null status ends polling at once, whatever the retry count.
                if(selectedIDStatus == null) break;
                if(!selectedIDStatus[0].equalsIgnoreCase(" ")) selectedIDRetry++;
                Thread.sleep(10000);
            }
            // Checked again after polling so that shutdown is only called on a running agent.
            isStarted = getInstance().getFtIndexAgent(session).isStarted();
            if(isStarted)
            {
                getInstance().getFtIndexAgent(session).shutdown();
            }
        }
        catch(Exception e)
        {
            // Every failure, including missing arguments, prints its stack trace and ends the
            // process with a non-zero status.
            e.printStackTrace();
            System.exit(1);
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            System.exit(1);
        }
    }

}
