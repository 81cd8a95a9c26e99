/*
 * Tests GetClientDocbrokers, which writes the brokers from the client settings into file f, one
 * per line. It also checks that bad argument lists are refused before any file is created.
 */
package com.seldevia.server.impl.method.docbroker;

import static com.seldevia.server.impl.method.TestRepository.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seldevia.fc.methodserver.DfMethodArgumentException;

public class GetClientDocbrokersTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesEveryBrokerOfTheSettings() throws Exception
    {
        File f = new File(tmp.getRoot(), "brokers");
        assertEquals(0, new GetClientDocbrokers().execute(args("f", f.getPath(), "docbase_name", "r"),
                new PrintWriter(new StringWriter())));
        // Each broker becomes one dot-separated line, in the same order as in the settings.
        assertEquals(Arrays.asList(".1490.13.broker1.local.", ".1489.13.broker2.local."), Files.readAllLines(f.toPath()));
    }

    @Test
    public void unknownOrMissingArgumentsAreRefused() throws Exception
    {
        File f = new File(tmp.getRoot(), "brokers");
        // The first set carries an unknown argument named "file". The second lacks the required f.
        String[][] bad = {{"f", f.getPath(), "file", "x"}, {"docbase_name", "r"}};
        for (String[] arguments : bad)
            try
            {
                new GetClientDocbrokers().execute(args(arguments), new PrintWriter(new StringWriter()));
                fail();
            }
            catch (DfMethodArgumentException expected)
            {
            }
        // Neither refused run may create the output file.
        assertEquals(false, f.exists());
    }
}
