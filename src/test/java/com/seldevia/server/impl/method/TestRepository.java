package com.seldevia.server.impl.method;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stub.repository.Repository;

/** A new in-memory repository per test, loaded with SQL, and helpers to call methods as the method server does. */
public class TestRepository
{
    private static int s_count;

    /** Creates repository "test<n>" (id n) and runs the statements; ${hex} stands for its id in object ids. */
    public static String create(String... sql) throws Exception
    {
        int id = ++s_count + 100;
        String name = "test" + id;
        Repository.create(name, id);
        execute(name, sql);
        return name;
    }

    /** Runs the statements in the repository; ${hex} stands for its id in object ids. */
    public static void execute(String docbase, String... sql) throws Exception
    {
        String hex = String.format("%06x", Integer.parseInt(docbase.substring(4)));
        Connection c = Repository.connect(docbase);
        Statement s = c.createStatement();
        for (String statement : sql)
            s.execute(statement.replace("${hex}", hex));
        c.close();
    }

    public static String id(String docbase, String tag, int number)
    {
        return tag + String.format("%06x%08x", Integer.parseInt(docbase.substring(4)), number);
    }

    public static Object query(String docbase, String sql) throws Exception
    {
        Connection c = Repository.connect(docbase);
        try
        {
            java.sql.ResultSet rs = c.createStatement().executeQuery(sql);
            Object value = rs.next() ? rs.getObject(1) : null;
            return value instanceof java.sql.Array ? ((java.sql.Array) value).getArray() : value;
        }
        finally
        {
            c.close();
        }
    }

    /** "-name value" pairs as the method server hands them over. */
    public static Map args(String... nameValues)
    {
        Map result = new HashMap();
        for (int i = 0; i < nameValues.length; i += 2)
            result.put(nameValues[i], new String[] {nameValues[i + 1]});
        return result;
    }

    /** The first values followed by the others. */
    public static String[] with(String[] first, String... more)
    {
        String[] result = Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, result, first.length, more.length);
        return result;
    }

    public interface Code
    {
        void run() throws Exception;
    }

    /** Runs the code and returns what it printed on standard output. */
    public static String stdout(Code code) throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            code.run();
        }
        finally
        {
            System.setOut(old);
        }
        return out.toString();
    }
}
