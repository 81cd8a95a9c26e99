/*
 * Part of the stand-in for the repository server: one H2 database per repository, in the folder named by the
 * setting stub.repository.dir ("mem:" keeps them in memory). Each type T has a table T_s with all of its attributes
 * (repeating ones as ARRAY columns) and a view T over the tables of T and its subtypes; dm_type lists the types.
 * A new repository is made from the schema resource stub/repository/schema.sql:
 *   java -cp <class path> stub.repository.Repository create <name> [<repository id>]
 */
package stub.repository;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.h2.api.ErrorCode;

import com.seldevia.fc.client.DfNoServersException;
import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;

public class Repository
{
    private static final String[] SQL_TYPES = {"BOOLEAN", "INTEGER", "VARCHAR", "VARCHAR(16)", "TIMESTAMP",
            "DOUBLE PRECISION"};
    private static final String[] SQL_DEFAULTS = {"FALSE", "0", "''", "'0000000000000000'", null, "0"};
    private static final String[][] ID_TAGS = {{"dm_document", "09"}, {"dm_cabinet", "0c"}, {"dm_folder", "0b"},
            {"dmr_content", "06"}, {"dm_user", "11"}, {"dm_server_config", "3d"}, {"dm_docbase_config", "3c"},
            {"dm_filestore", "28"}, {"dm_distributedstore", "2c"}, {"dm_format", "27"}, {"dmi_queue_item", "1b"}};

    /** A type with all of its attributes, inherited ones first; r_object_id and r_object_type come with every type. */
    public static class Type implements IDfType
    {
        public final String name;
        public final String superName;
        /** All types of the repository, for the supertype chain. */
        Map all = new HashMap();
        public final List names = new ArrayList();
        public final List types = new ArrayList();
        public final List repeating = new ArrayList();

        Type(String name, String superName)
        {
            this.name = name;
            this.superName = superName == null || superName.length() == 0 ? null : superName;
        }

        void add(String attr, int type, boolean isRepeating)
        {
            names.add(attr.toLowerCase());
            types.add(Integer.valueOf(type));
            repeating.add(Boolean.valueOf(isRepeating));
        }

        public int type(int i)
        {
            return ((Integer) types.get(i)).intValue();
        }

        public boolean repeating(int i)
        {
            return ((Boolean) repeating.get(i)).booleanValue();
        }

        public String getName()
        {
            return name;
        }

        public boolean isTypeOf(String other)
        {
            for (Type t = this; t != null; t = (Type) all.get(t.superName))
                if (t.name.equals(other))
                    return true;
            return false;
        }

        public boolean isSubTypeOf(String other)
        {
            return !name.equals(other) && isTypeOf(other);
        }

        public int findTypeAttrIndex(String attrName)
        {
            return names.indexOf(attrName.toLowerCase());
        }

        String columns()
        {
            StringBuffer sb = new StringBuffer("r_object_id, r_object_type");
            for (int i = 0; i < names.size(); i++)
                sb.append(", ").append(names.get(i));
            return sb.toString();
        }
    }

    public static boolean inMemory()
    {
        return Settings.get("stub.repository.dir", "repository").startsWith("mem:");
    }

    private static String url(String name)
    {
        String dir = Settings.get("stub.repository.dir", "repository");
        String mode = ";MODE=MSSQLServer;NON_KEYWORDS=VALUE,KEY";
        if (inMemory())
            return "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1" + mode;
        // open for the life of the process that opened it, which serves it to the others
        return "jdbc:h2:file:" + new File(dir, name).getAbsolutePath() + ";AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1" + mode;
    }

    /** The folder of the repository's files: content, logs and temporary files. */
    public static File dataDir(String name)
    {
        if (inMemory())
            return new File(System.getProperty("java.io.tmpdir"), "stub-repository" + File.separator + name);
        return new File(Settings.get("stub.repository.dir", "repository"), name).getAbsoluteFile();
    }

