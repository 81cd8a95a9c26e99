/*
 * Tests the workflow server methods on small seeded repositories: the no-op auto method and
 * quality-check routing on the claims template in FLOW, priority aging and the two work-queue
 * notifications on TASKS, reporting from the audit events in TRAIL, and the suspend-timer and
 * timer-launcher jobs. Job methods go through job(), which passes job 0x201 from JOB, asserts a 0
 * return and hands back the log text. A failing job therefore shows up in the log or in dm_job's
 * a_current_status. Each test builds its own repository with create, optionally extended by with.
 */
package com.seldevia.server.impl.method.workflow;

import static com.seldevia.server.impl.method.TestRepository.args;
import static com.seldevia.server.impl.method.TestRepository.create;
import static com.seldevia.server.impl.method.TestRepository.id;
import static com.seldevia.server.impl.method.TestRepository.query;
import static com.seldevia.server.impl.method.TestRepository.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.server.impl.method.workflow.qm.CheckVerificationThreshold;
import com.seldevia.server.impl.method.workflow.qm.PriorityAging;
import com.seldevia.server.impl.method.workflow.qm.PriorityNotification;
import com.seldevia.server.impl.method.workflow.qm.ThresholdNotification;
import com.seldevia.server.impl.method.workflow.reporting.WFReporting;
import com.seldevia.server.impl.method.workflow.timer.WFSuspendTimer;
import com.seldevia.server.impl.method.workflow.timer.WfmsTimer;

public class WorkflowTest
{
    /** A template Review -> Check -> QA | Publish, a workflow at Check, Review's finished task in queue claims. */
    private static final String[] FLOW = {
        "INSERT INTO dm_process_s (r_object_id, object_name, r_act_name, r_act_def_id, r_link_name, r_link_src_act, "
            + "r_link_src_port, r_link_dest_act, r_link_dest_port) VALUES ('4b${hex}00000301', 'claims', "
            + "ARRAY(VALUES 'Review', 'Check', 'QA', 'Publish'), ARRAY(VALUES '4c${hex}00000311', '4c${hex}00000312', "
            + "'4c${hex}00000313', '4c${hex}00000314'), ARRAY(VALUES 'l1', 'l2', 'l3'), ARRAY(VALUES 'Review', 'Check', 'Check'), "
            + "ARRAY(VALUES 'done', 'toQA', 'toPublish'), ARRAY(VALUES 'Check', 'QA', 'Publish'), ARRAY(VALUES 'in', 'in', 'in'))",
        "INSERT INTO dm_activity_s (r_object_id, object_name, param_name, param_value) VALUES ('4c${hex}00000312', "
            + "'Check', ARRAY(VALUES 'previous_act', 'required_skill_level', 'qa_next_acts', 'no_qa_next_acts'), "
            + "ARRAY(VALUES 'Review', '3', 'QA', 'Publish'))",
        "INSERT INTO dm_workflow_s (r_object_id, object_name, process_id, r_runtime_state, r_act_seqno, r_act_name, "
            + "r_act_state) VALUES ('4d${hex}00000321', 'claim 1', '4b${hex}00000301', 1, ARRAY(VALUES 0, 1), "
            + "ARRAY(VALUES 'Review', 'Check'), ARRAY(VALUES 2, 1))",
        "INSERT INTO dmi_workitem_s (r_object_id, r_workflow_id, r_act_def_id, r_act_seqno, r_runtime_state, "
            + "r_performer_name, a_wq_name, a_wq_doc_profile) VALUES ('4a${hex}00000331', '4d${hex}00000321', "
            + "'4c${hex}00000311', 0, 2, 'alice', 'claims', 'std'), ('4a${hex}00000332', '4d${hex}00000321', "
            + "'4c${hex}00000312', 1, 0, '', '', '')",
        "INSERT INTO dmc_workqueue_s (r_object_id, wq_name, wq_policy_id, wq_admin) VALUES "
            + "('4e${hex}00000341', 'claims', '4f${hex}00000351', 'carol')",
        "INSERT INTO dmc_workqueue_user_profile_s (r_object_id, user_name, wq_name, wq_doc_profile, skill_level) "
            + "VALUES ('4e${hex}00000361', 'alice', ARRAY(VALUES 'claims'), ARRAY(VALUES 'std'), ARRAY(VALUES 1))"};

