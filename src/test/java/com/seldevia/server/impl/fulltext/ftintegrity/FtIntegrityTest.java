/*
 * Runs the FTDumpIDs and FTDumpAttrs command-line tools through ToolRun against a stub repository
 * holding one document, checking each exit code and standard output. Every test gets a fresh
 * repository and a login file passed with the -i: option, so the credentials never appear as
 * separate arguments.
 */
package com.seldevia.server.impl.fulltext.ftintegrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seldevia.server.impl.utils.ToolRun;

public class FtIntegrityTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ToolRun m_tool;
    private String m_login;

    @Before
    public void repository() throws Exception
    {
        m_tool = new ToolRun(tmp.getRoot());
        // The title contains * and ? so the attribute dump's escaping can be checked, and
        // i_folder_id has two values so repeating indexes can be checked.
        m_tool.repository("repo1", 7, "INSERT INTO dm_document_s (r_object_id, object_name, title, r_creation_date, "
                + "i_folder_id) VALUES ('0900000700000301', 'Report', 'Q3 *draft*?', TIMESTAMP '2026-03-04 05:06:07', "
                + "ARRAY(VALUES '0c00000700000106', '0b00000700000107'))");
        File login = new File(tmp.getRoot(), "login");
        Files.write(login.toPath(), Arrays.asList("-U dmadmin", "-P secret"));
        m_login = "-i:" + login.getPath();
    }

    @Test
    public void idsInOrderFromTheStartIdAtMostMaxOfThem() throws Exception
    {
        // The tool is asked for ids starting at 0a with a limit of three; the expected output is
        // sorted and holds exactly three ids, matching -m:3.
        assertEquals(0, m_tool.run(null, null, FTDumpIDs.class.getName(), "-D:repo1", m_login, "-id:0a", "-m:3"));
        assertEquals("0b00000700000107\n0b00000700000108\n0c00000700000106\n", m_tool.out);
    }

    @Test
    public void eachListedObjectsAttributesOnePerLine() throws Exception
    {
        // Standard input lists an existing document id, an id not in the table, a blank line and a
        // folder id; only the document's attributes remain in the expected text.
        assertEquals(0, m_tool.run(null, "0900000700000301\n0900000700000399\n\n0c00000700000106\n",
                FTDumpAttrs.class.getName(), "-D:repo1", m_login));
        // Each line is the attribute name, a data type number, the value index in brackets (empty
        // for single values) and the value; the title's * and ? come out backslash-escaped. The
        // replaceAll removes everything from the first com.seldevia text up to the last skipping
        // line, so the messages for inputs that were not dumped stay out of the comparison.
        assertEquals("r_object_id 3 [] 0900000700000301\nr_object_id 3 [] 0900000700000301\nr_object_type 2 [] dm_document\n"
                + "object_name 2 [] Report\ntitle 2 [] Q3 \\*draft\\*\\?\nsubject 2 [] \n"
                + "r_creation_date 4 [] 2026-03-04T05:06:07\nr_modify_date 4 [] nulldate\nowner_name 2 [] \n"
                + "i_folder_id 3 [0] 0c00000700000106\ni_folder_id 3 [1] 0b00000700000107\na_storage_type 2 [] \n"
                + "i_replica_source_docbase 2 [] \ni_replica_source_id 3 [] 0000000000000000\ni_vstamp 1 [] 0\n\n",
                m_tool.out.replaceAll("(?s)com\\.seldevia.*skipping\\.\n", ""));
    }

    @Test
    public void theIdsAfterTheDocbaseAnsweredOnStandardInputAreRead() throws Exception
    {
        // Without -D, the docbase name is read from the first line of standard input and the ids
        // from the lines after it.
        assertEquals(0, m_tool.run(null, "repo1\n0900000700000301\n", FTDumpAttrs.class.getName(), m_login));
        assertTrue(m_tool.out, m_tool.out.contains("object_name 2 [] Report\n"));
    }
}
