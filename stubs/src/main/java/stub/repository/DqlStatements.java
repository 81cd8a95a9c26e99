/*
 * Part of the stand-in for the repository server: the DQL statements that change data or types, and the select
 * shapes that need more than a token rewrite:
 *   update T object(s) set a = v[, set b = w ...] [where ...]      -> objects_updated
 *   delete T object(s) [where ...]                                 -> objects_deleted
 *   ALTER TYPE T ADD attr type [repeating][, ...] [PUBLISH]        (T, its subtypes' tables and views)
 *   EXECUTE ALLOW_BASE_TYPE_CHANGES WITH ALLOW_CHANGE_FLAG=n       (every type may change here)
 *   enable (..., return_top n, ...)                                -> FETCH FIRST n ROWS ONLY
 *   FOLDER('/path')                                                -> objects linked into that folder
 *   DATE('text'[ utc], 'pattern')                                  -> a timestamp (UTC text read as UTC)
 */
package stub.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;

class DqlStatements
{
    /** Runs an update, delete, ALTER TYPE or EXECUTE; null for any other statement. */
    static Collection run(Connection c, List t, String dql) throws SQLException, DfException
    {
        String first = ((String) t.get(0)).toLowerCase();
        if ((first.equals("update") || first.equals("delete")) && t.size() > 2
                && ((String) t.get(2)).toLowerCase().startsWith("object"))
            return modify(c, t, first.equals("update"));
        if (first.equals("alter") && is(t, 1, "type") && is(t, 3, "add"))
        {
            alterType(c, t);
            return result(c, "result", 1);
        }
        if (first.equals("execute") && is(t, 1, "allow_base_type_changes"))
            return result(c, "result", 1);
        return null;
    }

    private static boolean is(List t, int i, String word)
    {
        return i < t.size() && ((String) t.get(i)).equalsIgnoreCase(word);
    }

    private static Collection result(Connection c, String name, int value) throws SQLException, DfException
    {
        PreparedStatement p = c.prepareStatement("SELECT CAST(? AS INTEGER) AS " + name);
        p.setInt(1, value);
        return new Collection(p.executeQuery());
    }

    private static int indexOf(List t, String word, int from)
    {
        for (int i = from; i < t.size(); i++)
            if (is(t, i, word))
                return i;
        return t.size();
    }