    /**
     * One dmc_workqueue_policy_s row, id 0x351, referenced by both the claims queue (FLOW[4]) and
     * LETTERS; increment_priority is fixed at 5.
     */
    private static String policy(int percentQa, int maxPriority, int maxThreshold)
    {
        return "INSERT INTO dmc_workqueue_policy_s (r_object_id, object_name, percent_quality_check, max_priority, "
                + "max_threshold, increment_priority) VALUES ('4f${hex}00000351', 'claims policy', " + percentQa + ", "
                + maxPriority + ", " + maxThreshold + ", 5)";
    }

    /**
     * The job whose id job() passes; WFReporting stores its cutoff in this row's method_data, and
     * aborted or completed runs show in its a_current_status.
     */
    private static final String JOB = "INSERT INTO dm_job_s (r_object_id, object_name) VALUES ('08${hex}00000201', 'dm_WfJob')";

    /** Runs a job method with the standard arguments; the job log with the report. */
    private static String job(IDfMethod method, String docbase, String... more) throws Exception
    {
        Map arguments = args("docbase_name", docbase, "user_name", "dmadmin", "job_id", id(docbase, "08", 0x201));
        // Extra pairs go in last, so they override the defaults.
        arguments.putAll(args(more));
        StringWriter log = new StringWriter();
        // Every job run here must return 0; tests that expect an abort check the job's status
        // afterwards.
        assertEquals(0, method.execute(arguments, new PrintWriter(log)));
        return log.toString();
    }

    /**
     * Arguments for DmNoopAutoMethod; workitemArgs name the workitem under "packageId" or
     * "workitemId".
     */
    private static int workitem(String docbase, String... workitemArgs) throws Exception
    {
        Map arguments = args("user", "dmadmin", "docbase_name", docbase, "ticket", "DM_TICKET=1");
        arguments.putAll(args(workitemArgs));
        return new DmNoopAutoMethod().execute(arguments, null);
    }

    @Test
    public void noopAutoMethodAcquiresAndCompletesTheWorkitem() throws Exception
    {
        String docbase = create(FLOW);
        // 0x332 is the Check item, seeded dormant (0) with no performer; afterwards it is finished
        // (2) and performed by dmadmin.
        assertEquals(0, workitem(docbase, "packageId", id(docbase, "4a", 0x332)));
        assertEquals("2 dmadmin", query(docbase, "select r_runtime_state || ' ' || r_performer_name from dmi_workitem "
                + "where r_act_seqno = 1"));
        // -1 comes back for the finished item given as workitemId, for id 0x399 with no row, and
        // when no workitem argument is given.
        assertEquals(-1, workitem(docbase, "workitemId", id(docbase, "4a", 0x332)));
        assertEquals(-1, workitem(docbase, "workitemId", id(docbase, "4a", 0x399)));
        assertEquals(-1, new DmNoopAutoMethod().execute(args("user", "dmadmin", "docbase_name", docbase), null));
    }

    /**
     * Runs CheckVerificationThreshold in mode 0 on the Check item, requires the item to end
     * finished, and returns its chosen output port as text, e.g. "[toQA]".
     */
    private static String route(String docbase) throws Exception
    {
        StringWriter log = new StringWriter();
        assertEquals(0, new CheckVerificationThreshold().execute(args("user", "dmadmin", "docbase_name", docbase,
                "packageId", id(docbase, "4a", 0x332), "ticket", "DM_TICKET=1", "mode", "0"), new PrintWriter(log)));
        assertEquals(2, query(docbase, "select r_runtime_state from dmi_workitem where r_act_seqno = 1"));
        return (String) query(docbase, "select cast(r_output_port as varchar) from dmi_workitem where r_act_seqno = 1");
    }

    @Test
    public void qaRoutingFollowsThePolicyAndThePerformersSkill() throws Exception
    {
        // A percentage of 100 sends the item to toQA and 0 sends it to toPublish, even though
        // alice's skill of 1 (hers is the only profile seeded) is below the required 3.
        assertEquals("[toQA]", route(create(with(FLOW, policy(100, 0, 0)))));
        assertEquals("[toPublish]", route(create(with(FLOW, policy(0, 0, 0)))));
        // skill 1 is below the required 3: QA whatever the draw
        assertEquals("[toQA]", route(create(with(FLOW, policy(1, 0, 0)))));
        // Raising alice's skill to 3 and setting the percentage back to 0 routes to toPublish.
        assertEquals("[toPublish]", route(create(with(FLOW, policy(1, 0, 0), "UPDATE dmc_workqueue_user_profile_s "
                + "SET skill_level = ARRAY(VALUES 3)", "UPDATE dmc_workqueue_policy_s SET percent_quality_check = 0"))));
    }

