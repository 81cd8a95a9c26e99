/*
 * Indexes export documents with the Lucene plug-in, then searches the result with SearchFiles.
 * export() builds the XML the plug-in takes, pointing at a text file made by file(). indexer()
 * opens an indexer on a folder, and the recorder collects warning and error codes in problems. The
 * first test checks SearchFiles' output file line by line, then runs the tool in its own JVM with
 * console input. The second checks that an extractor flooding stderr neither hangs indexing nor
 * causes more than one problem.
 */
package com.seldevia.server.impl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.seldevia.server.impl.fulltext.indexagent.core.FTIndexLogger;
import com.seldevia.server.impl.fulltext.indexagent.plugins.lucene.LuceneFTPlugin;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexResultRecorder;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexer;

/** J44: a user's queries over an index that the Lucene plug-in wrote. */
public class SearchFilesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String name, String... lines) throws Exception
    {
        // Files.write ends every line with the line separator, so each file holds one entry per
        // line.
        return Files.write(new File(tmp.getRoot(), name).toPath(), Arrays.asList(lines)).toFile();
    }

    /** The export document of a document with one text content, in the shape that the agent hands the plug-in. */
    private Document export(String id, String name, String text) throws Exception
    {
        String xml = "<dmftdoc dmftkey=\"" + id + "\" dmftoperation=\"add\"><dmftkey>" + id + "</dmftkey><dmftmetadata>"
                + "<dm_document><r_object_id dmfttype=\"dmid\">" + id + "</r_object_id><object_name dmfttype=\"dmstring\">"
                + name + "</object_name></dm_document></dmftmetadata><dmftcontents><dmftcontent><dmftcontentref "
                + "content-type=\"text/plain\">file://" + file(id + ".txt", text).getAbsolutePath()
                + "</dmftcontentref></dmftcontent></dmftcontents></dmftdoc>";
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * JUnit makes a new instance for each test, so the list starts empty in each. Index and done
     * status calls are ignored.
     */
    private final List<String> problems = new ArrayList<String>();
    private final IFTIndexResultRecorder recorder = new IFTIndexResultRecorder() {
        public void setStatusIndex(String code, String[] params) {}
        public void setStatusDone(String code, String[] params) {}
        public void addWarning(String code, String[] params) { problems.add(code); }
        public void setStatusError(String code, String[] params) { problems.add(code); }
    };

    private IFTIndexer indexer(File index, String filterAppPath) throws Exception
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("collectionPath", index.getPath());
        params.put("filterAppPath", filterAppPath);
        IFTIndexer indexer = new LuceneFTPlugin().makeIndexer();
        // collectionPath is the index folder. filterAppPath is where the extractor is looked for;
        // the second test points it at its own script.
        indexer.init("col1", params, new FTIndexLogger(), null);
        return indexer;
    }

    @Test
    public void hitsOfEachQueryWithTheSelectListAndWildcards() throws Exception
    {
        File index = tmp.newFolder("index");
        IFTIndexer indexer = indexer(index, "target/native");
        indexer.add("0900000700000301", export("0900000700000301", "Quarterly report", "Sales of database products grew"),
                recorder, null);
        indexer.add("0900000700000302", export("0900000700000302", "Minutes", "The board read the annual report"),
                recorder, null);
        // deinit finishes the indexer before problems are checked and SearchFiles opens the index.
        indexer.deinit();
        assertEquals(new ArrayList<String>(), problems);

        File out = new File(tmp.getRoot(), "out");
        // Each round takes one line from each of the fields, query and select files, and the run
        // stops when the fields file runs out. Round 1: nofield means all fields are analyzed, and
        // the phrase becomes an in-order spanNear with slop 0. Only 302, whose text has annual
        // report, matches it; no document has a title, so title prints null. Round 2: r_object_id
        // is not analyzed, so 09*301 becomes the pattern 09.*301\b, which only 0900000700000301
        // matches.
        SearchFiles.main(new String[] {"-index", index.getPath(), "-output", out.getPath(),
                "-notanalyzedfields", file("fields", "nofield", "r_object_id").getPath(),
                "-query", file("queries", "\"annual report\"", "r_object_id:\"09*301\"").getPath(),
                "-selectlist", file("select", "id object_name title", "id object_name").getPath()});
        assertEquals(Arrays.asList("All fields will be analyzed.", "Query:\"annual report\"",
                "Select List: id object_name title",
                "LUCENE query: spanNear([dmftcontents:annual, dmftcontents:report], 0, true)",
                "1 total matching documents.", "", "1,", "id:0900000700000302", "object_name:Minutes", "title:null", "",
                "Fields that will not be analyzed: r_object_id", "Query:r_object_id:\"09*301\"",
                "Select List: id object_name", "LUCENE query: r_object_id:09.*301\\b", "1 total matching documents.", "",
                "1,", "id:0900000700000301", "object_name:Quarterly report", "", "No more fields input."),
                Files.readAllLines(out.toPath()));

        // Console input that ends at the another-search prompt; the slop lets one word stand between.
        ToolRun tool = new ToolRun(tmp.getRoot());
        File console = new File(tmp.getRoot(), "console");
        // The three lines answer the fields, query and select-list prompts. tool.out is the
        // failure message, so a wrong exit code shows what the tool printed.
        assertEquals(tool.out, 0, tool.run(null, "nofield\n\"board annual\"~1\nid\n", SearchFiles.class.getName(),
                "-index", index.getPath(), "-output", console.getPath()));
        assertTrue(tool.out, Files.readAllLines(console.toPath()).contains("1 total matching documents."));
    }

    /** An extractor that writes more to stderr than a pipe holds still ends, and its output is a warning. */
    @Test(timeout = 60000)
    public void anExtractorWithMuchErrorOutputEnds() throws Exception
    {
        // The timeout turns a hang into a failure. The script floods stderr with 300000 bytes,
        // then copies its first argument to its second, so extraction itself succeeds and the one
        // expected problem is the warning.
        tmp.newFolder("filters");
        file("filters/casample", "#!/bin/sh", "yes stderr | head -c 300000 >&2", "cp \"$1\" \"$2\"").setExecutable(true);
        IFTIndexer indexer = indexer(tmp.newFolder("index"), new File(tmp.getRoot(), "filters").getPath());
        indexer.add("0900000700000301", export("0900000700000301", "Minutes", "The board met"), recorder, null);
        indexer.deinit();
        assertEquals(1, problems.size());
    }
}
