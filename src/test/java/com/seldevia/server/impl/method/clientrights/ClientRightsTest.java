/*
 * Tests joining a member repository to a client-rights domain held by a governing repository, and
 * then spreading that domain's globally managed rights to the member. Each test builds a fresh
 * governing repository with governing() and a separate member with create(). It runs
 * RegisterPrivilegedDfc through register() and PropagateClientRights through propagate(), then
 * queries both repositories to check what each method wrote. The tests register before they
 * propagate. They also cover a second join by the same member and a job request that removes
 * members.
 */
package com.seldevia.server.impl.method.clientrights;

import static com.seldevia.server.impl.method.TestRepository.args;
import static com.seldevia.server.impl.method.TestRepository.create;
import static com.seldevia.server.impl.method.TestRepository.execute;
import static com.seldevia.server.impl.method.TestRepository.id;
import static com.seldevia.server.impl.method.TestRepository.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

import com.seldevia.fc.common.DfException;

public class ClientRightsTest
{
    /** A governing repository with its domain, its job and another client's globally managed rights. */
    private static String governing() throws Exception
    {
        // Seeds one active domain governed by this repository's own docbase name and the
        // propagation job. It also adds a globally managed client right for another client, plus a
        // certificate whose key_identifier equals that right's public_key_identifier, so
        // propagation has both a right and its certificate to copy.
        return create("INSERT INTO dm_client_rights_domain_s (r_object_id, object_name, r_govern_docbase, is_active) "
                + "VALUES ('08${hex}00000501', 'dom1', (SELECT object_name FROM dm_docbase_config), TRUE)",
                "INSERT INTO dm_job_s (r_object_id, object_name) VALUES ('08${hex}00000502', 'dm_PropagateClientRights')",
                "INSERT INTO dm_public_key_certificate_s (r_object_id, object_name, key_type, certificate_value, "
                        + "key_identifier) VALUES ('08${hex}00000504', 'other', 2, 'CERT', "
                        + "'9fa0d5a6b28b7b6c2c8fd2f1b1e1f1a1a2b3c4d5')",
                "INSERT INTO dm_client_rights_s (r_object_id, object_name, client_id, app_name, public_key_identifier, "
                        + "is_globally_managed) VALUES ('08${hex}00000503', 'other', 'dfc_other', 'app1', "
                        + "'9fa0d5a6b28b7b6c2c8fd2f1b1e1f1a1a2b3c4d5', TRUE)");
    }

    private static int register(String member, String governing) throws Exception
    {
        // The writer argument is null, so registration runs without a log. The method's return
        // code is passed back, and the tests expect 0 for a first join.
        return new RegisterPrivilegedDfc().execute(args("docbase", member, "user", "dmadmin", "pwd", "pw", "app_name",
                "app2", "join_domain", "T", "govern_docbase", governing, "install_owner", "dmadmin"), null);
    }

    private static String propagate(String governing) throws Exception
    {
        // The log is captured so callers can search it for the success message and for per-member
        // removal lines.
        StringWriter log = new StringWriter();
        // id() builds the job id from prefix "08" and suffix 0x502, which matches the
        // dm_PropagateClientRights row seeded by governing().
        new PropagateClientRights().execute(args("docbase_name", governing, "user_name", "dmadmin", "job_id",
                id(governing, "08", 0x502)), new PrintWriter(log));
        return log.toString();
    }

    @Test
    public void aRegisteredMemberGetsTheDomainsRights() throws Exception
    {
        String gov = governing();
        String member = create();
        // A successful join gives the member a principal-auth client right and a copy of the
        // domain. It also records the member's name in member_docbase on the governing side.
        assertEquals(0, register(member, gov));
        assertEquals(1L, query(member, "select count(*) from dm_client_rights where principal_auth_priv"));
        assertEquals("dom1", query(member, "select object_name from dm_client_rights_domain"));
        assertEquals(member, ((Object[]) query(gov, "select member_docbase from dm_client_rights_domain"))[0]);

        // Propagation copies the other client's right into the member. It brings the matching
        // certificate along, found through the shared key identifier.
        assertTrue(propagate(gov).contains("Propagate job succeeds"));
        assertEquals("app1", query(member, "select app_name from dm_client_rights where client_id = 'dfc_other'"));
        assertEquals("CERT", query(member, "select certificate_value from dm_public_key_certificate where key_identifier = "
                + "(select public_key_identifier from dm_client_rights where client_id = 'dfc_other')"));
        // After the run the job is left inactive, and the domain's last_refresh is filled in.
        assertTrue((Boolean) query(gov, "select is_inactive from dm_job"));
        assertTrue(((Object[]) query(gov, "select last_refresh from dm_client_rights_domain"))[0] != null);
        // A member that already belongs to a domain must be refused with a DfException rather than
        // joined again.
        try
        {
            register(member, gov);
            fail("a member joins once");
        }
        catch (DfException expected)
        {
            assertTrue(expected.getMessage().contains("member of a client right domain already"));
        }
    }

    @Test
    public void aMemberWithATwoDigitMajorVersionMayJoin() throws Exception
    {
        String gov = governing();
        // Only the member's server version string changes here. A two-digit major version must not
        // stop the join.
        String member = create("UPDATE dm_server_config_s SET r_server_version = '16.4.0000.0248 Linux64.Oracle'");
        assertEquals(0, register(member, gov));
        assertEquals(member, ((Object[]) query(gov, "select member_docbase from dm_client_rights_domain"))[0]);
    }

    @Test
    public void aRemovalRequestStripsTheMember() throws Exception
    {
        String gov = governing();
        String member = create();
        register(member, gov);
        propagate(gov);
        String other = create();
        // The queued request names two repositories as name:dmadmin values: the member, and one
        // that never joined. The update then clears the governing domain's member fields before
        // the run.
        execute(gov, "INSERT INTO dm_job_request_s (r_object_id, object_name, job_name, arguments_keys, arguments_values) "
                + "VALUES ('08${hex}00000601', 'r', 'dm_PropagateClientRights', ARRAY(VALUES 'k', 'k'), ARRAY(VALUES '"
                + member + ":dmadmin', '" + other + ":dmadmin'))",
                "UPDATE dm_client_rights_domain_s SET member_docbase = NULL, login_name = NULL, last_refresh = NULL");

        // Removal strips the member's globally managed rights and its domain copy. Removing the
        // repository that never joined is logged as failed, and the request row still exists
        // afterwards.
        String log = propagate(gov);
        assertTrue(log, log.contains("remove docbase " + member));
        assertEquals(0L, query(member, "select count(*) from dm_client_rights where is_globally_managed"));
        assertEquals(0L, query(member, "select count(*) from dm_client_rights_domain"));
        assertTrue(log, log.contains("remove docbase " + other + " failed"));
        assertEquals(1L, query(gov, "select count(*) from dm_job_request"));
    }
}
