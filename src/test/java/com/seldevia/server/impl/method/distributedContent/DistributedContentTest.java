/*
 * Tests the AsynchronousWrite and PreCacheContent jobs against a repository with three content
 * rows backed by temporary files. repository() seeds the jobs, two documents and the contents;
 * run() hands the arguments to whichever job object it is given. Results are checked as files
 * under the repository's data directory, in acs/requests for upload requests and
 * acs/cache/<location> for cached copies, and in the pre-cache job's stored method_arguments.
 */
package com.seldevia.server.impl.method.distributedContent;

import static com.seldevia.server.impl.method.TestRepository.args;
import static com.seldevia.server.impl.method.TestRepository.create;
import static com.seldevia.server.impl.method.TestRepository.id;
import static com.seldevia.server.impl.method.TestRepository.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.repository.Repository;

public class DistributedContentTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Jobs, two documents and three contents: parked with a parent, parked orphan, stored. */
    private String repository() throws Exception
    {
        // Row i of rows uses files[i] as its set_file, so the two arrays must stay in the same
        // order.
        File[] files = {tmp.newFile("parked.txt"), tmp.newFile("orphan.txt"), tmp.newFile("stored.txt")};
        for (File f : files)
            Files.write(f.toPath(), ("content of " + f.getName()).getBytes());
        String values = "";
        // Each row holds the content id suffix, the parent_id array or NULL, i_parked_state and
        // the set_time date. Row 801 is parked with parent 701, 802 is parked with no parent, and
        // 803 has state 0 with parent 702.
        String[][] rows = {{"801", "ARRAY(VALUES '09${hex}00000701')", "1", "2026-12-01"},
                {"802", "NULL", "2", "2026-12-01"}, {"803", "ARRAY(VALUES '09${hex}00000702')", "0", "2026-12-05"}};
        // Joins the rows into one VALUES list. Only row 0 gets no leading comma, so three rows
        // produce three comma-separated tuples.
        for (int i = 0; i < rows.length; i++)
            values += (i == 0 ? "" : ", ") + "('06${hex}00000" + rows[i][0] + "', " + rows[i][1] + ", ARRAY(VALUES 0), "
                    + "ARRAY(VALUES ''), '27${hex}0000010a', 'text', '" + files[i].getPath() + "', TIMESTAMP '"
                    + rows[i][3] + " 10:00:00', 23, " + rows[i][2] + ")";
        return create("INSERT INTO dm_job_s (r_object_id, object_name) VALUES ('08${hex}00000601', 'dm_AsynchronousWrite'), "
                + "('08${hex}00000602', 'dm_PreCacheContent')",
                "INSERT INTO dm_document_s (r_object_id, object_name) VALUES ('09${hex}00000701', 'parked'), "
                        + "('09${hex}00000702', 'stored')",
                "INSERT INTO dmr_content_s (r_object_id, parent_id, page, page_modifier, format, full_format, set_file, "
                        + "set_time, content_size, i_parked_state) VALUES " + values);
    }

    /**
     * The two job classes are handled through explicit casts here. Their log output is discarded
     * and only the return code is kept.
     */
    private static int run(Object method, Map arguments) throws Exception
    {
        StringWriter log = new StringWriter();
        return method instanceof AsynchronousWrite ? ((AsynchronousWrite) method).execute(arguments, new PrintWriter(log))
                : ((PreCacheContent) method).execute(arguments, new PrintWriter(log));
    }

    @Test
    public void parkedContentWithAParentIsRequestedForUpload() throws Exception
    {
        String docbase = repository();
        assertEquals(0, run(new AsynchronousWrite(), args("docbase_name", docbase, "user_name", "dmadmin", "job_id",
                id(docbase, "08", 0x601), "expiration", "60")));
        // Exactly one .store request is expected, for content 801. The parentless 802 and the
        // unparked 803 get none.
        File requests = new File(Repository.dataDir(docbase), "acs/requests");
        assertArrayEquals(new String[] {id(docbase, "06", 0x801) + ".store"}, requests.list());
        String request = new String(Files.readAllBytes(new File(requests, requests.list()[0]).toPath()));
        assertTrue(request, request.contains("parked.txt"));
        // The regex keeps the digits after "expires ". With expiration "60", the value should lie
        // near now plus 60000 ms, within a 10-second tolerance.
        long expires = Long.parseLong(request.replaceAll("(?s).*expires (\\d+).*", "$1"));
        assertTrue(Math.abs(expires - System.currentTimeMillis() - 60000) < 10000);
    }

    @Test
    public void selectedContentGoesToEachLocationsCacheAndMovesTheCutoff() throws Exception
    {
        String docbase = repository();
        // The predicate matches only the document named "stored", so only its content 803 is
        // cached. The comma-separated network_locations yields two caches, loc1 and loc2.
        assertEquals(0, run(new PreCacheContent(), args("docbase_name", docbase, "user_name", "dmadmin", "job_id",
                id(docbase, "08", 0x602), "query_type", "dm_document", "query_predicate", "object_name like 's%'",
                "network_locations", "loc1,loc2")));
        for (String location : new String[] {"loc1", "loc2"})
        {
            // A cached copy is named after the content id, with an extension matching the row's
            // format "text". Its expiry time sits in a sibling file with ".expires" appended.
            File cached = new File(Repository.dataDir(docbase), "acs/cache/" + location + "/" + id(docbase, "06", 0x803)
                    + ".text");
            assertEquals("content of stored.txt", new String(Files.readAllBytes(cached.toPath())));
            long expires = Long.parseLong(new String(Files.readAllBytes(new File(cached.getPath() + ".expires").toPath())));
            // No expiration argument is given here, so the default applies: 172800000 ms is 2 × 24
            // × 3600 × 1000, two days.
            assertTrue("default of two days", Math.abs(expires - System.currentTimeMillis() - 172800000L) < 10000);
        }
        // Content 801 belongs to the document named "parked", which the predicate does not match,
        // so it must not be cached.
        assertFalse(new File(Repository.dataDir(docbase), "acs/cache/loc1/" + id(docbase, "06", 0x801) + ".text").exists());
        // After the run the job's argument list holds a cutoff equal to the set_time of the cached
        // content 803, written as month/day/year and time.
        assertEquals("-cutoff_time 12/05/2026 10:00:00",
                ((Object[]) query(docbase, "select method_arguments from dm_job where object_name = 'dm_PreCacheContent'"))[0]);
    }
}
