/*
 * Tests three license methods. GetLicense sends a request to the license manager, whose refusal is
 * logged. ExportUsageLog prints the usage log as CSV to standard output. UsageReport summarizes
 * usage into the job's log and a repository document. USAGE seeds three usage rows, and output is
 * captured either through a log4j appender, through stdout(), or from the job log and the stored
 * content file.
 */
package com.seldevia.server.impl.method.license;

import static com.seldevia.server.impl.method.TestRepository.args;
import static com.seldevia.server.impl.method.TestRepository.create;
import static com.seldevia.server.impl.method.TestRepository.id;
import static com.seldevia.server.impl.method.TestRepository.query;
import static com.seldevia.server.impl.method.TestRepository.stdout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import com.seldevia.fc.client.license.ILicenseManager;

public class LicenseTest
{
    /**
     * Three rows: two users of one feature and version, and one row whose feature name contains a
     * comma to exercise CSV quoting.
     */
    private static final String USAGE = "INSERT INTO dm_dbo.dm_usage_log VALUES "
            + "('Retention', '7.0', 'alice', TIMESTAMP '2026-01-05 09:00:00', TIMESTAMP '2026-12-01 17:30:00'), "
            + "('Retention', '7.0', 'bob', TIMESTAMP '2026-02-10 10:00:00', TIMESTAMP '2026-11-20 08:15:00'), "
            + "('Collab, Web', '6.5', 'alice', TIMESTAMP '2026-03-01 12:00:00', TIMESTAMP '2026-03-02 12:00:00')";

    @Test
    public void licenceRequestReachesTheManagerWhichRefuses() throws Exception
    {
        final List<String> refused = new ArrayList<String>();
        // Collects the rendered message of every event logged to the license manager's logger.
        // requiresLayout returns false because the raw message is used.
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event)
            {
                refused.add(event.getRenderedMessage());
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                return false;
            }
        };
        // The appender is attached only around the call and removed in finally, so it does not
        // keep collecting messages.
        Logger.getLogger(ILicenseManager.class).addAppender(appender);
        try
        {
            // GetLicense returns 0 even though the manager refuses; the refusal shows up only as
            // one logged message naming feature, version, user and domain.
            assertEquals(0, new GetLicense().execute(args("user_name", "alice", "domain", "corp", "feature_name",
                    "Retention", "feature_version", "7.0"), null));
        }
        finally
        {
            Logger.getLogger(ILicenseManager.class).removeAppender(appender);
        }
        assertEquals(1, refused.size());
        assertTrue(refused.get(0), refused.get(0).contains("Retention version 7.0 for user alice in domain corp"));
    }

    @Test
    public void exportWritesTheUsageLogAsCsv() throws Exception
    {
        final String docbase = create(USAGE);
        // main takes docbase, user and password in that order. stdout() returns what it printed.
        String out = stdout(() -> ExportUsageLog.main(new String[] {docbase, "dmadmin", "pw"}));
        // The output is a header then one row per usage entry, with timestamps in month/day/year
        // form. The field containing a comma is wrapped in double quotes.
        assertEquals("feature_name,feature_version,user_login_name,first_use,latest_use\n"
                + "Retention,7.0,alice,01/05/2026 09:00:00,12/01/2026 17:30:00\n"
                + "Retention,7.0,bob,02/10/2026 10:00:00,11/20/2026 08:15:00\n"
                + "\"Collab, Web\",6.5,alice,03/01/2026 12:00:00,03/02/2026 12:00:00\n", out.replace("\r", ""));
        // An unknown user makes the export print an error instead of throwing.
        assertTrue(stdout(() -> ExportUsageLog.main(new String[] {docbase, "nobody", "pw"})).contains("Error:"));
    }

    @Test
    public void usageReportGoesToTheJobReport() throws Exception
    {
        String docbase = create(USAGE, "INSERT INTO dm_job_s (r_object_id, object_name) VALUES ('08${hex}00000201', 'dm_UsageReport')");
        String job = id(docbase, "08", 0x201);
        // Runs the report twice. Each run must log the summary and set the completed status.
        for (int run = 1; run <= 2; run++)
        {
            StringWriter log = new StringWriter();
            assertEquals(0, new UsageReport().execute(args("docbase_name", docbase, "user_name", "dmadmin", "job_id", job),
                    new PrintWriter(log)));
            // One line per feature and version, with the number of users (two here), the earliest
            // first use and the latest use.
            assertTrue(log.toString().matches("(?s).*Retention +7.0 +2 +01/05/2026 09:00:00 +12/01/2026 17:30:00.*"));
            assertTrue(((String) query(docbase, "select a_current_status from dm_job")).startsWith("UsageReport Tool Completed at"));
        }
        // After two runs there is still exactly one unlocked UsageReport document in folder 0x108,
        // so the second run does not add another.
        assertEquals(1L, query(docbase, "select count(*) from dm_document where object_name = 'UsageReport' and "
                + "'" + id(docbase, "0b", 0x108) + "' = ANY(i_folder_id) and r_lock_owner = ''"));
        // The report text is read from the set_file of the repository's single content row.
        String content = new String(Files.readAllBytes(new File((String) query(docbase,
                "select set_file from dmr_content")).toPath()));
        assertTrue(content.startsWith("UsageReport Report For DocBase " + docbase));
        assertTrue(content.matches("(?s).*Collab, Web +6.5 +1 +03/01/2026 12:00:00 +03/02/2026 12:00:00.*"));
    }
}
