/*
 * Runs ContentServerStatus in this JVM on a new repository. It expects any number of
 * active-session lines, at least one of them for dmadmin, followed by the up-running line;
 * carriage returns are dropped first so Windows line ends match.
 */
package com.seldevia.server.impl.utils;

import static com.seldevia.server.impl.method.TestRepository.create;
import static com.seldevia.server.impl.method.TestRepository.stdout;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContentServerStatusTest
{
    @Test
    public void sessionsAreListedAndTheServerReportedUp() throws Exception
    {
        final String docbase = create();
        String out = stdout(() -> ContentServerStatus.main(new String[] {"-docbase_name", docbase, "-user_name", "dmadmin"}));
        assertTrue(out, out.replace("\r", "").matches("(Session \\w+ of user \\w+ is Active\n)*"
                + "Session \\w+ of user dmadmin is Active\n(Session \\w+ of user \\w+ is Active\n)*Server is up running.\n"));
    }
}
