/*
 * Drives the agent web app end to end: the repository and agent configuration are prepared once,
 * Jetty serves the webapp, and each test sends servlet commands over HTTP or JMX operations and
 * checks status, queue rows and engine output. Tests that build their own repository with an
 * engine plug-in use the start/status/shutdown helpers, which poll the status XML until the queue
 * is drained. The JMX tests work on repository "repo1", whose agent the servlet's JMX agent
 * manages, and they share the log appender and the JMX port set up before any test runs.
 */
package com.seldevia.server.impl.fulltext.indexagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Collections;
import java.util.Scanner;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.h2.tools.RunScript;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.seldevia.server.impl.fulltext.indexagentadmin.AdminAgent;
import com.seldevia.server.impl.fulltext.indexagentadmin.ConfigXmlFileReader;
import com.seldevia.server.impl.fulltext.indexagentui.ServletMethodsImpl;
import com.seldevia.server.impl.method.TestRepository;
import com.seldevia.server.impl.utils.AgentEndpoint;

import stub.repository.Repository;
import stub.webapp.Jetty;

/**
 * J28-J30, J33: the web app in Jetty starts the agent, which indexes the queue items of its queue user. J36: the
 * servlet's JMX agent (port of indexagent.xml) manages the agent of the repository of web.xml (repo1, the README's
 * input), with the agent's log in a file.
 */
public class IndexAgentWebAppTest
{
    /**
     * Shared by every test: the server gives the HTTP port, the appender gives the log file the
     * JMX log operations read, and the port is where the JMX connector listens.
     */
    private static Server s_server;
    private static FileAppender s_log;
    private static int s_jmxPort;

