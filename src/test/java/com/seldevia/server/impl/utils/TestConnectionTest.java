/*
 * Runs TestConnection in its own JVM with host, port and path. Against a live AgentEndpoint it
 * exits 0 and prints the 200 status line, and the endpoint records command=status from the query
 * string. After the endpoint stops, a port where nothing listens gives exit 1 and the
 * connect-failure message.
 */
package com.seldevia.server.impl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestConnectionTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exitsZeroWhenTheUrlAnswersAndOneOtherwise() throws Exception
    {
        AgentEndpoint agent = new AgentEndpoint();
        ToolRun tool = new ToolRun(tmp.getRoot());
        String main = TestConnection.class.getName();
        try
        {
            assertEquals(0, tool.run(null, null, main, "localhost", String.valueOf(agent.port()), AgentEndpoint.PATH + "?command=status"));
            assertTrue(tool.out, tool.out.contains("HTTP/1.1 200 OK"));
            assertEquals("status", agent.requests.get(0).get("command"));
        }
        finally
        {
            agent.stop();
        }
        assertEquals(1, tool.run(null, null, main, "localhost", String.valueOf(AgentEndpoint.closedPort()), AgentEndpoint.PATH));
        assertTrue(tool.out, tool.out.contains("Failed to connect to Application Server at localhost:"));
    }
}