    @Test
    public void qaRoutingFailsWithoutItsParametersOrLinks() throws Exception
    {
        // The first change empties previous_act; the second names 'Nowhere' as no_qa_next_acts
        // although the template has no link from Check to it.
        for (String change : new String[] {"param_value = ARRAY(VALUES '', '3', 'QA', 'Publish')",
                "param_value = ARRAY(VALUES 'Review', '3', 'QA', 'Nowhere')"})
        {
            String docbase = create(with(FLOW, policy(100, 0, 0), "UPDATE dm_activity_s SET " + change));
            try
            {
                route(docbase);
                fail();
            }
            catch (DfException e)
            {
                // route only reaches its own assertions if execute returns, so landing here means
                // execute threw DfException; the item is left in state 1, neither back at its
                // seeded 0 nor finished.
                assertEquals(1, query(docbase, "select r_runtime_state from dmi_workitem where r_act_seqno = 1"));
            }
        }
    }

    /**
     * Four items: 0x401 dormant (0) with priority 9, 0x402 in state 3 with priority 2 and 0x403
     * finished (2) with priority 50, all in claims, plus 0x404 in state 1 with priority 5 in
     * letters.
     */
    private static final String TASKS = "INSERT INTO dmi_workitem_s (r_object_id, r_runtime_state, r_priority, a_wq_name) "
            + "VALUES ('4a${hex}00000401', 0, 9, 'claims'), ('4a${hex}00000402', 3, 2, 'claims'), "
            + "('4a${hex}00000403', 2, 50, 'claims'), ('4a${hex}00000404', 1, 5, 'letters')";

    /**
     * A second queue with the same policy and admin dave, so the jobs walk more than one queue.
     */
    private static final String LETTERS = "INSERT INTO dmc_workqueue_s (r_object_id, wq_name, wq_policy_id, wq_admin) "
            + "VALUES ('4e${hex}00000342', 'letters', '4f${hex}00000351', 'dave')";

    @Test
    public void priorityAgingRaisesTheOpenTasksOfEveryQueue() throws Exception
    {
        // FLOW[4] supplies only the claims queue row.
        String docbase = create(policy(0, 0, 0), TASKS, LETTERS, JOB, FLOW[4]);
        String log = job(new PriorityAging(), docbase, "window_interval", "60");
        assertTrue(log.contains("Processing work queue letters\nPriority incremented successfully"));
        // With increment 5, in id order: 9→14, 2→7, the finished item's 50 unchanged, and 5→10.
        assertEquals("14 7 50 10", query(docbase, "select listagg(r_priority, ' ') within group (order by r_object_id) "
                + "from dmi_workitem"));
        job(new PriorityAging(), docbase, "window_interval", "60", "include_suspended_tasks", "F");
        // With include_suspended_tasks "F", the state-3 item 0x402 stays at 7 while 0x401 and
        // 0x404 rise by another 5.
        assertEquals("19 7 50 15", query(docbase, "select listagg(r_priority, ' ') within group (order by r_object_id) "
                + "from dmi_workitem"));
    }

    @Test
    public void priorityNotificationTellsTheAdminOfQueuesAboveTheMaximum() throws Exception
    {
        // With max_priority 5, the highest open priority in claims is 9 (the finished item's 50 is
        // not counted), while letters' 5 does not exceed 5, so one queue is reported.
        String docbase = create(policy(0, 5, 0), TASKS, LETTERS, JOB, FLOW[4]);
        String log = job(new PriorityNotification(), docbase, "window_interval", "60");
        assertTrue(log.contains("PriorityNotification Job Arguments"));
        assertTrue(log.contains("has exceeded the maximum threshold is: 1"));
        // The notification goes to claims' admin carol with priority 1 and the job id as item_id.
        assertEquals("carol Work Queue Priority Notification 1 " + id(docbase, "08", 0x201)
                + " The Highest Task Priority(9) of work queue 'claims' has exceeded the Maximum Priority(5)",
                query(docbase, "select listagg(concat_ws(' ', name, event, priority, item_id, message)) from dmi_queue_item"));
    }

