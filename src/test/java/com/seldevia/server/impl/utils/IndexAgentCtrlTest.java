/*
 * Drives the IndexAgentCtrl tool in its own JVM against a repository that lists two agent URIs:
 * one on a live AgentEndpoint and one on a port where nothing listens. Without -index_agent the
 * tool works on host_IndexAgent1, the only agent here that is neither force_inactive nor on the
 * standby index. The steps share the endpoint's started flag, so their order matters: status
 * before start sees the agent stopped, start turns it on and shutdown turns it off.
 */
package com.seldevia.server.impl.utils;

import static com.seldevia.server.impl.method.TestRepository.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexAgentCtrlTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsStopsChecksAndResetsTheAgentsWithTheirExitCodes() throws Exception
    {
        AgentEndpoint agent = new AgentEndpoint();
        try
        {
            ToolRun tool = new ToolRun(tmp.getRoot());
            // ToolRun writes id 7 as six hex digits, so '3b${hex}00000401' becomes
            // 3b00000700000401.
            tool.repository("repo1", 7,
                    "UPDATE dm_server_config_s SET app_server_name = ARRAY(VALUES 'host_IndexAgent1', 'host_IndexAgent3'), "
                            + "app_server_uri = ARRAY(VALUES 'http://localhost:" + agent.port() + AgentEndpoint.PATH
                            + "', 'http://localhost:" + AgentEndpoint.closedPort() + "/IndexAgent3/servlet/IndexAgent')",
                    "INSERT INTO dm_fulltext_index_s (r_object_id, index_name, is_standby) VALUES "
                            + "('3b${hex}00000401', 'repo1_ftindex_01', FALSE), ('3b${hex}00000402', 'standby_index', TRUE)",
                    "INSERT INTO dm_ftindex_agent_config_s (r_object_id, object_name, index_name, queue_user, force_inactive) "
                            + "VALUES ('08${hex}00000501', 'host_IndexAgent1', 'repo1_ftindex_01', 'ft_user', FALSE), "
                            + "('08${hex}00000502', 'host_IndexAgent2', 'repo1_ftindex_01', 'ft_user', TRUE), "
                            + "('08${hex}00000503', 'host_IndexAgent3', 'standby_index', 'ft_user', FALSE)",
                    "INSERT INTO dmi_queue_item_s (r_object_id, name, task_state, sign_off_user, dequeued_by, message) VALUES "
                            + "('1b${hex}00000601', 'ft_user', 'acquired', 'host_IndexAgent1', 'host_IndexAgent1', 'busy'), "
                            + "('1b${hex}00000602', 'ft_user', 'acquired', 'host_IndexAgent9', 'host_IndexAgent9', 'busy'), "
                            + "('1b${hex}00000603', 'ft_user', 'done', 'host_IndexAgent1', 'host_IndexAgent1', 'ok')");
            String[] login = {"-docbase_name", "repo1", "-user_name", "dmadmin", "-action"};
            String ctrl = IndexAgentCtrl.class.getName();

            // The endpoint starts stopped and answers 100, which the tool reports with exit code
            // 1.
            assertEquals(1, tool.run(null, null, ctrl, with(login, "status")));
            assertEquals("Checking index agent instance 'host_IndexAgent1' for index 'repo1_ftindex_01'\n"
                    + "The index agent instance 'host_IndexAgent1' is stopped\n", tool.out);
            assertEquals(0, tool.run(null, null, ctrl, with(login, "start")));
            assertTrue(tool.out, tool.out.endsWith("The index agent instance 'host_IndexAgent1' is running\n"));
            // host_IndexAgent2 is force_inactive and has no app_server_name entry. The size check
            // below shows that no request reached the endpoint for it.
            assertEquals(1, tool.run(null, null, ctrl, with(login, "shutdown", "-index_agent", "host_IndexAgent2")));
            assertEquals(0, tool.run(null, null, ctrl, with(login, "shutdown")));
            // Request 2 is the shutdown, after status and start. The TreeMap orders the keys, and
            // the ticket is cut out before comparing.
            assertEquals("{command=shutdown, docbase=repo1, instance=host_IndexAgent1, user=dmadmin}",
                    agent.requests.get(2).toString().replaceAll(", ticket=[^,}]*", ""));
            assertEquals(3, agent.requests.size());

            assertEquals(1, tool.run(null, null, ctrl, with(login, "start", "-index_agent", "host_IndexAgent3")));
            assertTrue(tool.out, tool.out.endsWith("No response from index agent instance 'host_IndexAgent3'\n"));

            // Only queue item 601 is both acquired and dequeued by host_IndexAgent1, so one row
            // changes and its task_state becomes a single space. Item 602 belongs to another agent
            // and 603 is done, so both keep their state.
            assertEquals(0, tool.run(null, null, ctrl, with(login, "reset", "-index_agent", "host_IndexAgent1")));
            assertEquals("1 objects are updated.\n", tool.out);
            assertEquals(Arrays.asList(" ", "acquired", "done"), tool.query("repo1",
                    "SELECT ARRAY_AGG(task_state ORDER BY r_object_id) FROM dmi_queue_item"));
            assertEquals(1, tool.run(null, null, ctrl, with(login, "restart")));
        }
        finally
        {
            // Stopping in finally frees the server thread even when an assertion fails.
            agent.stop();
        }
    }
}
