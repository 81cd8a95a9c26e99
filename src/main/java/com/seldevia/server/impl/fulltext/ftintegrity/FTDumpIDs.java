/*
 * Prints the r_object_id of sysobjects in ascending id order, one per line, in UTF-8 to the -fo:
 * file or to standard output. -m: caps the count, with a default of 10, and a value below 1
 * removes the cap. -id: starts the listing at that id, inclusive.
 */
package com.seldevia.server.impl.fulltext.ftintegrity;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.server.impl.fulltext.ftintegrity.utils.CommandLineAppUtil;
import com.seldevia.server.impl.fulltext.ftintegrity.utils.LoginUtil;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class FTDumpIDs
{

    static PrintStream out;

    static public void main(String args[])
    {
        try {
            String outfilename = CommandLineAppUtil.getParameter("-fo:", args);
            IDfSession session = LoginUtil.connectToDocbase(args, "FTDumpIDs");
            if ((outfilename != null) && (outfilename.length() >= 1)) {
                FileOutputStream fos = new FileOutputStream(outfilename);
                out = new PrintStream(fos, true, "UTF8");
            } else {
                out = new PrintStream(System.out, true, "UTF8");
            }
            DfQuery query = new DfQuery();
            // For example, -m:0 lists every id, while leaving out -m: gives 10.
            int maxdocs = CommandLineAppUtil.getIntParameter("-m:", args, 10);
            String strtid = CommandLineAppUtil.getParameter("-id:", args);
            String start_clause = "";
            // Because the filter uses >=, passing the last id printed makes the next run start
            // with that same id.
            if ((strtid != null) && (strtid.length() > 0)) {
                // single quotes are doubled so the id stays a DQL string literal
                start_clause = (new StringBuilder(" where r_object_id >= '")).append(strtid.replace("'", "''")).append("' ").toString();
            }
            String queryStr = (new StringBuilder("select r_object_id from dm_sysobject (all) ")).append(start_clause).append(" order by r_object_id").toString();
            query.setDQL(queryStr);
            // The collection is closed in the finally block even when printing throws.
            IDfCollection objects = query.execute(session, IDfQuery.DF_EXEC_QUERY);
            try {
                // At most maxdocs ids are printed. Rows that throw are not counted.
                for (int i = 0; objects.next() && ((maxdocs < 1) || (i < maxdocs));) {
                    try {
                        IDfTypedObject oDocument = objects.getTypedObject();
                        IDfId oDocumentId = oDocument.getId("r_object_id");
                        out.println(oDocumentId.getId());
                        i++;
                    } catch (DfException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                objects.close();
            }

            // Disconnect is reached only when the query and the loop finish without an exception.
            session.disconnect();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.exit(0);
    }
}
