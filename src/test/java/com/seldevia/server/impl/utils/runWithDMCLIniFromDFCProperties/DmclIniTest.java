/*
 * Checks the dmcl.ini text made from DFC settings. Generated in this JVM, it must hold the primary
 * broker's host and port in either order, plus a backup broker's host.
 * RunWithDMCLIniFromDFCProperties, run in its own JVM from stubs/bin, writes the file into
 * dfc.data.local_dir and names it in DMCL_CONFIG for the wrapped program. That file carries
 * max_session_count and the broker from ToolRun's settings.
 */
package com.seldevia.server.impl.utils.runWithDMCLIniFromDFCProperties;

import static com.seldevia.server.impl.method.TestRepository.stdout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seldevia.server.impl.utils.ToolRun;

public class DmclIniTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dmclIniIsMadeFromTheSettings() throws Exception
    {
        String ini = stdout(() -> GenerateDmclIniFromDFCProperties.main(new String[0])).replace("\r", "");
        assertTrue(ini, ini.matches("#\n#This dmcl.ini .*\n\\[DOCBROKER_PRIMARY\\]\n(host=broker1.local\n|port=1490\n){2}"
                + "\\[DOCBROKER_BACKUP_1\\]\nhost=broker2.local\n"));
    }

    @Test
    public void theWrappedProgramRunsWithTheGeneratedFile() throws Exception
    {
        File local = tmp.newFolder("local");
        ToolRun tool = new ToolRun(tmp.getRoot(), "dfc.docbroker.host[0]=broker9.local", "dfc.session.max_count=20",
                "dfc.data.local_dir=" + local.getAbsolutePath().replace('\\', '/'));
        assertEquals(0, tool.run(new File("stubs/bin"), null, RunWithDMCLIniFromDFCProperties.class.getName(), "-op", "a b"));
        assertTrue(tool.out, tool.out.matches("DMCL_CONFIG=\\Q" + local.getAbsolutePath() + File.separator
                + "\\EzzDistOpDMCL\\d+\\.ini\n#\n#This dmcl.ini .*\n\\[DMAPI_CONFIGURATION\\]\n(max_session_count=20\n|local_path=.*\n){2}"
                + "\\[DOCBROKER_PRIMARY\\]\nhost=broker9.local\narguments: -op a b\nexitValue=0\n"));
        // The generated file is removed after the wrapped program ends, leaving the folder empty.
        assertEquals(0, local.list().length);
    }
}
