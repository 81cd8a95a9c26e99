/*
 * Runs the lifecycle server methods BPTransition, BPValidate, BPSchedule and BPBatch against
 * repositories seeded from LIFECYCLE, a four-state policy whose review state runs a chain of
 * system actions plus the LifecycleServices callbacks. Helpers build the shared arguments
 * (common), one transition of the contract document (transition), a single-row read of dm_document
 * (document) and an expected-error check (fails). Each test creates fresh repositories and checks
 * both return codes and stored attributes, including that failed or uncommitted transitions leave
 * the object as seeded.
 */
package com.seldevia.server.impl.method.lifecycle;

import static com.seldevia.server.impl.method.TestRepository.args;
import static com.seldevia.server.impl.method.TestRepository.create;
import static com.seldevia.server.impl.method.TestRepository.id;
import static com.seldevia.server.impl.method.TestRepository.query;
import static com.seldevia.server.impl.method.TestRepository.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import com.seldevia.fc.methodserver.IDfMethod;

public class LifecycleTest
{
    /**
     * Formats one VALUES tuple for ACTIVITY: the id is '0a${hex}' plus n as eight hex digits
     * (0x721 gives '0a${hex}00000721'), identifier fills both object_name and act_identifier, and
     * the activity is filed in folder 0b…702. paths and values are already-quoted SQL lists that
     * line up by position, so '/attribute/attrName' pairs with 'title'.
     */
    private static String activity(int n, String identifier, String taskClass, String paths, String values)
    {
        return String.format("('0a${hex}%08x', '%s', '%s', '%s', ARRAY(VALUES %s), ARRAY(VALUES %s), "
                + "ARRAY(VALUES '0b${hex}00000702'))", n, identifier, identifier, taskClass, paths, values);
    }

    /**
     * Its column list must stay in the order of the tuple that activity() formats.
     */
    private static final String ACTIVITY = "INSERT INTO dmc_tcf_activity_s (r_object_id, object_name, act_identifier, "
            + "task_class, property_path, property_value, i_folder_id) VALUES ";

    /**
     * Package prefix that turns simple names into the class names stored as task_class and as the
     * module's primary_class, which names LifecycleServices.
     */
    private static final String P = "com.seldevia.server.impl.method.lifecycle.";