    @Test
    public void thresholdNotificationTellsTheQueuePersonOfQueuesAboveTheThreshold() throws Exception
    {
        // With max_threshold 1, claims counts two open tasks (0x401 and 0x402; the finished 0x403
        // is left out) and letters one, so only claims exceeds it.
        String docbase = create(policy(0, 0, 1), TASKS, LETTERS, JOB, FLOW[4]);
        String log = job(new ThresholdNotification(), docbase, "window_interval", "60", "queueperson", "erin");
        assertTrue(log.contains("maximum threshold is: 1"));
        // The notice goes to the queueperson argument erin, not the queue admin, with priority 0.
        assertEquals("erin Work Queue Threshold Notification 0 The Task Count(2) of work queue 'claims' has exceeded "
                + "the Maximum Threshold(1)", query(docbase, "select listagg(concat_ws(' ', name, event, priority, "
                + "message)) from dmi_queue_item"));
    }

    /**
     * Formats one dm_audittrail_s tuple: the id is '5f${hex}' plus n in eight hex digits, the user
     * is alice, the time of day is the one given, id_1 is fixed to workflow 0x321 and
     * audit_version is 2. s1 to s5 fill string_1 to string_5, and id2 becomes id_2.
     */
    private static String audit(int n, String event, String time, String obj, String name, String s1, String s2,
            String s3, String s4, String s5, String id2)
    {
        return String.format("('5f${hex}%08x', '%s', 'alice', '%s', '%s', TIMESTAMP '2026-03-01 %s', '%s', '%s', '%s', "
                + "'%s', '%s', '4d${hex}00000321', '%s', 2)", n, event, obj, name, time, s1, s2, s3, s4, s5, id2);
    }

    /**
     * Given as id_2 to the events that concern no workitem.
     */
    private static final String NO = "0000000000000000";

    /**
     * Events of workflow claim 1 from template claims. Creation names supervisor bob in string_4.
     * The Check workitem (seq 1, priority 4) starts 10 s after the workflow, is selected 60 s
     * later and completes 180 s after that, with user_time 30 and cost 2.5. The workflow finishes
     * 600 s after its start.
     */
    private static final String TRAIL = "INSERT INTO dm_audittrail_s (r_object_id, event_name, user_name, audited_obj_id, "
            + "object_name, time_stamp_utc, string_1, string_2, string_3, string_4, string_5, id_1, id_2, audit_version) "
            + "VALUES " + String.join(", ",
                audit(1, "dm_createworkflow", "10:00:00", "4b${hex}00000301", "claims", "", "", "", "bob", "claim 1", NO),
                audit(2, "dm_startworkflow", "10:00:10", "4b${hex}00000301", "claims", "", "", "", "", "", NO),
                audit(3, "dm_startedworkitem", "10:00:20", "4b${hex}00000301", "claims", "1", "Check",
                        "r_priority=4,a_wq_name=\"claims\",a_wq_doc_profile=\"std\"", "", "", "4a${hex}00000332"),
                audit(4, "dm_selectedworkitem", "10:01:20", "4b${hex}00000301", "claims", "", "", "", "", "",
                        "4a${hex}00000332"),
                audit(5, "dm_completedworkitem", "10:04:20", "4b${hex}00000301", "claims", "", "", "user_time=30,"
                        + "user_cost=2.5,a_wq_name=\"claims\",a_wq_flag=1,a_wq_doc_profile=\"std\"", "", "",
                        "4a${hex}00000332"),
                audit(6, "dm_finishworkflow", "10:10:10", "4d${hex}00000321", "claim 1", "", "", "", "", "", NO));

    @Test
    public void reportingBuildsCompletedWorkflowsFromTheAuditTrailOnce() throws Exception
    {
        String docbase = create(TRAIL, JOB);
        String log = job(new WFReporting(), docbase, "window_interval", "0");
        assertTrue(log.contains("Total number of dmc_completed_workflow object created during this run: 1"));
        // Durations are in seconds: start to finish is 600, all of it active since nothing paused;
        // user time and cost come from the completion event.
        assertEquals("claims claim 1 alice bob 0 600 600 0 30 2.5", query(docbase, "select concat_ws(' ', process_name, "
                + "workflow_name, creator_name, supervisor_name, complete_type, total_duration, active_duration, "
                + "paused_duration, total_user_time, total_user_cost) from dmc_completed_workflow"));
        // For the workitem: 240 from start to completion, 60 dormant until it was selected and 180
        // active after.
        assertEquals("Check 1 alice 4 claims 1 std 240 60 180 2", query(docbase, "select concat_ws(' ', act_name, act_seqno, "
                + "performer_name, task_priority, wq_name, wq_flag, wq_doc_profile, total_duration, dormant_duration, "
                + "active_duration, complete_state) from dmc_completed_workitem"));
        // method_data is repeating and comes back as an array; its first value is the cutoff,
        // equal to the finish event's timestamp.
        assertEquals("cutoff_time_utc=2026/03/01 10:10:10", ((Object[]) query(docbase, "select method_data from dm_job"))[0]);
        log = job(new WFReporting(), docbase, "window_interval", "0");
        // The second run finds the workflow already reported and skips it, leaving still one
        // completed workitem row.
        assertTrue(log.contains("Skip processing " + id(docbase, "4d", 0x321)));
        assertEquals(1L, query(docbase, "select count(*) from dmc_completed_workitem"));
    }

