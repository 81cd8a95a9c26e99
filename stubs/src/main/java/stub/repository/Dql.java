/*
 * Part of the stand-in for the repository server: runs DQL on the H2 repository. A select is handed to H2 after a
 * small rewrite (type names are views already, see rewrite); an update or delete of a type changes the tables of the
 * type and its subtypes; CREATE TYPE makes the type's table, ALTER TYPE ... ADD its new columns.
 */
package stub.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;

public class Dql
{
    private static final List OPERATORS = Arrays.asList(new String[] {"<>", "!=", "<=", ">=", "=", "<", ">"});

    /** Splits into string literals, names (with dots), numbers and operators; blanks are dropped. */
    static List tokens(String dql)
    {
        List result = new ArrayList();
        int n = dql.length();
        for (int i = 0; i < n;)
        {
            char c = dql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c))
            {
                i++;
                continue;
            }
            if (c == '\'' || c == '"')
            {
                for (i++; i < n; i++)
                    if (dql.charAt(i) == c && (i + 1 >= n || dql.charAt(i + 1) != c))
                        break;
                    else if (dql.charAt(i) == c)
                        i++;
                i++;
            }
            else if (Character.isLetterOrDigit(c) || c == '_')
                while (i < n && (Character.isLetterOrDigit(dql.charAt(i)) || "_.$".indexOf(dql.charAt(i)) >= 0))
                    i++;
            else if (i + 1 < n && OPERATORS.contains(dql.substring(i, i + 2)))
                i += 2;
            else
                i++;
            result.add(dql.substring(start, Math.min(i, n)));
        }
        return result;
    }

    private static boolean is(List tokens, int i, String word)
    {
        return i < tokens.size() && ((String) tokens.get(i)).equalsIgnoreCase(word);
    }

    private static boolean isName(String token)
    {
        return Character.isLetter(token.charAt(0)) || token.charAt(0) == '_';
    }

    /** The index after the operand that starts at i: one token, or a name with its parenthesized arguments. */
    private static int operandEnd(List tokens, int i)
    {
        int end = i + 1;
        if (is(tokens, end, "(") || is(tokens, i, "("))
        {
            int depth = 0;
            for (end = is(tokens, i, "(") ? i : end; end < tokens.size(); end++)
            {
                String t = (String) tokens.get(end);
                depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
                if (depth == 0)
                    return end + 1;
            }
        }
        return end;
    }

    private static String join(List tokens, int from, int to)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = from; i < to; i++)
            sb.append(i == from ? "" : " ").append(tokens.get(i));
        return sb.toString();
    }

    private static String unquote(String literal)
    {
        return literal.substring(1, literal.length() - 1).replace("''", "'");
    }

    /** The comma-separated parts of the tokens from..to, at parenthesis depth 0. */
    private static List split(List t, int from, int to)
    {
        List parts = new ArrayList();
        int depth = 0;
        int start = from;
        for (int i = from; i < to; i++)
        {
            String token = (String) t.get(i);
            depth += token.equals("(") ? 1 : token.equals(")") ? -1 : 0;
            if (depth == 0 && token.equals(","))
            {
                parts.add(new int[] {start, i});
                start = i + 1;
            }
        }
        parts.add(new int[] {start, to});
        return parts;
    }

    /**
     * Rewrites the tokens from..to: "T (all)" to T; "any a op v" to "v op' ANY(a)"; "any a in (list or select)";
     * DATE(NOW), DATE(TODAY), DATE('text[ utc]'[, 'pattern']); NULLDATE; FOLDER('/path'); ENABLE (..., RETURN_TOP n, ...).
     */
    private static String rewrite(List t, int from, int to)
    {
        StringBuffer out = new StringBuffer();
        for (int i = from; i < to; i++)
        {
            String token = (String) t.get(i);
            String sql = token;
            if (token.equals("(") && (is(t, i + 1, "all") || is(t, i + 1, "deleted")) && is(t, i + 2, ")"))
            {
                i += 2;
                continue;
            }
            if (token.equalsIgnoreCase("any") && i + 2 < to && isName((String) t.get(i + 1))
                    && OPERATORS.contains(t.get(i + 2)))
            {
                String op = (String) t.get(i + 2);
                String mirrored = op.equals("<") ? ">" : op.equals(">") ? "<" : op.equals("<=") ? ">="
                        : op.equals(">=") ? "<=" : op;
                int end = operandEnd(t, i + 3);
                sql = rewrite(t, i + 3, end) + " " + mirrored + " ANY(" + t.get(i + 1) + ")";
                i = end - 1;
            }
            else if (token.equalsIgnoreCase("any") && isName((String) t.get(i + 1)) && is(t, i + 2, "in")
                    && is(t, i + 3, "("))
            {
                String attr = (String) t.get(i + 1);
                int end = operandEnd(t, i + 3);
                if (is(t, i + 4, "select"))
                    sql = "EXISTS (SELECT 1 FROM (" + rewrite(t, i + 4, end - 1) + ") Q__(V__) WHERE V__ = ANY(" + attr
                            + "))";
                else
                {
                    List values = split(t, i + 4, end - 1);
                    sql = "(";
                    for (int v = 0; v < values.size(); v++)
                    {
                        int[] range = (int[]) values.get(v);
                        sql += (v == 0 ? "" : " OR ") + rewrite(t, range[0], range[1]) + " = ANY(" + attr + ")";
                    }
                    sql += ")";
                }
                i = end - 1;
            }
            else if ((token.equalsIgnoreCase("date") || token.equalsIgnoreCase("folder")) && is(t, i + 1, "("))
            {
                int end = operandEnd(t, i + 1);
                List args = split(t, i + 2, end - 1);
                String first = (String) t.get(((int[]) args.get(0))[0]);
                if (token.equalsIgnoreCase("folder"))
                    sql = "(SELECT MIN(r_object_id) FROM dm_folder WHERE " + first + " = ANY(r_folder_path)) = ANY(i_folder_id)";
                else if (first.equalsIgnoreCase("now"))
                    sql = "CURRENT_TIMESTAMP";
                else if (first.equalsIgnoreCase("today"))
                    sql = "CAST(CURRENT_DATE AS TIMESTAMP)";
                else
                {
                    String text = unquote(first);
                    boolean utc = text.toLowerCase().endsWith(" utc");
                    text = utc ? text.substring(0, text.length() - 4) : text;
                    String pattern = args.size() > 1 ? unquote((String) t.get(((int[]) args.get(1))[0]))
                            : text.length() > 12 ? "mm/dd/yyyy hh:mi:ss" : "mm/dd/yyyy";
                    SimpleDateFormat format = new SimpleDateFormat(DfTime.toJavaPattern(pattern));
                    if (utc)
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try
                    {
                        sql = "TIMESTAMP '" + new Timestamp(format.parse(text).getTime()) + "'";
                    }
                    catch (ParseException e)
                    {
                        sql = "NULL";
                    }
                }
                i = end - 1;
            }
            else if (token.equalsIgnoreCase("nulldate"))
                sql = "NULL";
            else if (token.equalsIgnoreCase("enable") && is(t, i + 1, "("))
            {
                int end = operandEnd(t, i + 1);
                sql = "";
                for (int k = i + 2; k < end; k++)
                    if (is(t, k, "return_top"))
                        sql = "FETCH FIRST " + t.get(k + 1) + " ROWS ONLY";
                i = end - 1;
            }
            out.append(out.length() == 0 ? "" : " ").append(sql);
        }
        return out.toString();
    }

    /** The concrete types at or under the type: the tables that an update or delete of the type changes. */
    private static List tables(Connection c, String typeName) throws SQLException, DfException
    {
        Map all = Repository.types(c);
        Repository.Type type = (Repository.Type) all.get(typeName.toLowerCase());
        if (type == null)
            throw new DfException("Type '" + typeName + "' does not exist.");
        List result = new ArrayList();
        for (Iterator it = all.values().iterator(); it.hasNext();)
        {
            Repository.Type d = (Repository.Type) it.next();
            if (d.isTypeOf(type.name))
                result.add(d.name + "_s");
        }
        return result;
    }

    /** "update T object[s] set a = v[, set b = w] [where ...]" and "delete T object[s] [where ...]". */
    private static Collection change(Connection c, List t) throws SQLException, DfException
    {
        boolean update = is(t, 0, "update");
        int where = t.size();
        for (int i = 3; i < t.size(); i++)
            if (is(t, i, "where"))
            {
                where = i;
                break;
            }
        String condition = where < t.size() ? " WHERE " + rewrite(t, where + 1, t.size()) : "";
        StringBuffer set = new StringBuffer();
        if (update)
        {
            List parts = split(t, 3, where);
            for (int p = 0; p < parts.size(); p++)
            {
                int[] range = (int[]) parts.get(p);
                int start = is(t, range[0], "set") ? range[0] + 1 : range[0];
                set.append(p == 0 ? " SET " : ", ").append(rewrite(t, start, range[1]));
            }
        }
        int count = 0;
        List tables = tables(c, (String) t.get(1));
        for (int i = 0; i < tables.size(); i++)
            count += c.createStatement().executeUpdate((update ? "UPDATE " : "DELETE FROM ") + tables.get(i) + set
                    + condition);
        return ServerMethods.row(new String[] {update ? "objects_updated" : "objects_deleted"},
                new int[] {TypedObject.INT}, new Object[] {Integer.valueOf(count)});
    }

    /** Runs one DQL statement: a select gives its rows; CREATE TYPE gives the new type's id. */
    public static Collection execute(Connection c, String dql) throws DfException
    {
        List t = tokens(dql);
        try
        {
            if (is(t, 0, "select"))
                return new Collection(c.createStatement().executeQuery(rewrite(t, 0, t.size())));
            if ((is(t, 0, "update") || is(t, 0, "delete")) && (is(t, 2, "object") || is(t, 2, "objects")))
                return change(c, t);
            if (is(t, 0, "alter") && is(t, 1, "type") && is(t, 3, "add"))
            {
                alterType(c, t);
                return ServerMethods.row(new String[] {"result"}, new int[] {TypedObject.INT}, new Object[] {Integer.valueOf(1)});
            }
            if (is(t, 0, "execute") && is(t, 1, "allow_base_type_changes"))
                return ServerMethods.row(new String[] {"result"}, new int[] {TypedObject.INT}, new Object[] {Integer.valueOf(1)});
            if (is(t, 0, "create") && is(t, 1, "type"))
            {
                PreparedStatement p = c.prepareStatement("SELECT r_object_id AS new_object_id FROM dm_type WHERE name = ?");
                p.setString(1, createType(c, t));
                return new Collection(p.executeQuery());
            }
        }
        catch (SQLException e)
        {
            throw new DfException("DQL error in '" + dql + "': " + e.getMessage(), e);
        }
        throw new DfException("The stand-in repository does not run this DQL: " + dql);
    }

    /** CREATE TYPE name [(attr type[(length)] [REPEATING], ...)] [WITH] SUPERTYPE parent|NULL; the name as stored. */
    private static String createType(Connection c, List t) throws SQLException, DfException
    {
        String name = ((String) t.get(2)).toLowerCase();
        int i = 3;
        List attrs = new ArrayList();
        if (is(t, i, "("))
        {
            int end = operandEnd(t, i) - 1;
            for (i++; i < end; i++)
            {
                List attr = new ArrayList();
                for (; i < end && !is(t, i, ","); i++)
                    attr.add(t.get(i));
                attrs.add(attr);
            }
            i = end + 1;
        }
        if (is(t, i, "with"))
            i++;
        if (!is(t, i, "supertype") || i + 1 >= t.size())
            throw new DfException("CREATE TYPE " + name + " needs SUPERTYPE parent or SUPERTYPE NULL.");
        String parent = is(t, i + 1, "null") ? null : ((String) t.get(i + 1)).toLowerCase();
        Repository.Type type = new Repository.Type(name, parent);
        for (int a = 0; a < attrs.size(); a++)
        {
            List attr = (List) attrs.get(a);
            type.add((String) attr.get(0), attrType((String) attr.get(1)), is(attr, attr.size() - 1, "repeating"));
        }
        Repository.createType(c, type);
        return name;
    }

    /** ALTER TYPE T ADD a type[(n)] [repeating], ... [PUBLISH]: the columns in T's and its subtypes' tables, dm_type, the views. */
    private static void alterType(Connection c, List t) throws SQLException, DfException
    {
        String name = ((String) t.get(2)).toLowerCase();
        Map all = Repository.types(c);
        if (!all.containsKey(name))
            throw new DfException("Type '" + name + "' does not exist.");
        int end = t.size();
        for (int i = 4; i < t.size(); i++)
            if (is(t, i, "publish"))
                end = i;
        for (int i = 4; i < end; i++)
        {
            List attr = new ArrayList();
            for (; i < end && !is(t, i, ","); i++)
                attr.add(t.get(i));
            String attrName = ((String) attr.get(0)).toLowerCase();
            int attrType = attrType((String) attr.get(1));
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

    static int attrType(String dqlType) throws DfException
    {
        String[][] names = {{"boolean"}, {"integer", "int", "smallint", "tinyint"}, {"string", "char"}, {"id"},
                {"date", "time"}, {"double", "float"}};
        for (int type = 0; type < names.length; type++)
            for (int k = 0; k < names[type].length; k++)
                if (names[type][k].equalsIgnoreCase(dqlType))
                    return type;
        throw new DfException("Unknown attribute type '" + dqlType + "'.");
    }
}
