/*
 * Tests RefreshReplicaMethod on a source document and a replica whose i_replica_source_id points
 * to it. The replica takes the source's title when the source is newer, and keeps its own when the
 * replica is newer unless force is "T". Bad input either returns -1 with a message on the writer
 * or throws DfException.
 */
package com.seldevia.server.impl.method.replica;

import static com.seldevia.server.impl.method.TestRepository.args;
import static com.seldevia.server.impl.method.TestRepository.create;
import static com.seldevia.server.impl.method.TestRepository.id;
import static com.seldevia.server.impl.method.TestRepository.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.junit.Test;

import com.seldevia.fc.common.DfException;

public class RefreshReplicaMethodTest
{
    /**
     * The source's modify date is later than the replica's, which is what lets a plain refresh
     * copy its title.
     */
    private static final String SOURCE = "INSERT INTO dm_document_s (r_object_id, object_name, title, r_modify_date) "
            + "VALUES ('09${hex}00000301', 'plan', 'Plan of 2027', TIMESTAMP '2026-12-10 10:00:00')";
    /**
     * Flagged as a replica of SOURCE's id 0x301, with an older title and modify date.
     */
    private static final String REPLICA = "INSERT INTO dm_document_s (r_object_id, object_name, title, r_modify_date, "
            + "i_is_replica, i_replica_source_id) VALUES ('09${hex}00000302', 'plan', 'Plan of 2026', "
            + "TIMESTAMP '2026-01-10 10:00:00', TRUE, '09${hex}00000301')";

    /**
     * Wraps the given StringWriter so tests can read what the method prints.
     */
    private int run(Map arguments, StringWriter out) throws Exception
    {
        return new RefreshReplicaMethod().execute(arguments, new PrintWriter(out));
    }

    @Test
    public void theReplicaTakesItsSourceAttributes() throws Exception
    {
        String docbase = create(SOURCE, REPLICA);
        assertEquals(0, run(args("docbase_name", docbase, "user", "dmadmin", "object_id", id(docbase, "09", 0x302)),
                new StringWriter()));
        assertEquals("Plan of 2027", query(docbase, "select title from dm_document where i_is_replica"));
    }

    @Test
    public void forceAndDeepTakeTheGivenValue() throws Exception
    {
        // The replica's modify date is set to now, newer than its source, so only the forced run
        // copies the title.
        String docbase = create(SOURCE, REPLICA, "UPDATE dm_document_s SET r_modify_date = CURRENT_TIMESTAMP WHERE i_is_replica");
        String replica = id(docbase, "09", 0x302);
        run(args("docbase_name", docbase, "user", "dmadmin", "object_id", replica, "force", "F"), new StringWriter());
        assertEquals("Plan of 2026", query(docbase, "select title from dm_document where i_is_replica"));
        run(args("docbase_name", docbase, "user", "dmadmin", "object_id", replica, "force", "T"), new StringWriter());
        assertEquals("Plan of 2027", query(docbase, "select title from dm_document where i_is_replica"));
    }

    @Test
    public void errorsGiveMinusOneOrAreRefused() throws Exception
    {
        String docbase = create(SOURCE);
        StringWriter out = new StringWriter();
        // 0x301 is not a replica; the method returns -1 and writes an error line instead of
        // throwing.
        assertEquals(-1, run(args("docbase_name", docbase, "user", "dmadmin", "object_id", id(docbase, "09", 0x301)), out));
        assertTrue(out.toString().startsWith("Error happened while processing method. Error:"));
        try
        {
            // With "user_name" in place of "user" the method throws DfException rather than
            // returning -1; the same writer is reused since its content is no longer checked.
            run(args("docbase_name", docbase, "user_name", "dmadmin", "object_id", id(docbase, "09", 0x301)), out);
            fail("user_name is not the argument user");
        }
        catch (DfException expected)
        {
        }
        try
        {
            // Leaving out object_id also throws instead of returning -1.
            run(args("docbase_name", docbase, "user", "dmadmin"), out);
            fail("object_id is required");
        }
        catch (DfException expected)
        {
        }
    }
}