    /** Opens a connection to an existing repository. */
    public static Connection connect(String name) throws DfServiceException
    {
        if (name == null || !name.matches("\\w+"))
            throw new DfServiceException("Invalid repository name '" + name + "'.");
        for (int tries = 1;; tries++)
        {
            try
            {
                return DriverManager.getConnection(url(name) + ";IFEXISTS=TRUE", "sa", "");
            }
            catch (SQLException e)
            {
                // another process is opening or closing the database at this moment: wait for it, up to ten times
                int code = e.getErrorCode();
                if (tries == 10 || code != ErrorCode.ERROR_OPENING_DATABASE_1 && code != ErrorCode.DATABASE_ALREADY_OPEN_1)
                    throw new DfNoServersException("Repository '" + name + "' is not known: " + e.getMessage());
            }
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                throw new DfServiceException("Interrupted while opening repository '" + name + "'.");
            }
        }
    }

    /** Creates a repository from the schema; its id is a number below 16^6. */
    public static void create(String name, int docbaseId) throws DfException
    {
        if (name == null || !name.matches("\\w+"))
            throw new DfServiceException("Invalid repository name '" + name + "'.");
        try
        {
            Connection c = DriverManager.getConnection(url(name), "sa", "");
            try
            {
                if (c.getMetaData().getTables(null, null, "DM_TYPE", null).next())
                    throw new DfException("Repository '" + name + "' exists already.");
                File dir = dataDir(name);
                new File(dir, "log" + File.separator + String.format("00%06x", Integer.valueOf(docbaseId))).mkdirs();
                new File(dir, "temp").mkdirs();
                new File(dir, "content").mkdirs();
                InputStream in = Repository.class.getResourceAsStream("schema.sql");
                String schema = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                in.close();
                schema = schema.replace("${docbase_name}", name).replace("${docbase_id}", String.valueOf(docbaseId))
                        .replace("${docbase_hex}", String.format("%06x", Integer.valueOf(docbaseId)))
                        .replace("${data_dir}", dir.getPath().replace('\\', '/'));
                String[] statements = schema.split(";\\s*(\\r?\\n|$)");
                for (int i = 0; i < statements.length; i++)
                {
                    String sql = statements[i].replaceAll("(?m)^--.*$", "").trim();
                    if (sql.length() == 0)
                        continue;
                    if (sql.toLowerCase().startsWith("create type"))
                        Dql.execute(c, sql);
                    else
                        c.createStatement().execute(sql);
                }
            }
            finally
            {
                c.close();
            }
        }
        catch (Exception e)
        {
            throw e instanceof DfException ? (DfException) e
                    : new DfException("Cannot create repository '" + name + "': " + e.getMessage(), e);
        }
    }

    public static Map types(Connection c) throws SQLException
    {
        Map result = new HashMap();
        ResultSet rs = c.createStatement().executeQuery(
                "SELECT name, super_name, attr_name, attr_type, attr_repeating FROM dm_type");
        while (rs.next())
        {
            Type t = new Type(rs.getString(1), rs.getString(2));
            Object[] names = array(rs.getArray(3));
            Object[] types = array(rs.getArray(4));
            Object[] repeating = array(rs.getArray(5));
            for (int i = 0; i < names.length; i++)
                t.add((String) names[i], ((Number) types[i]).intValue(), ((Boolean) repeating[i]).booleanValue());
            t.all = result;
            result.put(t.name, t);
        }
        rs.close();
        return result;
    }

    static Object[] array(Array a) throws SQLException
    {
        return a == null ? new Object[0] : (Object[]) a.getArray();
    }

    /** CREATE TYPE: the table with the supertype's attributes and the new ones, the dm_type row, the views. */
    static void createType(Connection c, Type t) throws SQLException, DfException
    {
        Map all = types(c);
        if (all.containsKey(t.name))
            throw new DfException("Type '" + t.name + "' exists already.");
        Type full = new Type(t.name, t.superName);
        if (t.superName != null)
        {
            Type parent = (Type) all.get(t.superName);
            if (parent == null)
                throw new DfException("Supertype '" + t.superName + "' does not exist.");
            for (int i = 0; i < parent.names.size(); i++)
                full.add((String) parent.names.get(i), parent.type(i), parent.repeating(i));
        }
        for (int i = 0; i < t.names.size(); i++)
            full.add((String) t.names.get(i), t.type(i), t.repeating(i));
        StringBuffer sql = new StringBuffer("CREATE TABLE ").append(t.name).append("_s (r_object_id VARCHAR(16) ")
                .append("PRIMARY KEY, r_object_type VARCHAR DEFAULT '").append(t.name).append("'");
        for (int i = 0; i < full.names.size(); i++)
            sql.append(", ").append(columnDefinition((String) full.names.get(i), full.type(i), full.repeating(i)));
        Statement s = c.createStatement();
        s.execute(sql.append(")").toString());
        PreparedStatement p = c.prepareStatement("INSERT INTO dm_type (r_object_id, name, super_name, attr_name, "
                + "attr_type, attr_repeating) VALUES (?, ?, ?, ?, ?, ?)");
        p.setString(1, "03" + docbaseHex(c) + String.format("%08x", Long.valueOf(nextNumber(c))));
        p.setString(2, t.name);
        p.setString(3, t.superName == null ? "" : t.superName);
        p.setObject(4, full.names.toArray());
        p.setObject(5, full.types.toArray());
        p.setObject(6, full.repeating.toArray());
        p.execute();
        full.all = all;
        all.put(t.name, full);
        rebuildViews(c, all);
    }

    static String columnDefinition(String name, int type, boolean repeating)
    {
        if (repeating)
            return name + " " + SQL_TYPES[type] + " ARRAY";
        return name + " " + SQL_TYPES[type] + (SQL_DEFAULTS[type] == null ? "" : " DEFAULT " + SQL_DEFAULTS[type]);
    }

    /** Each type's view unites the tables of the type and its subtypes; dmi_object_type gives every object's type. */
    static void rebuildViews(Connection c, Map all) throws SQLException
    {
        Statement s = c.createStatement();
        StringBuffer objectTypes = new StringBuffer();
        for (Iterator it = all.values().iterator(); it.hasNext();)
        {
            Type t = (Type) it.next();
            StringBuffer view = new StringBuffer();
            for (Iterator sub = all.values().iterator(); sub.hasNext();)
            {
                Type d = (Type) sub.next();
                if (d.isTypeOf(t.name))
                    view.append(view.length() == 0 ? "" : " UNION ALL ").append("SELECT ").append(t.columns())
                            .append(" FROM ").append(d.name).append("_s");
            }
            s.execute("CREATE OR REPLACE VIEW " + t.name + " AS " + view);
            objectTypes.append(objectTypes.length() == 0 ? "" : " UNION ALL ")
                    .append("SELECT r_object_id, r_object_type FROM ").append(t.name).append("_s");
        }
        s.execute("CREATE OR REPLACE VIEW dmi_object_type AS " + objectTypes);
    }

    static long nextNumber(Connection c) throws SQLException
    {
        ResultSet rs = c.createStatement().executeQuery("SELECT NEXT VALUE FOR dmi_object_seq");
        rs.next();
        return rs.getLong(1);
    }

    static String docbaseHex(Connection c) throws SQLException
    {
        ResultSet rs = c.createStatement().executeQuery("SELECT r_docbase_id FROM dmi_docbase_id");
        return String.format("%06x", Integer.valueOf(rs.next() ? rs.getInt(1) : 0));
    }

    /** A new object id: the type's tag, the repository id and a number of the repository's sequence. */
    static String newId(Connection c, Type type) throws SQLException
    {
        String tag = "08";
        for (Type t = type; t != null && tag.equals("08"); t = (Type) type.all.get(t.superName))
            for (int i = 0; i < ID_TAGS.length; i++)
                if (ID_TAGS[i][0].equals(t.name))
                    tag = ID_TAGS[i][1];
        return tag + docbaseHex(c) + String.format("%08x", Long.valueOf(nextNumber(c)));
    }

    /** A column's value in the form of TypedObject: a list of values (one for a single attribute). */
    static List read(ResultSet rs, int column, int type, boolean repeating) throws SQLException, DfException
    {
        List result = new ArrayList();
        Object[] values = repeating ? array(rs.getArray(column))
                : new Object[] {type == TypedObject.TIME ? rs.getTimestamp(column) : rs.getObject(column)};
        for (int i = 0; i < values.length; i++)
            result.add(TypedObject.convert(type, values[i]));
        return result;
    }

    /** The JDBC parameter for a column: an Object[] for a repeating attribute. */
    static Object toSql(List values, boolean repeating)
    {
        Object[] result = new Object[values.size()];
        for (int i = 0; i < result.length; i++)
        {
            Object v = values.get(i);
            result[i] = v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
        }
        return repeating ? result : result[0];
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2 || !args[0].equals("create"))
        {
            System.out.println("usage: Repository create <name> [<repository id>]");
            System.exit(2);
        }
        create(args[1], args.length > 2 ? Integer.parseInt(args[2]) : 1);
        System.out.println("Repository " + args[1] + " created in " + dataDir(args[1]).getParent());
    }
}
