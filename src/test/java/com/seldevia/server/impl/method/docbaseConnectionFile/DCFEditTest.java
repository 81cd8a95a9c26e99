/*
 * Tests DCFEdit, which edits a connection file through the add, remove and backup operations. It
 * also tests DocbaseConnectionFile.get, which parses that file and looks up one entry by server,
 * user and domain. The other tests cover argument combinations that are refused before the file is
 * touched, an unknown operation, and a line the parser rejects.
 */
package com.seldevia.server.impl.method.docbaseConnectionFile;

import static com.seldevia.server.impl.method.TestRepository.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.methodserver.DfMethodArgumentException;
import com.seldevia.server.impl.method.common.ConnectionInfo;

public class DCFEditTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Turns name/value pairs into method arguments and discards the log.
     */
    private int run(String... nameValues) throws Exception
    {
        return new DCFEdit().execute(args(nameValues), new PrintWriter(new StringWriter()));
    }

    @Test
    public void addRemoveAndBackupRewriteTheFile() throws Exception
    {
        // The file does not exist yet, so the first add creates it.
        String f = new File(tmp.getRoot(), "dcf").getPath();
        assertEquals(0, run("f", f, "operation", "add", "server_config", "repo,1", "login_user", "dmadmin", "password", "pw"));
        run("f", f, "operation", "add", "server_config", "repo2", "login_user", "bob", "login_domain", "corp", "password", "b");
        List<String> lines = Files.readAllLines(new File(f).toPath());
        // A line holds server, login domain, user and encrypted password, separated by commas. The
        // comma inside "repo,1" is escaped with a backslash, and the empty domain leaves an empty
        // field.
        assertEquals("repo\\,1,,dmadmin," + DfClient.getLocalClient().encryptPassword("pw"), lines.get(0));
        assertEquals(2, lines.size());

        // Lookup matches on the domain as well. The entry added with domain "corp" is found for
        // "corp" but not for a null domain.
        ConnectionInfo info = DocbaseConnectionFile.get(f).getConnectionInfo("repo2", "bob", "corp");
        assertEquals(DfClient.getLocalClient().encryptPassword("b"), info.getPassword());
        assertNull(DocbaseConnectionFile.get(f).getConnectionInfo("repo2", "bob", null));

        // Each backup takes the next numbered suffix. The first copies the two-line file to -b1,
        // and the one after the removal copies the one-line file to -b2.
        run("f", f, "operation", "backup");
        run("f", f, "operation", "remove", "server_config", "repo,1", "login_user", "dmadmin");
        run("f", f, "operation", "backup");
        assertEquals(1, Files.readAllLines(new File(f).toPath()).size());
        assertEquals(lines, Files.readAllLines(new File(f + "-b1").toPath()));
        assertEquals(1, Files.readAllLines(new File(f + "-b2").toPath()).size());
    }

    @Test
    public void forbiddenAndMissingArgumentsAreRefused() throws Exception
    {
        String f = new File(tmp.getRoot(), "dcf").getPath();
        // In order, these are refused: remove with a password, add without a password, backup with
        // a login_domain, and arguments with no f at all.
        String[][] bad = {
                {"f", f, "operation", "remove", "server_config", "r", "login_user", "u", "password", "p"},
                {"f", f, "operation", "add", "server_config", "r", "login_user", "u"},
                {"f", f, "operation", "backup", "login_domain", "d"},
                {"operation", "backup"}};
        for (String[] arguments : bad)
            try
            {
                run(arguments);
                fail("accepted " + String.join(" ", arguments));
            }
            catch (DfMethodArgumentException expected)
            {
            }
        // Each refusal happens before anything is written, so the file never appears.
        assertFalse(new File(f).exists());
        try
        {
            // An unknown operation passes the argument checks but fails in the file handling, with
            // a message that names the operation.
            run("f", f, "operation", "rename");
            fail();
        }
        catch (DocbaseConnectionFileException expected)
        {
            assertTrue(expected.getMessage().contains("rename"));
        }
    }

    @Test
    public void aBrokenLineIsRefused() throws Exception
    {
        File f = tmp.newFile("dcf");
        // The single line holds a backslash sequence the parser refuses, so loading the file
        // throws.
        Files.write(f.toPath(), "repo1\\x,,u,p\n".getBytes());
        try
        {
            DocbaseConnectionFile.get(f.getPath());
            fail();
        }
        catch (DocbaseConnectionFileException expected)
        {
        }
    }
}
