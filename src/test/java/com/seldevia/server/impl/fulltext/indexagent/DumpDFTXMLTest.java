/*
 * Runs the id-list export tool as a command-line program on a repository holding one document,
 * with a login-options file and a file of ids, then checks the XML file it writes and what it
 * prints. The tool gets the repository name, both files and the output path as "-D:", "-i:",
 * "-fi:" and "-fo:" arguments, and the test expects exit code 0 even though one listed id cannot
 * be fetched.
 */
package com.seldevia.server.impl.fulltext.indexagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seldevia.server.impl.fulltext.indexagent.core.DumpDFTXML;
import com.seldevia.server.impl.utils.ToolRun;

public class DumpDFTXMLTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theExportDocumentOfEachListedIdIsWritten() throws Exception
    {
        ToolRun tool = new ToolRun(tmp.getRoot());
        tool.repository("repo1", 7, "INSERT INTO dm_document_s (r_object_id, object_name, title, r_version_label) VALUES "
                + "('0900000700000301', 'plan', 'Plan of 2027', ARRAY(VALUES '1.0', 'CURRENT'))");
        File login = tmp.newFile("login");
        Files.write(login.toPath(), Arrays.asList("-U dmadmin", "-P secret"));
        File ids = tmp.newFile("ids");
        // One id exists, the next has no object, then a blank line and an id after it; the tool
        // must skip the missing one and stop reading at the blank line.
        Files.write(ids.toPath(), Arrays.asList("0900000700000301", "0900000700000399", "", "0c00000700000106"));
        File out = new File(tmp.getRoot(), "out.xml");
        assertEquals(0, tool.run(null, null, DumpDFTXML.class.getName(), "-D:repo1", "-i:" + login, "-fi:" + ids,
                "-fo:" + out));
        String xml = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<dmftkey>0900000700000301</dmftkey>"));
        assertTrue(xml, xml.contains("Plan of 2027") && xml.contains("CURRENT"));
        // The failing id is reported on the tool's captured output and skipped, without ending the
        // run.
        assertTrue(tool.out, tool.out.contains("Exception while fetching 0900000700000399, skipping."));
        assertTrue("the empty line ends the list", !xml.contains("0c00000700000106"));
    }
}