    /**
     * Runs once before the tests, so the repository, the rewritten config and the log appender are
     * all in place before Jetty starts the servlet that reads them.
     */
    @BeforeClass
    public static void startJetty() throws Exception
    {
        Repository.create("repo1", 7);
        Connection c = Repository.connect("repo1");
        // Loads the same SQL the other tests get through AgentTestRepository, so "repo1" holds the
        // example queue; the extra user has privileges 0 and is the one the JMX test expects to be
        // refused.
        RunScript.execute(c, new FileReader("example/indexagent.sql"));
        c.createStatement().execute("INSERT INTO dm_user_s (r_object_id, user_name, user_os_name, user_privileges) "
                + "VALUES ('1100000700001100', 'alice', 'alice', 0)");
        c.close();
        // the JMX port of the test configuration: a free one, so that other runs on this machine do not meet
        s_jmxPort = AgentEndpoint.closedPort();
        // The config file under the test classpath is rewritten in place: the regex keeps the port
        // tag and swaps only the digits after it, and the singleton reader is refreshed so it sees
        // the new port before the servlet starts.
        File config = new File(IndexAgentWebAppTest.class.getResource("/indexagent.xml").toURI());
        Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), "UTF-8").replaceAll(
                "(<indexagent_instance_jmx_port>)\\d+", "$1" + s_jmxPort).getBytes("UTF-8"));
        ConfigXmlFileReader.getInstance().refresh();
        // With append false the log file starts empty for the run; the JMX test later expects this
        // path as LogFileName and a non-zero size.
        s_log = new FileAppender(new PatternLayout("%p %m%n"), "target/test-agent/agent.log", false);
        Logger.getRootLogger().addAppender(s_log);
        // Port 0 lets Jetty pick a free port, which call() reads back from the first connector.
        s_server = Jetty.start(0, "/IndexAgent", "src/main/webapp");
    }

    @AfterClass
    public static void stopJetty() throws Exception
    {
        s_server.stop();
        Logger.getRootLogger().removeAppender(s_log);
    }

    /**
     * Connects over RMI to the agent's JMX service on the configured port, passing the user and a
     * password as credentials; the superuser check is made on the user name, since every call here
     * sends the same password.
     */
    static MBeanServerConnection jmx(String user) throws Exception
    {
        JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(
                "service:jmx:rmi:///jndi/rmi://localhost:" + s_jmxPort + "/indexagent"), Collections.singletonMap(
                JMXConnector.CREDENTIALS, new String[] {user, "any"}));
        return connector.getMBeanServerConnection();
    }

    /**
     * The object name of the agent's MBean that every JMX test reads and invokes.
     */
    static final String AGENT = "IndexAgent1 JMX Agent:name=IndexAgent1,type=IndexAgent";

    /** The response's body; the status header as the first line, or the error header. */
    static String call(String query) throws Exception
    {
        // The query string carries the servlet command and its parameters, for example
        // "command=status&xmloutput=true".
        URL url = new URL("http://localhost:" + s_server.getConnectors()[0].getLocalPort()
                + "/IndexAgent/servlet/IndexAgent?" + query);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Codes of 400 and above have no input stream to read, so the error stream gives the body
        // instead.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // With "\A" as delimiter the whole stream is one token; an empty body has no token, hence
        // the hasNext check.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String body = scanner.hasNext() ? scanner.next() : "";
        String error = c.getHeaderField("X-DM_INDEX_AGENT_ERROR");
        // The error header wins over the status header, so a caller can test the first word: a
        // successful start gives "status 0", a refused one "error ...".
        return (error != null ? "error " + error : "status " + c.getHeaderField("X-DM_INDEX_AGENT_STATUS")) + "\n"
                + body;
    }

    /** The repository's queue items not yet worked. */
    static int pending(String docbase) throws Exception
    {
        // Items in state blank or "acquired" are still waiting or being worked; the count is read
        // as a Number since the driver's numeric type is not fixed here.
        return ((Number) TestRepository.query(docbase, "SELECT COUNT(*) FROM dmi_queue_item_s WHERE task_state IN "
                + "(' ', 'acquired')")).intValue();
    }

    /** Whether the repository's queue items are worked and the status shows an empty queue and each value. */
    static boolean worked(String docbase, String status, String... values) throws Exception
    {
        // With no extra values this only needs an empty queue table and a status Size of 0; each
        // given value must also appear, for example an Indexed Count of 4.
        boolean done = pending(docbase) == 0 && status.contains("<value name=\"Size\">0</value>");
        for (String value : values)
            done &= status.contains(value);
        return done;
    }

    /** Starts the agent on the repository and waits (two minutes at most) until it has worked them; the status XML. */
    static String startAndWait(String docbase, String... values) throws Exception
    {
        // Starts instance IndexAgent1 on the given repository and asks for XML status so that
        // worked() can match its value elements.
        String started = call("command=start&docbase=" + docbase + "&user=dmadmin&ticket=x&instance=IndexAgent1"
                + "&xmloutput=true");
        assertTrue(started, started.startsWith("status 0"));
        String xml = call("command=status&xmloutput=true");
        // Polls every 200 ms for up to 120000 ms; on timeout the last status is still returned, so
        // the caller's assertions fail showing that status.
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end && !worked(docbase, xml,
                values); xml = call("command=status&xmloutput=true"))
            Thread.sleep(200);
        return xml;
    }

    static void shutdown(String docbase) throws Exception
    {
        // After shutdown the servlet reports status 100, the same value a fresh ServletMethodsImpl
        // gives before any command.
        assertTrue(call("command=shutdown&docbase=" + docbase + "&user=dmadmin&ticket=x").startsWith("status 100"));
    }

    @Test
    public void luceneIndexesTheQueueAndTheFiltersSkipWhatTheyExclude() throws Exception
    {
        // Only files directly in the index directory are deleted, so a previous run's index does
        // not add hits to the counts below.
        File index = new File("target/test-agent/lucene");
        for (File f : index.exists() ? index.listFiles() : new File[0])
            f.delete();
        // The engine config row is replaced with the plug-in class, its index directory and the
        // filter application path.
        String docbase = AgentTestRepository.create(AgentTestRepository.engine(
                "com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.LuceneFTPlugin", "collectionPath",
                index.getPath(), "filterAppPath", "target/native"));
        // A start without a repository is refused with the error header.
        assertTrue(call("command=start&user=dmadmin").startsWith("error "));
        String xml = startAndWait(docbase, "<value name=\"Indexed Count\">4</value>",
                "<value name=\"Filtered Count\">2</value>");
        assertTrue(xml, xml.contains("<value name=\"Indexed Count\">4</value>"));
        assertTrue(xml, xml.contains("<value name=\"Filtered Count\">2</value>"));
        // Without xmloutput the same status comes as an HTML table row.
        assertTrue(call("command=status").contains("<td>Indexed Count</td><td>4</td>"));
        shutdown(docbase);

        // The agent is shut down first, so the index is read once the agent is no longer running
        // on it.
        IndexReader reader = IndexReader.open(index.getPath());
        IndexSearcher searcher = new IndexSearcher(reader);
        assertEquals(1, searcher.search(new TermQuery(new Term("dmftcontents", "annual")), null, 10).totalHits);
        assertEquals(1, searcher.search(new TermQuery(new Term("language", "DE")), null, 10).totalHits);
        // Object ids are the tag, the repository id in six hex digits and the number in eight; for
        // repository test101 this gives "09" + "000065" + "00001021" = "0900006500001021".
        String id = TestRepository.id(docbase, "09", 0x1021);
        assertNotNull(reader.document(searcher.search(new TermQuery(new Term("id", id)), null, 1).scoreDocs[0].doc));
        // The object numbered 0x1023 must not be in the index, as the test name expects of items
        // the filters exclude.
        assertEquals(0, searcher.search(new TermQuery(new Term("id", TestRepository.id(docbase, "09", 0x1023))), null,
                1).totalHits);
        reader.close();
    }

    @Test
    public void statusBeforeAnyCommandAndXmlWhenTheStylesheetFails() throws Exception
    {
        // A new instance reports status "100" before any command has been run.
        assertEquals("100", new ServletMethodsImpl().getStatus());
        File xsl = new File("target/test-agent/failing.xsl");
        // The stylesheet writes 40000 characters of output and then terminates the transform, so
        // the response must be the untransformed XML with none of that partial output.
        Files.write(xsl.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:template match=\"/\"><html><p>" + new String(new char[40000]).replace('\0', 'x') + "</p>"
                + "<xsl:message terminate=\"yes\">stop</xsl:message></html></xsl:template></xsl:stylesheet>")
                .getBytes("UTF-8"));
        ServletMethodsImpl methods = new ServletMethodsImpl();
        methods.setStatusXSLPath(xsl.getPath());
        String body = methods.executeAction(Collections.singletonMap("command", new String[] {"status"}))
                .getResponseStringBuffer().toString();
        assertTrue(body.startsWith("<?xml") && !body.contains("xxx"));
    }

    @Test
    public void noopFinishesEveryItemAndKeepsTheRowsOfItemsWithWarnings() throws Exception
    {
        // Points the content of report.txt at a missing file and queues a destroy event for an
        // object numbered 0x9999, to check that the no-op engine finishes items and which ones end
        // as warnings.
        String docbase = AgentTestRepository.create(AgentTestRepository.engine(
                "com.seldevia.server.impl.fulltext.indexagent.plugins.noop.NoopFTPlugin"),
                "UPDATE dmr_content_s SET set_file = 'example/content/missing.txt' WHERE set_file LIKE '%report.txt'",
                "INSERT INTO dmi_queue_item_s (r_object_id, name, item_id, event, i_event_flags, task_state, "
                        + "sign_off_user, dequeued_by, message, task_subject, date_sent) VALUES ('1b${hex}00002000', "
                        + "'dm_fulltext_index_user', '09${hex}00009999', 'dm_destroy', 0, ' ', ' ', ' ', ' ', '', "
                        + "CURRENT_TIMESTAMP)");
        String xml = startAndWait(docbase, "<value name=\"Warnings Count\">1</value>");
        assertTrue(xml, xml.contains("<value name=\"Warnings Count\">1</value>"));
        assertTrue(xml, xml.contains("<value name=\"Errors Count\">0</value>"));
        shutdown(docbase);
        // The query reads the first row only; the item with the missing content stays with state
        // "warning" and a message naming the file.
        assertEquals("warning", TestRepository.query(docbase, "SELECT task_state FROM dmi_queue_item_s"));
        assertTrue(String.valueOf(TestRepository.query(docbase, "SELECT message FROM dmi_queue_item_s")).contains(
                "missing.txt"));
    }

    @Test
    public void aMoveContentItemWithoutAFullTaskSubjectFails() throws Exception
    {
        // Item 0x1051 is turned into a move-content event without changing its task subject.
        String docbase = AgentTestRepository.create(AgentTestRepository.engine(
                "com.seldevia.server.impl.fulltext.indexagent.plugins.noop.NoopFTPlugin"),
                "UPDATE dmi_queue_item_s SET event = 'dm_move_content' WHERE r_object_id = '1b${hex}00001051'");
        startAndWait(docbase);
        shutdown(docbase);
        // No values are waited for; once the queue holds no blank or acquired item, the one row
        // read must have state "failed".
        assertEquals("failed", TestRepository.query(docbase, "SELECT task_state FROM dmi_queue_item_s"));
    }

    @Test
    public void fastGetsTheDocumentsAndItsCallbacksFinishTheItems() throws Exception
    {
        File fast = new File("target/test-agent/fast");
        fast.mkdirs();
        // The plug-in is given host, ports, collection, batch size of 10, one retry and short wait
        // and flush times so the run ends within the wait.
        String docbase = AgentTestRepository.create(AgentTestRepository.engine(
                "com.seldevia.server.impl.fulltext.indexagent.plugins.fast.FdsFTPlugin", "fds_config_host",
                "localhost", "fds_config_port", "13005", "fds_config_name_service_port", "13099", "fds_collection",
                "col1", "fds_batch_size", "10", "fds_number_of_retries", "1", "fds_q_wait_time", "1",
                "fds_resource_wait_time", "1", "fds_max_callback_queue_size", "100", "fds_max_flush_time", "2",
                "fds_flush_test_wait", "1"));
        startAndWait(docbase);
        shutdown(docbase);
        String id = TestRepository.id(docbase, "09", 0x1021);
        // The engine writes each document it gets as "<collection>/<id>.xml" under
        // target/test-agent/fast.
        assertTrue(new File(fast, "col1/" + id + ".xml").isFile());
        // The document's item row is gone, so the callback finished the item.
        assertEquals(0, ((Number) TestRepository.query(docbase, "SELECT COUNT(*) FROM dmi_queue_item_s WHERE item_id = '"
                + id + "'")).intValue());
        // the ACL's export has no dmftkey, so the plug-in (FdsIndexer) has no id for it: the item fails, its row stays
        assertEquals("failed", TestRepository.query(docbase, "SELECT task_state FROM dmi_queue_item_s WHERE item_id = '"
                + TestRepository.id(docbase, "45", 0x1041) + "'"));
    }

    @Test
    public void dsearchGetsTheDocumentsAndItsCallbacksFinishTheItems() throws Exception
    {
        File dsearch = new File("target/test-agent/dsearch");
        dsearch.mkdirs();
        // The plug-in gets host, port, domain "repo" and a 100 ms batch wait.
        String docbase = AgentTestRepository.create(AgentTestRepository.engine(
                "com.seldevia.server.impl.fulltext.indexagent.plugins.enterprisesearch.DSearchFTPlugin",
                "dsearch_qrserver_host", "localhost", "dsearch_qrserver_port", "9300", "dsearch_domain", "repo",
                "max_batch_wait_msec", "100"));
        String xml = startAndWait(docbase);
        shutdown(docbase);
        assertTrue(xml, xml.contains("<value name=\"Errors Count\">0</value>"));
        // Documents are written under "repo/" and ACLs under "repo/acl/", each as "<id>.xml".
        assertTrue(new File(dsearch, "repo/" + TestRepository.id(docbase, "09", 0x1021) + ".xml").isFile());
        assertTrue(new File(dsearch, "repo/acl/" + TestRepository.id(docbase, "45", 0x1041) + ".xml").isFile());
    }

    @Test
    public void jmxSuperuserReadsStartsReportsAndStopsTheAgentOthersAreRefused() throws Exception
    {
        // The user without superuser privileges must be refused at connect time with a
        // SecurityException.
        try
        {
            jmx("alice");
            fail();
        }
        catch (SecurityException e)
        {
            // not a superuser
        }
        MBeanServerConnection jmx = jmx("dmadmin");
        ObjectName agent = new ObjectName(AGENT);
        // The agent config is a shared singleton, so the mode is reset before reading it through
        // JMX.
        AdminAgent.getInstance().getFtIndexAgentConfig(null).setMode("NORMAL"); // an earlier test may leave another
        assertEquals("Stopped", jmx.getAttribute(agent, "Status"));
        assertEquals("NORMAL", jmx.getAttribute(agent, "Mode"));
        assertEquals("target/test-agent/agent.log", jmx.getAttribute(agent, "LogFileName"));
        // The appender of startJetty has written to the file by now, so its size is above zero.
        assertTrue(((Long) jmx.getAttribute(agent, "LogFileSize")) > 0);
        assertEquals("Started", jmx.invoke(agent, "Start", null, null));
        String report = "";
        try
        {
            // Polls the text report every 200 ms for up to 120000 ms until "repo1" has no pending
            // item, the report shows Size 0 and the Indexed Count is no longer 0.
            for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end && (pending("repo1")
                    > 0 || !report.contains("- Size: 0") || report.contains("- Indexed Count: 0"));)
            {
                Thread.sleep(200);
                report = (String) jmx.invoke(agent, "Show Status Report", null, null);
            }
        }
        finally
        {
            // Stop runs in finally so the agent is stopped even when polling throws.
            assertEquals("Stopped", jmx.invoke(agent, "Stop", null, null));
        }
        assertTrue(report, report.contains("- Errors Count: 0") && !report.contains("- Indexed Count: 0"));
    }

    @Test
    public void jmxLogLinesByLevelFirstAndLast() throws Exception
    {
        MBeanServerConnection jmx = jmx("dmadmin");
        ObjectName agent = new ObjectName(AGENT);
        // Replaces the log with five known lines, two INFO and three WARN.
        Files.write(new File(s_log.getFile()).toPath(), "1 INFO a\n2 WARN b\n3 INFO c\n4 WARN d\n5 WARN e\n".getBytes("UTF-8"));
        String[] signature = {"java.lang.String", "java.lang.String", "java.lang.Integer"};
        // "WARN","First",2 picks the first two WARN lines; "Last" the last two; "All" as level
        // keeps every line, here the last three; with "All" as the second argument the count 0
        // still returns every INFO line.
        assertEquals("2 WARN b\n4 WARN d\n", jmx.invoke(agent, "getLogFileLines", new Object[] {"WARN", "First", 2},
                signature));
        assertEquals("4 WARN d\n5 WARN e\n", jmx.invoke(agent, "getLogFileLines", new Object[] {"WARN", "Last", 2},
                signature));
        assertEquals("3 INFO c\n4 WARN d\n5 WARN e\n", jmx.invoke(agent, "getLogFileLines", new Object[] {"All", "Last",
                3}, signature));
        assertEquals("1 INFO a\n3 INFO c\n", jmx.invoke(agent, "getLogFileLines", new Object[] {"INFO", "All", 0},
                signature));
        try
        {
            // The same operation with a String count does not match the declared signature, so the
            // MBean server throws a ReflectionException.
            jmx.invoke(agent, "getLogFileLines", new Object[] {"INFO", "All", "0"}, new String[] {"java.lang.String",
                    "java.lang.String", "java.lang.String"});
            fail();
        }
        catch (ReflectionException e)
        {
            // the signature is checked
        }
    }
}
