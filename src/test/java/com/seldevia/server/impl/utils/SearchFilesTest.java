package com.seldevia.server.impl.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchFilesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Fields as the Lucene plug-in writes them: id and ids/types kept whole, strings marked, content analyzed. */
    private static Document doc(String id, String type, String name, String contents)
    {
        Document d = new Document();
        d.add(new Field("id", id, Field.Store.YES, Field.Index.NOT_ANALYZED));
        d.add(new Field("r_object_type", type, Field.Store.YES, Field.Index.NOT_ANALYZED));
        d.add(new Field("object_name", "DMBEGIN " + name + " DMEND", Field.Store.YES, Field.Index.ANALYZED));
        d.add(new Field("dmftcontents", contents, Field.Store.YES, Field.Index.ANALYZED));
        return d;
    }

    private File file(String name, String... lines) throws Exception
    {
        return Files.write(new File(tmp.getRoot(), name).toPath(), Arrays.asList(lines)).toFile();
    }

    @Test
    public void hitsOfEachQueryWithTheSelectListAndWildcards() throws Exception
    {
        File index = tmp.newFolder("index");
        IndexWriter w = new IndexWriter(index, new StandardAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
        w.addDocument(doc("0900000700000301", "dm_document", "Quarterly report", "Sales of database products grew"));
        w.addDocument(doc("0900000700000302", "dm_folder", "Minutes", "The board read the quarterly report"));
        w.close();
        File out = new File(tmp.getRoot(), "out");
        SearchFiles.main(new String[] {"-index", index.getPath(), "-output", out.getPath(),
                "-notanalyzedfields", file("fields", "nofield", "r_object_type").getPath(),
                "-query", file("queries", "\"quarterly report\"", "r_object_type:\"dm_doc*ent\"").getPath(),
                "-selectlist", file("select", "id object_name title", "selectall").getPath()});
        assertEquals(Arrays.asList("All fields will be analyzed.", "Query:\"quarterly report\"",
                "Select List: id object_name title",
                "LUCENE query: spanNear([dmftcontents:quarterly, dmftcontents:report], 0, true)",
                "1 total matching documents.", "", "1,", "id:0900000700000302", "object_name:Minutes", "title:null", "",
                "Fields that will not be analyzed: r_object_type", "Query:r_object_type:\"dm_doc*ent\"", "Select ALL.",
                "LUCENE query: r_object_type:dm_doc.*ent\\b", "1 total matching documents.", "", "1,",
                "dmftcontents:Sales of database products grew", "id:0900000700000301",
                "object_name:DMBEGIN Quarterly report DMEND", "r_object_type:dm_document", "", "No more fields input."),
                Files.readAllLines(out.toPath()));
    }
}
