/*
 * Part of the stand-in for the repository server: runs DQL on the H2 repository. A select is handed to H2 after a
 * small rewrite (type names are views already): "T (all)" becomes T, "any attr op value" becomes
 * "value op' ANY(attr)". CREATE TYPE makes the type's table.
 */
package stub.repository;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.seldevia.fc.common.DfException;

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

    /** The H2 form of a DQL select or where clause. */
    static String toSql(String dql)
    {
        List t = tokens(dql);
        List out = new ArrayList();
        for (int i = 0; i < t.size(); i++)
        {
            String token = (String) t.get(i);
            if (token.equals("(") && (is(t, i + 1, "all") || is(t, i + 1, "deleted")) && is(t, i + 2, ")"))
                i += 2;
            else if (token.equalsIgnoreCase("any") && i + 2 < t.size() && isName((String) t.get(i + 1))
                    && OPERATORS.contains(t.get(i + 2)))
            {
                String op = (String) t.get(i + 2);
                String mirrored = op.equals("<") ? ">" : op.equals(">") ? "<" : op.equals("<=") ? ">="
                        : op.equals(">=") ? "<=" : op;
                int end = operandEnd(t, i + 3);
                out.add(join(t, i + 3, end) + " " + mirrored + " ANY(" + t.get(i + 1) + ")");
                i = end - 1;
            }
            else if (DqlStatements.rewrite(t, i, out) < 0)
                out.add(token);
            else
                i = DqlStatements.skip(t, i);
        }
        return join(out, 0, out.size());
    }

    /** Runs one DQL statement: a select gives its rows; CREATE TYPE gives the new type's id. */
    public static Collection execute(Connection c, String dql) throws DfException
    {
        List t = tokens(dql);
        try
        {
            if (is(t, 0, "select"))
                return new Collection(c.createStatement().executeQuery(toSql(dql)));
            Collection changed = DqlStatements.run(c, t, dql);
            if (changed != null)
                return changed;
            if (is(t, 0, "create") && is(t, 1, "type"))
            {
                createType(c, t);
                return new Collection(c.createStatement().executeQuery(
                        "SELECT r_object_id AS new_object_id FROM dm_type WHERE name = '" + t.get(2) + "'"));
            }
        }
        catch (SQLException e)
        {
            throw new DfException("DQL error in '" + dql + "': " + e.getMessage(), e);
        }
        throw new DfException("The stand-in repository does not run this DQL: " + dql);
    }

    /** CREATE TYPE name [(attr type[(length)] [REPEATING], ...)] [WITH] SUPERTYPE parent|NULL */
    private static void createType(Connection c, List t) throws SQLException, DfException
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
