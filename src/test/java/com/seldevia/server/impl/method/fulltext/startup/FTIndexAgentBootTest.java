/*
 * Tests FTIndexAgentBoot, which reads the index-agent configurations and the server's
 * application-server names and URIs, sends a start request to each active agent, and reports the
 * status it got. AgentEndpoint provides a local HTTP endpoint that records the requests it
 * receives. AgentEndpoint.closedPort() gives a second address where nothing answers.
 */
package com.seldevia.server.impl.method.fulltext.startup;

import static com.seldevia.server.impl.method.TestRepository.args;
import static com.seldevia.server.impl.method.TestRepository.create;
import static com.seldevia.server.impl.method.TestRepository.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

import com.seldevia.server.impl.utils.AgentEndpoint;

public class FTIndexAgentBootTest
{
    @Test
    public void everyActiveAgentIsAskedToStartAndItsReplyReported() throws Exception
    {
        AgentEndpoint agent = new AgentEndpoint();
        try
        {
            // app_server_name and app_server_uri are parallel arrays. h_IndexAgent1 points to the
            // live endpoint and h_IndexAgent3 to the closed port. h_IndexAgent2 is force_inactive
            // and has no URI entry.
            String docbase = create("UPDATE dm_server_config_s SET app_server_name = ARRAY(VALUES 'h_IndexAgent1', "
                    + "'h_IndexAgent3'), app_server_uri = ARRAY(VALUES 'http://localhost:" + agent.port() + AgentEndpoint.PATH
                    + "', 'http://localhost:" + AgentEndpoint.closedPort() + "/IndexAgent3/servlet/IndexAgent')",
                    "INSERT INTO dm_fulltext_index_s (r_object_id, index_name) VALUES ('3b${hex}00000401', 'ix1'), "
                            + "('3b${hex}00000402', 'ix2')",
                    "INSERT INTO dm_ftindex_agent_config_s (r_object_id, object_name, index_name, force_inactive) VALUES "
                            + "('08${hex}00000501', 'h_IndexAgent1', 'ix1', FALSE), "
                            + "('08${hex}00000502', 'h_IndexAgent2', 'ix1', TRUE), "
                            + "('08${hex}00000503', 'h_IndexAgent3', 'ix2', FALSE)",
                    "INSERT INTO dm_job_s (r_object_id, object_name) VALUES ('08${hex}00000201', 'dm_FTIndexAgentBoot')");
            StringWriter log = new StringWriter();
            assertEquals(0, new FTIndexAgentBoot().execute(args("docbase_name", docbase, "user_name", "dmadmin",
                    "job_id", id(docbase, "08", 0x201)), new PrintWriter(log)));
            // Carriage returns are removed so the "\n"-ended lines below match on any platform.
            String report = log.toString().replace("\r", "");
            // The report gives one line per attempted instance, with the status values asserted
            // here. The inactive h_IndexAgent2 does not appear at all.
            assertTrue(report, report.contains("Attempted start for index agent instance 'h_IndexAgent1' got status 0\n"));
            assertTrue(report, report.contains("Attempted start for index agent instance 'h_IndexAgent3' got status 200\n"));
            assertTrue(report, !report.contains("h_IndexAgent2"));
            // Only one request reaches the recording endpoint. It carries the start command and
            // the docbase name.
            assertEquals(1, agent.requests.size());
            assertEquals("start", agent.requests.get(0).get("command"));
            assertEquals(docbase, agent.requests.get(0).get("docbase"));
        }
        finally
        {
            // The endpoint is stopped in finally, so its port is released even when an assertion
            // fails.
            agent.stop();
        }
    }
}
