/*
 * Tests DmRunDependentJobs, which runs the jobs listed in a named job sequence in predecessor
 * order and writes a summary into the status of the sequence's own job. METHODS and JOBS seed a
 * working method, a method whose class does not exist, and four inactive jobs. sequence() adds one
 * sequence row per job with optional predecessors, and run() starts the sequence through main().
 */
package com.seldevia.server.impl.method.jobSequence;

import static com.seldevia.server.impl.method.TestRepository.create;
import static com.seldevia.server.impl.method.TestRepository.id;
import static com.seldevia.server.impl.method.TestRepository.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JobSequenceTest
{
    /**
     * Both methods accept only return code 0. "Broken" names a class that does not exist, so its
     * job cannot succeed.
     */
    private static final String METHODS = "INSERT INTO dm_method_s (r_object_id, object_name, method_verb, "
            + "success_return_codes) VALUES ('10${hex}00000401', 'UsageReport', "
            + "'com.seldevia.server.impl.method.license.UsageReport', ARRAY(VALUES 0)), "
            + "('10${hex}00000402', 'Broken', 'no.such.Method', ARRAY(VALUES 0))";
    private static final String JOBS = "INSERT INTO dm_job_s (r_object_id, object_name, method_name, is_inactive) VALUES "
            + "('08${hex}00000201', 'dm_First', 'UsageReport', TRUE), ('08${hex}00000202', 'dm_Second', 'UsageReport', TRUE), "
            + "('08${hex}00000203', 'dm_Sequence', 'RunDependentJobs', TRUE), ('08${hex}00000204', 'dm_Broken', 'Broken', TRUE)";

    /**
     * Builds one sequence row. job_id is "00000" followed by the job number, so 202 gives the id
     * ending 00000202 seeded in JOBS. A null predecessors value stores NULL instead of an array.
     */
    private static String sequence(String name, int job, String predecessors)
    {
        return "INSERT INTO dm_job_sequence_s (r_object_id, object_name, job_id, predecessor_id, job_docbase_name, "
                + "job_login_user_name) VALUES ('08${hex}0000" + (300 + job) + "', '" + name + "', '08${hex}00000" + job
                + "', " + (predecessors == null ? "NULL" : "ARRAY(VALUES " + predecessors + ")")
                + ", (SELECT object_name FROM dm_docbase_config), 'dmadmin')";
    }

    private static void run(String docbase, String sequence) throws Exception
    {
        // The arguments use the dash-prefixed command-line form, and job_id names dm_Sequence
        // (0x203), whose status receives the summary.
        DmRunDependentJobs.main(new String[] {"-docbase_name", docbase, "-user_name", "dmadmin", "-job_id",
                id(docbase, "08", 0x203), "-job_sequence", sequence});
    }

    @Test
    public void jobsRunInPredecessorOrder() throws Exception
    {
        // dm_Second lists dm_First as its predecessor, so dm_First must finish before dm_Second
        // starts.
        String docbase = create(METHODS, JOBS, sequence("seq", 201, null), sequence("seq", 202, "'08${hex}00000201'"));
        run(docbase, "seq");
        assertEquals("succeeded - jobs started: 2 succeeded: 2 retried: 0 skipped: 0 failed: 0.",
                query(docbase, "select a_current_status from dm_job where object_name = 'dm_Sequence'"));
        // method_data lists the ids of completed jobs in the order they finished.
        Object[] done = (Object[]) query(docbase, "select method_data from dm_job where object_name = 'dm_Sequence'");
        assertEquals(id(docbase, "08", 0x201), done[0]);
        assertEquals(id(docbase, "08", 0x202), done[1]);
        assertTrue((Boolean) query(docbase, "select (select a_last_completion from dm_job where object_name = 'dm_First')"
                + " <= (select a_last_invocation from dm_job where object_name = 'dm_Second')"));
    }

    @Test
    public void failuresAreRetriedThenReported() throws Exception
    {
        // dm_Second depends on dm_Broken, which cannot succeed.
        String docbase = create(METHODS, JOBS, sequence("seq", 204, null), sequence("seq", 202, "'08${hex}00000204'"));
        try
        {
            run(docbase, "seq");
            fail();
        }
        catch (JobSequenceException expected)
        {
        }
        // The summary counts four starts, three retries and one failure, and no job succeeds.
        assertEquals("failed - jobs started: 4 succeeded: 0 retried: 3 skipped: 0 failed: 1.",
                query(docbase, "select a_current_status from dm_job where object_name = 'dm_Sequence'"));
        // The broken job keeps -1 as its last return code.
        assertEquals(-1, query(docbase, "select a_last_return_code from dm_job where object_name = 'dm_Broken'"));
    }

    @Test
    public void aSequenceThatCannotStartSaysWhy() throws Exception
    {
        // Each job in "cycle" names the other as its predecessor, and no rows exist for "missing".
        // Both fail before any job starts, and either way the status reads as an initialization
        // failure.
        String docbase = create(METHODS, JOBS, sequence("cycle", 201, "'08${hex}00000202'"),
                sequence("cycle", 202, "'08${hex}00000201'"));
        for (String name : new String[] {"cycle", "missing"})
            try
            {
                run(docbase, name);
                fail(name);
            }
            catch (JobSequenceException expected)
            {
            }
        assertEquals("failed - initialization failure.",
                query(docbase, "select a_current_status from dm_job where object_name = 'dm_Sequence'"));
    }
}
