/*
 * Drives the indexagentadmin facade end to end against a stub repository. The agent is started in
 * REINDEXING mode, then the test waits for the watermark row to report a processed_count of 6 and
 * checks the watermark info, the error count and the status. After that it indexes a selected-ids
 * file, then runs a FileConnector directly on a path relative to the working directory. The
 * repository and session are built once and shared by the whole class.
 */
package com.seldevia.server.impl.fulltext.indexagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.server.impl.fulltext.indexagent.connector.FileConnector;
import com.seldevia.server.impl.fulltext.indexagentadmin.AdminAgent;
import com.seldevia.server.impl.fulltext.indexagentadmin.FtIndexAgent;
import com.seldevia.server.impl.method.TestRepository;

import stub.repository.Repository;

/** J34, J35, J37: the admin facade starts the agent of indexagent.xml (repository agentrepo) in each mode. */
public class AdminAgentTest
{
    private static IDfSessionManager s_manager;
    private static IDfSession s_session;

    @BeforeClass
    public static void repository() throws Exception
    {
        Repository.create("agentrepo", 7);
        java.sql.Connection c = Repository.connect("agentrepo");
        for (String s : AgentTestRepository.example())
            c.createStatement().execute(s);
        c.createStatement().execute("DELETE FROM dmi_queue_item_s");
        // Every document's modify date is moved five minutes into the past before the agent
        // starts.
        c.createStatement().execute("UPDATE dm_document_s SET r_modify_date = DATEADD('MINUTE', -5, CURRENT_TIMESTAMP)");
        c.close();
        s_manager = DfClient.getLocalClient().newSessionManager();
        DfLoginInfo login = new DfLoginInfo();
        login.setUser("dmadmin");
        s_manager.setIdentity("agentrepo", login);
        s_session = s_manager.getSession("agentrepo");
    }

    static Object query(String sql) throws Exception
    {
        return TestRepository.query("agentrepo", sql);
    }

    static void waitFor(String sql) throws Exception
    {
        // Polls every 200 ms, at most 600 times (about two minutes), until the query returns
        // Boolean TRUE. On timeout it returns without failing, so the assertions that follow
        // report the problem.
        for (int i = 0; i < 600 && !Boolean.TRUE.equals(query(sql)); i++)
            Thread.sleep(200);
    }

    @Test
    public void reindexingIndexesTheRegisteredTypesAboveTheWatermarkAndSelectedIds() throws Exception
    {
        FtIndexAgent agent = AdminAgent.getInstance().getFtIndexAgent(s_session);
        assertTrue("no watermark type yet", agent.isMigrationDone(s_session, "IndexAgent1"));
        agent.start(s_manager, "agentrepo", "REINDEXING");
        assertTrue(agent.isStarted());
        assertEquals("REINDEXING", AdminAgent.getInstance().getMode(s_session));
        // The test waits until exactly one watermark row exists with processed_count 6.
        waitFor("SELECT COUNT(*) = 1 FROM dm_ftwatermark_s WHERE processed_count = 6");
        String[] info = agent.getLatestWaterMarkInfo(s_session, "IndexAgent1");
        assertEquals("6", info[1]);
        // Both info[1] and info[3] are expected to hold 6; on failure the message prints the whole
        // array.
        assertEquals(java.util.Arrays.toString(info), "6", info[3]);
        assertEquals(TestRepository.id("test7", "09", 0x1024), query("SELECT sysobject_watermark FROM dm_ftwatermark_s"));
        assertTrue(agent.isMigrationDone(s_session, "IndexAgent1"));
        assertEquals(0, agent.getErrorCount());
        java.util.List status = agent.getStatus();
        assertTrue(status.toString(), status.get(0).toString().length() > 0 && status.get(1).toString().length() > 0);

        // The ids file mixes a comment line, one id, a blank line and an indented comment; a
        // selected count of 1 shows that only the id line counts.
        File ids = File.createTempFile("ids", ".txt");
        FileWriter w = new FileWriter(ids);
        w.write("# the report\n" + TestRepository.id("test7", "09", 0x1021) + "\n\n  # indented\n");
        w.close();
        assertTrue(agent.indexSelectedIDs(s_session, ids));
        assertEquals(1, agent.getTotalSelectedIDCount());
        // Completion shows as an ids.txt.done file next to indexagent.xml on the test classpath,
        // polled at the same rate as waitFor.
        File done = new File(new File(getClass().getResource("/indexagent.xml").toURI()).getParentFile(), "ids.txt.done");
        for (int i = 0; i < 600 && !done.isFile(); i++)
            Thread.sleep(200);
        assertTrue(done.isFile());
        // idCnt is a static counter of FileConnector; the expected 1 matches the single id in the
        // file.
        assertEquals(1, FileConnector.idCnt);

        // An ids file that is found only relative to the working directory.
        File relative = new File("target", "relative-ids.txt");
        w = new FileWriter(relative);
        w.write("# no ids\n");
        w.close();
        // This connector is set up directly from file_name and batch_size options, outside the
        // running agent.
        FileConnector connector = new FileConnector();
        Map options = new HashMap();
        options.put("file_name", relative.getPath());
        options.put("batch_size", 10);
        connector.init(options, null);
        // A file holding only a comment still makes processBatch return true and leaves a .done
        // twin behind, whose existence the delete asserts.
        assertTrue(connector.processBatch(new ArrayList(), null));
        assertTrue(new File("target", "relative-ids.txt.done").delete());
        // After shutdown isStarted must be false, and the done file is removed so a later run
        // starts without it.
        agent.shutdown();
        assertFalse(agent.isStarted());
        done.delete();
    }
}
