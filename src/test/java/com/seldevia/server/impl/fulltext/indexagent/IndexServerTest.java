/*
 * Checks the index server that the admin facade returns for a host and port: it starts, reports
 * its status, switches between suspend and indexing mode, lists disks, gathers its log and stops.
 * The engine's directory under target/test-agent/fast gets a collection directory and a one-line
 * log file first, and the zip of logs is expected to hold exactly that one file.
 */
package com.seldevia.server.impl.fulltext.indexagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;

import com.seldevia.server.impl.fulltext.indexagentadmin.AdminAgent;
import com.seldevia.server.impl.fulltext.indexagentadmin.IIndexServer;

/** J40: the FAST index server controlled through the admin facade and the engine's admin stand-in. */
public class IndexServerTest
{
    @Test
    public void startStopModesDisksAndLogs() throws Exception
    {
        File engine = new File("target/test-agent/fast");
        new File(engine, "col1").mkdirs();
        new File(engine, "var/log").mkdirs();
        // The log file the server gathers is created before getLogFilePath is asked for.
        java.nio.file.Files.write(new File(engine, "var/log/all.log").toPath(), "stored x\n".getBytes("UTF-8"));
        IIndexServer server = AdminAgent.getInstance().getIndexServer("localhost", 13000);
        assertEquals("not_running", server.getStatus());
        assertTrue(server.start());
        assertEquals("running", server.getStatus());
        assertFalse(server.isRunningInSuspendMode());
        server.enableSuspendMode();
        assertTrue(server.isRunningInSuspendMode());
        server.enableIndexingMode();
        assertFalse(server.isRunningInSuspendMode());
        // The first disk entry is a list whose third element is the host name.
        assertEquals("localhost", ((List) server.getDiskStatus().get(0)).get(2));
        // The returned path names a zip archive written under target/test-agent; it must contain
        // the single log file written above.
        File log = new File(server.getLogFilePath("localhost", "target/test-agent"));
        assertEquals(1, new ZipFile(log).size());
        assertTrue(server.stop());
        assertEquals("not_running", server.getStatus());
    }
}