    /**
     * Lifecycle draft(0) -> review(1) -> approved(2), exception state hold(9); entering review runs the ten system
     * actions as one chain and the test services; a contract in draft in /Drafts with two contents.
     */
    private static final String[] LIFECYCLE = {
        "INSERT INTO dm_user_s (r_object_id, user_name, user_os_name) VALUES ('11${hex}00000700', 'alice', 'alice')",
        "INSERT INTO dm_folder_s (r_object_id, object_name, r_folder_path) VALUES "
            + "('0b${hex}00000701', 'Applications', ARRAY(VALUES '/System/Applications')), "
            + "('0b${hex}00000702', 'TCF', ARRAY(VALUES '/System/Applications/TCF')), "
            + "('0b${hex}00000703', 'Drafts', ARRAY(VALUES '/Drafts')), ('0b${hex}00000704', 'Archive', "
            + "ARRAY(VALUES '/Archive')), ('0b${hex}00000705', 'Final', ARRAY(VALUES '/Final'))",
        "INSERT INTO dm_policy_s (r_object_id, object_name, state_name, i_state_no, state_class, user_criteria_service, "
            + "user_action_service, user_postprocessing_service, system_actions, user_validation_service) VALUES "
            + "('46${hex}00000710', 'contract life', ARRAY(VALUES 'draft', 'review', 'approved', 'hold'), "
            + "ARRAY(VALUES 0, 1, 2, 9), ARRAY(VALUES 0, 0, 0, 1), ARRAY(VALUES '', 'lc.services', '', ''), "
            + "ARRAY(VALUES '', 'lc.services', '', ''), ARRAY(VALUES '', 'lc.services', '', ''), "
            + "ARRAY(VALUES '0000000000000000', '0a${hex}00000720', '0000000000000000'), 'lc.services')",
        "INSERT INTO dmc_module_s (r_object_id, object_name, primary_class, a_module_type) VALUES "
            + "('0b${hex}00000711', 'lc.services', '" + P + "LifecycleServices', 'SBO')",
        "INSERT INTO dmc_tcf_activity_s (r_object_id, object_name, act_identifier, act_chain, i_folder_id) VALUES "
            + "('0a${hex}00000720', 'review actions', 'review actions', ARRAY(VALUES 'title', 'acl', 'add value', "
            + "'remove value', 'add label', 'remove label', 'move', 'add link', 'remove link', 'storage', 'render'), "
            + "ARRAY(VALUES '0b${hex}00000702'))",
        ACTIVITY + String.join(", ",
            activity(0x721, "title", P + "SetAttribute", "'/attribute/attrName', '/attribute/attrValue', "
                    + "'/attribute/attrIndex'", "'title', 'Reviewed contract', '-1'"),
            activity(0x722, "acl", P + "SetAttribute", "'/attribute/attrName', '/attribute/attrValue', "
                    + "'/attribute/attrIndex'", "'acl_name', 'contract_acl', '-1'"),
            activity(0x723, "add value", P + "AddAttribute", "'/attribute/attrName', '/attribute/attrValue', "
                    + "'/attribute/attrIndex'", "'r_version_label', '%reviewer_label', '-2'"),
            activity(0x724, "remove value", P + "RemoveAttribute", "'/attribute/attrName', '/attribute/attrValue', "
                    + "'/attribute/attrIndex'", "'r_version_label', '1.0', '0'"),
            activity(0x725, "add label", P + "AddLabel", "'/label/versionLabel'", "'Pending'"),
            activity(0x726, "remove label", P + "RemoveLabel", "'/label/versionLabel'", "'CURRENT'"),
            activity(0x727, "move", P + "MoveObject", "'/move/moveLocation'", "'/$value(object_name)'"),
            activity(0x728, "add link", P + "AddLink", "'/link/linkLocation'", "'%archive'"),
            activity(0x729, "remove link", P + "RemoveLink", "'/link/linkLocation'", "'/Final'"),
            activity(0x72a, "storage", P + "ChangeStorage", "'/storage/storeName', '/storage/renditions'",
                    "'archive_store', 'all'"),
            activity(0x72b, "render", P + "Rendition", "'/render/formatName', '/render/renderEnv'", "'pdf', '0'")),
        "INSERT INTO dm_alias_set_s (r_object_id, object_name, alias_name, alias_value) VALUES ('66${hex}00000730', "
            + "'contract aliases', ARRAY(VALUES 'reviewer_label', 'archive'), ARRAY(VALUES 'Reviewed', '/Archive'))",
        "INSERT INTO dm_acl_s (r_object_id, object_name, owner_name) VALUES ('45${hex}00000731', 'contract_acl', 'dm_dbo')",
        "INSERT INTO dm_filestore_s (r_object_id, name) VALUES ('28${hex}00000732', 'archive_store')",
        "INSERT INTO dm_document_s (r_object_id, object_name, title, subject, i_folder_id, r_version_label, r_policy_id, "
            + "r_current_state) VALUES ('09${hex}00000740', 'Final', 'Contract', '', ARRAY(VALUES '0b${hex}00000703'), "
            + "ARRAY(VALUES '1.0', 'CURRENT'), '46${hex}00000710', 0)",
        "INSERT INTO dmr_content_s (r_object_id, parent_id, page, rendition) VALUES "
            + "('06${hex}00000741', ARRAY(VALUES '09${hex}00000740'), ARRAY(VALUES 0), 0), "
            + "('06${hex}00000742', ARRAY(VALUES '09${hex}00000740'), ARRAY(VALUES 0), 1)"};

