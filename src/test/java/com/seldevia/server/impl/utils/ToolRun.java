package com.seldevia.server.impl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts a tool's main in a JVM of its own, as a user does, with a settings file and file repositories in a folder. */
public class ToolRun
{
    public final File dir;
    private final File m_settings;
    /** What the last run printed on standard output and standard error. */
    public String out;

    public ToolRun(File dir, String... settings) throws Exception
    {
        this.dir = dir;
        m_settings = new File(dir, "dfc.properties");
        List<String> lines = new ArrayList<String>(Arrays.asList(settings));
        lines.add("stub.repository.dir=" + new File(dir, "repository").getAbsolutePath().replace('\\', '/'));
        Files.write(m_settings.toPath(), lines);
    }

    /** Creates the repository with the README's command and runs the SQL on it; ${hex} is its id in object ids. */
    public void repository(String name, int id, String... sql) throws Exception
    {
        assertEquals(out, 0, run(null, null, "stub.repository.Repository", "create", name, String.valueOf(id)));
        Connection c = DriverManager.getConnection(url(name), "sa", "");
        for (String statement : sql)
            c.createStatement().execute(statement.replace("${hex}", String.format("%06x", id)));
        c.close();
    }

    private String url(String name)
    {
        return "jdbc:h2:file:" + new File(dir, "repository/" + name).getAbsolutePath()
                + ";AUTO_SERVER=TRUE;MODE=MSSQLServer;NON_KEYWORDS=VALUE,KEY";
    }

    /** The first column of the first row, arrays as lists. */
    public Object query(String name, String sql) throws Exception
    {
        Connection c = DriverManager.getConnection(url(name), "sa", "");
        try
        {
            ResultSet rs = c.createStatement().executeQuery(sql);
            Object value = rs.next() ? rs.getObject(1) : null;
            return value instanceof Array ? Arrays.asList((Object[]) ((Array) value).getArray()) : value;
        }
        finally
        {
            c.close();
        }
    }

    /** Runs the class in the folder (dir when null) with the input on standard input; gives the exit code. */
    public int run(File cwd, String input, String mainClass, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Ddfc.properties.file=" + m_settings.getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
                mainClass));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(cwd == null ? dir : cwd).redirectErrorStream(true).start();
        OutputStream in = p.getOutputStream();
        if (input != null)
            in.write(input.getBytes(StandardCharsets.UTF_8));
        in.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream stdout = p.getInputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stdout.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        out = new String(bytes.toByteArray(), StandardCharsets.UTF_8).replace("\r", "");
        return p.exitValue();
    }
}
