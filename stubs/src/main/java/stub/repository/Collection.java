/*
 * Part of the stand-in for the repository client library: the rows of a query, read at once; the attributes are the
 * result's columns (ARRAY columns are repeating attributes) and hold the current row.
 */
package stub.repository;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;

public class Collection extends TypedObject implements IDfCollection
{
    private final List m_rows = new ArrayList();
    private final List m_columns = new ArrayList();
    private int m_row = -1;

    Collection(ResultSet rs) throws SQLException, DfException
    {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++)
        {
            boolean repeating = md.getColumnType(i) == Types.ARRAY;
            int type = attrType(repeating ? md.getColumnTypeName(i) : null, md.getColumnType(i));
            define(md.getColumnLabel(i), type, repeating);
            m_columns.add(attr(md.getColumnLabel(i)));
        }
        while (rs.next())
        {
            List row = new ArrayList();
            for (int i = 0; i < m_columns.size(); i++)
            {
                Attr a = (Attr) m_columns.get(i);
                row.add(Repository.read(rs, i + 1, a.type, a.repeating));
            }
            m_rows.add(row);
        }
        rs.close();
    }

    /** A result that the stand-in makes itself: one list of values per column in each row. */
    Collection(String[] names, int[] types, boolean[] repeating, List rows)
    {
        for (int i = 0; i < names.length; i++)
        {
            define(names[i], types[i], repeating[i]);
            m_columns.add(m_attrs.get(names[i].toLowerCase()));
        }
        m_rows.addAll(rows);
    }

    /** The current row as an object of its own. */
    public IDfTypedObject getTypedObject() throws DfException
    {
        TypedObject row = new TypedObject();
        for (int i = 0; i < m_columns.size(); i++)
        {
            Attr a = (Attr) m_columns.get(i);
            row.define(a.name, a.type, a.repeating);
            ((Attr) row.m_attrs.get(a.name)).values.clear();
            ((Attr) row.m_attrs.get(a.name)).values.addAll(a.values);
        }
        return row;
    }

    private static int attrType(String arrayTypeName, int sqlType)
    {
        if (arrayTypeName != null)
        {
            String n = arrayTypeName.toUpperCase();
            return n.startsWith("BOOLEAN") ? BOOLEAN : n.startsWith("INT") ? INT : n.startsWith("TIMESTAMP") ? TIME
                    : n.startsWith("DOUBLE") ? DOUBLE : STRING;
        }
        switch (sqlType)
        {
        case Types.BOOLEAN:
        case Types.BIT:
            return BOOLEAN;
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.BIGINT:
            return INT;
        case Types.DATE:
        case Types.TIMESTAMP:
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return TIME;
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DECIMAL:
        case Types.NUMERIC:
            return DOUBLE;
        default:
            return STRING;
        }
    }

    protected String describe()
    {
        return "the query result";
    }

    public boolean next()
    {
        if (m_row + 1 >= m_rows.size())
        {
            m_row = m_rows.size();
            return false;
        }
        List row = (List) m_rows.get(++m_row);
        for (int i = 0; i < m_columns.size(); i++)
        {
            Attr a = (Attr) m_columns.get(i);
            a.values.clear();
            a.values.addAll((List) row.get(i));
        }
        return true;
    }

    public void close()
    {
        m_rows.clear();
    }
}
