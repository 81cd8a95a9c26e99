package com.seldevia.server.impl.utils;

import static com.seldevia.server.impl.method.TestRepository.with;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppServerConfigTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void entriesAreAddedReplacedAndDeleted() throws Exception
    {
        ToolRun tool = new ToolRun(tmp.getRoot());
        tool.repository("repo1", 7);
        String main = AppServerConfig.class.getName();
        String[] login = {"-docbase_name", "repo1", "-user_name", "dmadmin", "-action"};
        assertEquals(0, tool.run(null, null, main, with(login, "add", "-servlet", "h_IndexAgent1", "-host", "H", "-port", "9200")));
        assertEquals(0, tool.run(null, null, main, with(login, "add", "-servlet", "do_mail", "-host", "h", "-port", "9080")));
        // The action word is matched without regard to case. Adding a name already present
        // replaces its URI in place rather than adding a third pair.
        assertEquals(0, tool.run(null, null, main, with(login, "ADD", "-servlet", "h_IndexAgent1", "-host", "h", "-port", "9300")));
        assertEquals(Arrays.asList("h_IndexAgent1", "do_mail"), tool.query("repo1", "SELECT app_server_name FROM dm_server_config"));
        assertEquals(Arrays.asList("http://h:9300/IndexAgent1/servlet/IndexAgent", "http://h:9080/DmMail/servlet/DoMail"),
                tool.query("repo1", "SELECT app_server_uri FROM dm_server_config"));

        // another agent with the same URI: deleting it leaves the first one's pair
        assertEquals(0, tool.run(null, null, main, with(login, "add", "-servlet", "g_IndexAgent1", "-host", "h", "-port", "9300")));
        assertEquals(0, tool.run(null, null, main, with(login, "delete", "-servlet", "g_IndexAgent1", "-host", "h", "-port", "9300")));
        assertEquals(Arrays.asList("http://h:9300/IndexAgent1/servlet/IndexAgent", "http://h:9080/DmMail/servlet/DoMail"),
                tool.query("repo1", "SELECT app_server_uri FROM dm_server_config"));
        // The entry now points at port 9300, so deleting with 9200 matches nothing and exits 1.
        assertEquals(1, tool.run(null, null, main, with(login, "delete", "-servlet", "h_IndexAgent1", "-host", "h", "-port", "9200")));
        assertEquals(0, tool.run(null, null, main, with(login, "delete", "-servlet", "h_IndexAgent1", "-host", "h", "-port", "9300")));
        assertEquals(Arrays.asList("do_mail"), tool.query("repo1", "SELECT app_server_name FROM dm_server_config"));
        assertEquals(Arrays.asList("http://h:9080/DmMail/servlet/DoMail"), tool.query("repo1", "SELECT app_server_uri FROM dm_server_config"));
    }
}