    /**
     * Arguments every lifecycle method here receives: the docbase doubles as server config name,
     * alice is both user and login, and original_sess_id is built with id(). Callers add to the
     * returned map with putAll.
     */
    private static Map common(String docbase)
    {
        return args("docbase_name", docbase, "server_config_name", docbase, "user_name", "alice", "user_ticket",
                "DM_TICKET=1", "login_as", "alice", "original_sess_id", id(docbase, "01", 1));
    }

    /**
     * Moves the contract 0x740, under policy 0x710 and alias set 0x730, to the given state name
     * and number, with entry checks, actions, commit and alias attachment all "T". It returns
     * BPTransition's result, which is 36 on success.
     */
    private static int transition(String docbase, String target, String number, String... more) throws Exception
    {
        Map arguments = common(docbase);
        arguments.putAll(args("sysobj_id", id(docbase, "09", 0x740), "policy_id", id(docbase, "46", 0x710),
                "alias_id", id(docbase, "66", 0x730), "target_state", target, "target_state_no", number,
                "resume_state_no", "0", "run_entry", "T", "run_actions", "T", "commit_flag", "T", "attach_flag", "T"));
        // Added last so extra pairs replace the defaults above, e.g. "commit_flag", "F" overrides
        // "T".
        arguments.putAll(args(more));
        return new BPTransition().execute(arguments, null);
    }

    /**
     * Joins the given columns of dm_document with " | ", e.g. "0 | Contract"; it relies on the
     * repository holding one document, so it is only used in tests that insert no second one.
     */
    private static String document(String docbase, String attributes) throws Exception
    {
        return (String) query(docbase, "select concat_ws(' | ', " + attributes + ") from dm_document");
    }

    /**
     * fail() throws an AssertionError, which is an Error and not an Exception, so it escapes the
     * catch and a method that does not throw fails the test.
     */
    private static void fails(IDfMethod method, Map arguments, String errorCode) throws Exception
    {
        try
        {
            method.execute(arguments, null);
            fail();
        }
        catch (Exception e)
        {
            // Uses contains rather than startsWith because the code can appear nested after an
            // outer one, as in "[ErrorCode] 1800 [ServerError] [ErrorCode] 1001".
            assertTrue(e.getMessage(), e.getMessage().contains("[ErrorCode] " + errorCode));
        }
    }

    @Test
    public void transitionRunsTheStatesActionsAndServicesAndCommits() throws Exception
    {
        String docbase = create(LIFECYCLE);
        // 36 is what a successful transition returns here; BPValidate and BPBatch are checked for
        // the same value, while BPSchedule returns 0.
        assertEquals(36, transition(docbase, "review", "1"));
        // Characters 2 to 7 of a generated id are the repository-specific part between the
        // two-character type prefix and the eight-digit number, so expected ids can be written as
        // prefix + h + number.
        String h = id(docbase, "00", 0).substring(2, 8);
        // Traced: state 1 and the alias set attached. The chain sets title to "Reviewed contract"
        // and userAction appends " by alice"; subject comes from post-processing. Labels [1.0,
        // CURRENT] gain Reviewed (alias reviewer_label), lose 1.0, gain Pending and lose CURRENT.
        // The move goes to /Final (the object's name), the link adds /Archive (alias archive) and
        // the unlink drops /Final, leaving only 0b…704. acl_domain dm_dbo is contract_acl's owner.
        assertEquals("1 | 66" + h + "00000730 | Reviewed contract by alice | entered review | contract_acl | dm_dbo | "
                + "[Reviewed, Pending] | [0b" + h + "00000704] | archive_store", document(docbase, "r_current_state, "
                + "r_alias_set_id, title, subject, acl_name, acl_domain, cast(r_version_label as varchar), "
                + "cast(i_folder_id as varchar), a_storage_type"));
        // Ordered by rendition, the page content (rendition 0) keeps its storage_id while the
        // rendition 1 content gets archive_store's id 28…732.
        assertEquals("0000000000000000 28" + h + "00000732", query(docbase, "select listagg(storage_id, ' ') within "
                + "group (order by rendition) from dmr_content"));
        // The render action leaves a queue item requesting a pdf rendition.
        assertEquals("dm_autorender_win31 rendition rendition_req_ps_pdf", query(docbase, "select concat_ws(' ', name, "
                + "event, message) from dmi_queue_item"));
        // a state without a system action (a null id in system_actions)
        assertEquals(36, transition(docbase, "approved", "2"));
        // query yields this column as an Integer, so the boxed int 2 matches; count(*) results
        // elsewhere are compared with 1L.
        assertEquals(2, query(docbase, "select r_current_state from dm_document"));
    }