    @Test
    public void reportingAbortsOnAnErrorBeforeAnyFinishRow() throws Exception
    {
        // Event 4 becomes a priority change whose new priority, 'high', is not a number; it comes
        // before the finish event.
        String docbase = create(TRAIL, JOB, "UPDATE dm_audittrail_s SET event_name = 'dm_changepriorityworkitem', "
                + "string_5 = 'high' WHERE r_object_id = '5f${hex}00000004'");
        job(new WFReporting(), docbase, "window_interval", "0");
        // job() has already asserted a 0 return, so the abort shows only in the job status.
        assertTrue(((String) query(docbase, "select a_current_status from dm_job")).contains("was aborted"));
    }

    @Test
    public void suspendTimerResumesExpiredActivitiesAndClearsTheirTimers() throws Exception
    {
        // Both activities of workflow 0x321 are in state 3 and the Check workitem is in state 5.
        // The Check timer (seq 1) expired long ago, while the Review timer (seq 0) is due a day
        // from now.
        String docbase = create(JOB, FLOW[2], "UPDATE dm_workflow_s SET r_act_state = ARRAY(VALUES 3, 3)",
                "INSERT INTO dmi_workitem_s (r_object_id, r_workflow_id, r_act_seqno, r_runtime_state) VALUES "
                        + "('4a${hex}00000501', '4d${hex}00000321', 1, 5)",
                "INSERT INTO dmi_wf_timer_s (r_object_id, r_workflow_id, r_act_seqno, r_act_name, r_timer, r_timer_type) "
                        + "VALUES ('4a${hex}00000511', '4d${hex}00000321', 1, 'Check', TIMESTAMP '2020-01-01 00:00:00', 2), "
                        + "('4a${hex}00000512', '4d${hex}00000321', 0, 'Review', DATEADD(DAY, 1, CURRENT_TIMESTAMP), 2)");
        job(new WFSuspendTimer(), docbase, "window_interval", "0");
        // Only Check's activity state goes from 3 to 1, and its workitem from 5 to 1; Review stays
        // at 3 because its timer is not yet due.
        assertEquals("[3, 1]", query(docbase, "select cast(r_act_state as varchar) from dm_workflow"));
        assertEquals(1, query(docbase, "select r_runtime_state from dmi_workitem"));
        // The expired timer's r_timer is cleared and the future one is kept.
        assertEquals(1L, query(docbase, "select count(*) from dmi_wf_timer where r_timer is null"));
    }

    @Test
    public void timerLauncherRunsTheTimerMethodOrReportsItMissing() throws Exception
    {
        String docbase = create(JOB);
        String log = job(new WfmsTimer(), docbase, "window_interval", "0");
        // Without a dm_bpm_timer method the launcher logs the failure and the job ends aborted.
        assertTrue(log.contains("Launching dm_bpm_timer method failed with error: The method dm_bpm_timer does not exist."));
        assertTrue(((String) query(docbase, "select a_current_status from dm_job")).contains("was aborted"));
        // dm_bpm_timer's verb is 'echo timer', so the command's output is the word timer followed
        // by the arguments it was given.
        docbase = create(JOB, "INSERT INTO dm_method_s (r_object_id, object_name, method_verb) VALUES "
                + "('10${hex}00000601', 'dm_bpm_timer', 'echo timer')");
        job(new WfmsTimer(), docbase, "window_interval", "0", "max_timer_threads", "3");
        File log2 = new File((String) query(docbase, "select file_system_path from dm_location where object_name = 'log'"),
                "dm_bpm_timer.log");
        // The launcher passes the docbase and server config names and turns max_timer_threads 3
        // into -max_thread_count 3; the echo output lands in dm_bpm_timer.log under the 'log'
        // location.
        assertTrue(new String(Files.readAllBytes(log2.toPath())).endsWith("timer -docbase_name " + docbase
                + " -serverconfig_name " + docbase + " -max_thread_count 3\n"));
        // A Completed status marks the successful launch.
        assertTrue(((String) query(docbase, "select a_current_status from dm_job")).contains("Completed"));
    }
}
