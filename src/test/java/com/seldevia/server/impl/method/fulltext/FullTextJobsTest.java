/*
 * Tests two full-text jobs. FTOptimizeIndex is run against a Lucene index built in a temporary
 * folder, both when the index is free and when another writer holds it. FTCreateEventsJob is run
 * against a repository with a high-water-mark queue item and documents modified before and after
 * that mark. createEvents() adds the fixed job arguments ahead of each test's extra pairs, and the
 * results are read back from the queue, the job row and the output file.
 */
package com.seldevia.server.impl.method.fulltext;

import static com.seldevia.server.impl.method.TestRepository.args;
import static com.seldevia.server.impl.method.TestRepository.create;
import static com.seldevia.server.impl.method.TestRepository.id;
import static com.seldevia.server.impl.method.TestRepository.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seldevia.server.impl.method.fulltext.admin.FTOptimizeIndex;
import com.seldevia.server.impl.method.fulltext.migration.FTCreateEventsJob;

public class FullTextJobsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theIndexIsOptimized() throws Exception
    {
        String docbase = create("INSERT INTO dm_job_s (r_object_id, object_name) VALUES ('08${hex}00000601', 'dm_FTOptimizeIndex')");
        String path = tmp.getRoot().getPath();
        for (int segment = 0; segment < 3; segment++)
        {
            // Each pass opens a writer, adds one document and closes it. The create flag is true
            // only on the first pass, so later passes append, leaving three segments and an index
            // that is not yet optimized.
            IndexWriter writer = new IndexWriter(path, new StandardAnalyzer(), segment == 0, IndexWriter.MaxFieldLength.LIMITED);
            Document doc = new Document();
            doc.add(new Field("body", "text " + segment, Field.Store.YES, Field.Index.ANALYZED));
            writer.addDocument(doc);
            writer.close();
        }
        // Checks the starting state; without it, the later isOptimized check would prove nothing.
        assertEquals(false, IndexReader.open(path).isOptimized());
        StringWriter log = new StringWriter();
        assertEquals(0, new FTOptimizeIndex().execute(args("docbase_name", docbase, "user_name", "dmadmin", "job_id",
                id(docbase, "08", 0x601), "collection_path", path, "window_interval", "120"), new PrintWriter(log)));
        IndexReader reader = IndexReader.open(path);
        assertTrue(reader.isOptimized());
        // Optimizing merges the segments but keeps all three documents.
        assertEquals(3, reader.numDocs());
        assertTrue(((String) query(docbase, "select a_current_status from dm_job")).startsWith("FTOptimizeIndex Tool Completed"));
    }

    @Test
    public void aLockedIndexIsNotReportedAsOptimized() throws Exception
    {
        String docbase = create("INSERT INTO dm_job_s (r_object_id, object_name) VALUES ('08${hex}00000601', 'dm_FTOptimizeIndex')");
        String path = tmp.getRoot().getPath();
        // The open writer holds the index's write lock for the whole job run.
        IndexWriter writer = new IndexWriter(path, new StandardAnalyzer(), true, IndexWriter.MaxFieldLength.LIMITED);
        // The job still returns 0 even though it cannot optimize the locked index. The failure
        // shows only in the job status.
        assertEquals(0, new FTOptimizeIndex().execute(args("docbase_name", docbase, "user_name", "dmadmin", "job_id",
                id(docbase, "08", 0x601), "collection_path", path, "window_interval", "120"), new PrintWriter(new StringWriter())));
        // The writer is closed only after the job, so the lock stays held while the job runs.
        writer.close();
        assertTrue(((String) query(docbase, "select a_current_status from dm_job")).contains("was aborted"));
    }

    /**
     * A finished queue item whose date_sent acts as the re-index mark. OBJECTS holds two documents
     * modified after that date and one modified before it.
     */
    private static final String MARK = "INSERT INTO dmi_queue_item_s (r_object_id, item_name, task_state, date_sent) VALUES "
            + "('1b${hex}00000901', 'Full-text re-index high water mark', 'done', TIMESTAMP '2026-01-01 00:00:00')";
    private static final String OBJECTS = "INSERT INTO dm_document_s (r_object_id, object_name, r_modify_date) VALUES "
            + "('09${hex}00000701', 'a', TIMESTAMP '2026-06-01 00:00:00'), ('09${hex}00000702', 'b', "
            + "TIMESTAMP '2026-07-01 00:00:00'), ('09${hex}00000703', 'old', TIMESTAMP '2025-07-01 00:00:00')";
    private static final String JOB = "INSERT INTO dm_job_s (r_object_id, object_name) VALUES ('08${hex}00000601', 'dm_FTCreateEvents')";

    /**
     * Copies the fixed arguments first and the caller's pairs after them. For example, two extra
     * values give an array of ten.
     */
    private static int createEvents(String docbase, String... more) throws Exception
    {
        String[] base = {"docbase_name", docbase, "user_name", "dmadmin", "job_id", id(docbase, "08", 0x601),
                "window_interval", "120"};
        String[] all = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return new FTCreateEventsJob().execute(args(all), new PrintWriter(new StringWriter()));
    }

    @Test
    public void changedObjectsGetEventsAndTheMarkMoves() throws Exception
    {
        String docbase = create(JOB, MARK, OBJECTS);
        // With queueperson "indexer", one dm_save event per changed document is queued under that
        // name. The other fields are blanks and flag 16, and the old document gets none.
        assertEquals(0, createEvents(docbase, "queueperson", "indexer"));
        assertEquals(2L, query(docbase, "select count(*) from dmi_queue_item where name = 'indexer' and event = 'dm_save' "
                + "and i_event_flags = 16 and sign_off_user = ' ' and task_state = ' ' and dequeued_by = ' ' "
                + "and item_id in ('" + id(docbase, "09", 0x701) + "', '" + id(docbase, "09", 0x702) + "')"));
        // A non-null actual_start_date on the mark item shows the mark was updated by the run.
        assertTrue(query(docbase, "select actual_start_date from dmi_queue_item where r_object_id = '"
                + id(docbase, "1b", 0x901) + "'") != null);
        assertEquals(true, query(docbase, "select is_inactive from dm_job"));
    }

    @Test
    public void eventsGoToAFileAndALimitedRunResumesAfterTheLastId() throws Exception
    {
        String docbase = create(JOB, MARK, OBJECTS);
        File file = tmp.newFile("ids.txt");
        // With max_events_per_run 1, only the first changed id is written to the file. The queue
        // item's router_id records it, and max_date lies after every modify date in OBJECTS.
        createEvents(docbase, "file", file.getPath(), "max_events_per_run", "1", "max_date", "12/01/2026 00:00:00");
        assertEquals(Arrays.asList(id(docbase, "09", 0x701)), Files.readAllLines(file.toPath()));
        assertEquals(id(docbase, "09", 0x701), query(docbase, "select router_id from dmi_queue_item"));
        // The second run starts after the id saved in router_id and writes only 702. The file is
        // rewritten, so it holds a single line again.
        createEvents(docbase, "file", file.getPath(), "max_events_per_run", "1", "max_date", "12/01/2026 00:00:00");
        assertEquals(Arrays.asList(id(docbase, "09", 0x702)), Files.readAllLines(file.toPath()));
    }
}