    @Test
    public void aFailedStepLeavesTheObjectUnchanged() throws Exception
    {
        // The entry criteria service rejects subject "blocked", so the transition stops with error
        // 1500.
        String docbase = create(with(LIFECYCLE, "UPDATE dm_document_s SET subject = 'blocked'"));
        try
        {
            transition(docbase, "review", "1");
            fail();
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage().startsWith("[ErrorCode] 1500"));
        }
        // The title action now names attribute no_such, so the chain fails inside SetAttribute;
        // the outer 1800 carries the inner 1001 with the bad name and value.
        docbase = create(with(LIFECYCLE, "UPDATE dmc_tcf_activity_s SET property_value = ARRAY(VALUES 'no_such', 'x', '-1') "
                + "WHERE act_identifier = 'title'"));
        try
        {
            transition(docbase, "review", "1");
            fail();
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("[ErrorCode] 1800 [ServerError] [ErrorCode] 1001 "
                    + "[Parameter] no_such [Parameter] x"));
        }
        // Checked on this second repository: the failure in the first action left state 0 and the
        // original title.
        assertEquals("0 | Contract", document(docbase, "r_current_state, title"));
        docbase = create(LIFECYCLE);
        // With commit_flag "F" the call still returns 36, yet state, title, labels and queue items
        // all stay as seeded, so nothing was persisted.
        assertEquals(36, transition(docbase, "review", "1", "commit_flag", "F"));
        assertEquals("0 | Contract | [1.0, CURRENT] | 0", document(docbase, "r_current_state, title, "
                + "cast(r_version_label as varchar), (select count(*) from dmi_queue_item)"));
        try
        {
            // "D" is neither "T" nor "F" and is refused with 1400.
            transition(docbase, "review", "1", "commit_flag", "D");
            fail();
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("[ErrorCode] 1400"));
        }
    }

    @Test
    public void validationRunsThePolicysService() throws Exception
    {
        // a_module_type is emptied, and validation is still expected to succeed through the
        // lc.services module.
        String docbase = create(with(LIFECYCLE, "UPDATE dmc_module_s SET a_module_type = ''"));
        Map arguments = common(docbase);
        arguments.putAll(args("policy_id", id(docbase, "46", 0x710)));
        assertEquals(36, new BPValidate().execute(arguments, null));
        // putAll replaces policy_id with 0x799, which has no row, giving 1900.
        arguments.putAll(args("policy_id", id(docbase, "46", 0x799)));
        fails(new BPValidate(), arguments, "1900");
        // userValidate rejects policy names starting with "broken", giving 2100.
        docbase = create(with(LIFECYCLE, "UPDATE dm_policy_s SET object_name = 'broken life'"));
        arguments = common(docbase);
        arguments.putAll(args("policy_id", id(docbase, "46", 0x710)));
        fails(new BPValidate(), arguments, "2100");
    }

    /**
     * Runs BPSchedule on the contract as alice, with docbase owner dmadmin, empty state_name and
     * date, and both flags "F". state goes in as check_state, e.g. "hold" for suspend. Success
     * returns 0.
     */
    private static int schedule(String docbase, String operation, String state) throws Exception
    {
        return new BPSchedule().execute(args("docbase_name", docbase, "server_config_name", docbase, "docbase_owner",
                "dmadmin", "user_name", "alice", "operation", operation, "sysobj_id", id(docbase, "09", 0x740),
                "state_name", "", "check_state", state, "override_flag", "F", "base_flag", "F", "date", ""), null);
    }

    @Test
    public void scheduledOperationsChangeTheStateAsTheUser() throws Exception
    {
        // Starts in review (1), so one promote reaches approved (2).
        String docbase = create(with(LIFECYCLE, "UPDATE dm_document_s SET r_current_state = 1"));
        assertEquals(0, schedule(docbase, "promote", ""));
        assertEquals("2 | alice", document(docbase, "r_current_state, r_modifier"));
        // Approved is the last normal state, so a second promote gives BPCommon.UNSUCCESSFUL.
        assertEquals(BPCommon.UNSUCCESSFUL, schedule(docbase, "promote", ""));
        // Suspend moves to exception state hold (9) and keeps 2 as r_resume_state; resume returns
        // there, and demote then goes back to review.
        assertEquals(0, schedule(docbase, "suspend", "hold"));
        assertEquals("9 | 2", document(docbase, "r_current_state, r_resume_state"));
        assertEquals(0, schedule(docbase, "resume", ""));
        assertEquals(0, schedule(docbase, "demote", ""));
        assertEquals(1, query(docbase, "select r_current_state from dm_document"));
    }

    @Test
    public void batchPromotesEachObjectToItsNextNormalState() throws Exception
    {
        // The review actions use the aliases reviewer_label and archive while BPBatch gets no
        // alias_id, so the set is put on the contract; the second document 0x750 starts in review.
        String docbase = create(with(LIFECYCLE, "UPDATE dm_document_s SET r_alias_set_id = '66${hex}00000730'",
                "INSERT INTO dm_document_s (r_object_id, object_name, r_policy_id, r_current_state) VALUES "
                        + "('09${hex}00000750', 'other', '46${hex}00000710', 1)"));
        Map arguments = common(docbase);
        arguments.putAll(args("id_list", id(docbase, "09", 0x740) + "," + id(docbase, "09", 0x750)));
        // Each id is promoted one state, 0x740 from 0 to 1 and 0x750 from 1 to 2, and read back in
        // id order as "1 2".
        assertEquals(36, new BPBatch().execute(arguments, null));
        assertEquals("1 2", query(docbase, "select listagg(r_current_state, ' ') within group (order by r_object_id) "
                + "from dm_document"));
        // 0x750 is now in approved, which has no next normal state, so the batch fails with 1900.
        arguments.putAll(args("id_list", id(docbase, "09", 0x750)));
        fails(new BPBatch(), arguments, "1900");
        arguments.remove("id_list");
        try
        {
            new BPBatch().execute(arguments, null);
            fail();
        }
        catch (Exception e)
        {
            // This error is not in the "[ErrorCode]" form, so the full message text is compared.
            assertEquals("Required argument 'id_list' is missing.", e.getMessage());
        }
        // a failure after the first object's commit ends the batch
        docbase = create(with(LIFECYCLE, "UPDATE dm_document_s SET subject = 'frozen', r_alias_set_id = '66${hex}00000730'",
                "INSERT INTO dm_document_s "
                + "(r_object_id, object_name, r_policy_id, r_current_state) VALUES ('09${hex}00000750', 'other', "
                + "'46${hex}00000710', 1)"));
        // Only 0x740 gets subject frozen, because the UPDATE runs before 0x750 is inserted.
        arguments = common(docbase);
        arguments.putAll(args("id_list", id(docbase, "09", 0x740) + "," + id(docbase, "09", 0x750)));
        fails(new BPBatch(), arguments, "1700");
        // State 1 for 0x740 shows its promotion survived the 1700 raised by post-processing; state
        // 1 for 0x750 shows it was never promoted.
        assertEquals("1 1", query(docbase, "select listagg(r_current_state, ' ') within group (order by r_object_id) "
                + "from dm_document"));
    }
}