    private static String join(List t, int from, int to)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = from; i < to; i++)
            sb.append(i == from ? "" : " ").append(t.get(i));
        return sb.toString();
    }

    /** The objects of the where clause are changed table by table (a type's objects live in the table of their type). */
    private static Collection modify(Connection c, List t, boolean update) throws SQLException, DfException
    {
        String type = ((String) t.get(1)).toLowerCase();
        int where = indexOf(t, "where", 3);
        String condition = where < t.size() ? " WHERE " + Dql.toSql(join(t, where + 1, t.size())) : "";
        StringBuffer sets = new StringBuffer();
        for (int i = 3; update && i < where; i++)
            if (!is(t, i, "set"))
                sets.append(is(t, i, ",") ? ", " : " " + t.get(i));
        Map idsByType = new HashMap();
        ResultSet rs = c.createStatement().executeQuery("SELECT r_object_id, r_object_type FROM " + type + condition);
        while (rs.next())
        {
            List ids = (List) idsByType.get(rs.getString(2));
            if (ids == null)
                idsByType.put(rs.getString(2), ids = new ArrayList());
            ids.add(rs.getString(1));
        }
        rs.close();
        int count = 0;
        for (Iterator it = idsByType.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            PreparedStatement p = c.prepareStatement((update ? "UPDATE " + e.getKey() + "_s SET "
                    + Dql.toSql(sets.toString()) : "DELETE FROM " + e.getKey() + "_s") + " WHERE r_object_id = ANY(?)");
            p.setObject(1, ((List) e.getValue()).toArray());
            count += p.executeUpdate();
        }
        return result(c, update ? "objects_updated" : "objects_deleted", count);
    }

    /** ALTER TYPE T ADD a type[(n)] [repeating], ...: the columns in T's and its subtypes' tables, dm_type, the views. */
    private static void alterType(Connection c, List t) throws SQLException, DfException
    {
        String name = ((String) t.get(2)).toLowerCase();
        Map all = Repository.types(c);
        Repository.Type type = (Repository.Type) all.get(name);
        if (type == null)
            throw new DfException("Type '" + name + "' does not exist.");
        int end = indexOf(t, "publish", 4);
        for (int i = 4; i < end; i++)
        {
            List attr = new ArrayList();
            for (; i < end && !is(t, i, ","); i++)
                attr.add(t.get(i));
            String attrName = ((String) attr.get(0)).toLowerCase();
            int attrType = Dql.attrType((String) attr.get(1));
            boolean repeating = is(attr, attr.size() - 1, "repeating");
            for (Iterator it = all.values().iterator(); it.hasNext();)
            {
                Repository.Type sub = (Repository.Type) it.next();
                if (!sub.isTypeOf(name))
                    continue;
                c.createStatement().execute("ALTER TABLE " + sub.name + "_s ADD COLUMN "
                        + Repository.columnDefinition(attrName, attrType, repeating));
                sub.add(attrName, attrType, repeating);
                PreparedStatement p = c.prepareStatement(
                        "UPDATE dm_type SET attr_name = ?, attr_type = ?, attr_repeating = ? WHERE name = ?");
                p.setObject(1, sub.names.toArray());
                p.setObject(2, sub.types.toArray());
                p.setObject(3, sub.repeating.toArray());
                p.setString(4, sub.name);
                p.execute();
            }
        }
        Repository.rebuildViews(c, all);
    }

    /** The index of the last token of the enable(...), FOLDER(...) or DATE(...) at i. */
    static int skip(List t, int i)
    {
        return ((String) t.get(i)).equalsIgnoreCase("enable") ? indexOf(t, ")", i) : i + (is(t, i, "date") ? 5 : 3);
    }

    /** Adds the H2 form of the enable(...), FOLDER(...) or DATE(...) at i to out; -1 when there is none at i. */
    static int rewrite(List t, int i, List out)
    {
        String token = (String) t.get(i);
        if (token.equalsIgnoreCase("enable") && is(t, i + 1, "("))
        {
            int end = indexOf(t, ")", i);
            int top = indexOf(t, "return_top", i);
            if (top < end)
                out.add("FETCH FIRST " + t.get(top + 1) + " ROWS ONLY");
            return end;
        }
        if (token.equalsIgnoreCase("folder") && is(t, i + 1, "(") && is(t, i + 3, ")"))
        {
            out.add("ARRAY_CONTAINS(i_folder_id, (SELECT f.r_object_id FROM dm_folder f WHERE " + t.get(i + 2)
                    + " = ANY(f.r_folder_path) FETCH FIRST 1 ROWS ONLY))");
            return i + 3;
        }
        if (token.equalsIgnoreCase("date") && is(t, i + 1, "(") && is(t, i + 5, ")")
                && ((String) t.get(i + 2)).startsWith("'"))
        {
            String text = unquote((String) t.get(i + 2));
            boolean utc = text.toLowerCase().endsWith(" utc");
            if (utc)
                text = text.substring(0, text.length() - 4);
            String pattern = unquote((String) t.get(i + 4));
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(DfTime.toJavaPattern(pattern));
            if (utc)
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try
            {
                out.add("TIMESTAMP '" + new Timestamp(format.parse(text).getTime()) + "'");
            }
            catch (java.text.ParseException e)
            {
                out.add("NULL");
            }
            return i + 5;
        }
        return -1;
    }

    private static String unquote(String literal)
    {
        return literal.substring(1, literal.length() - 1).replace("''", "'");
    }
}
