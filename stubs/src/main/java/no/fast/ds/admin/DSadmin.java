/*
 * Stand-in for the search engine's admin program: the plain in-memory state of the engine's node processes and
 * indexing mode, per host and base port. The nodes are those of the setting stub.fastadmin.nodes (comma-separated;
 * the host alone when absent); the collections are the folders of the FAST stand-in (setting stub.fast.dir); disk
 * status and log files are those of that folder.
 */
package no.fast.ds.admin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.repository.Settings;

public class DSadmin
{
    /** Per host:port: the running nodes and the clusters whose indexing is suspended. */
    private static final Map s_running = new HashMap();
    private static final Map s_suspended = new HashMap();

    private final String m_host;
    private final Set m_running;
    private final Set m_suspended;

    public DSadmin(String apiVersion, String host, int basePort)
    {
        m_host = host;
        String key = host + ":" + basePort;
        synchronized (s_running)
        {
            if (!s_running.containsKey(key))
            {
                s_running.put(key, new HashSet());
                s_suspended.put(key, new HashSet());
            }
            m_running = (Set) s_running.get(key);
            m_suspended = (Set) s_suspended.get(key);
        }
    }

    public List getNodeControllers()
    {
        String nodes = Settings.get("stub.fastadmin.nodes");
        return new ArrayList(nodes == null ? Arrays.asList(new String[] {m_host}) : Arrays.asList(nodes.split("\\s*,\\s*")));
    }

    private static File engineDir()
    {
        return new File(Settings.get("stub.fast.dir", "fast"));
    }

    public List getCollectionList()
    {
        List result = new ArrayList();
        File[] dirs = engineDir().listFiles();
        for (int i = 0; dirs != null && i < dirs.length; i++)
            if (dirs[i].isDirectory() && !dirs[i].getName().equals("var"))
                result.add(dirs[i].getName());
        return result;
    }

    /** A collection is served while any node runs. */
    public boolean checkContentServices(String collection)
    {
        synchronized (m_running)
        {
            return !m_running.isEmpty() && getCollectionList().contains(collection);
        }
    }

    public boolean checkQRServer(String collection)
    {
        return checkContentServices(collection);
    }

    /** The processes of the node start (the list names some; empty for all). */
    public boolean startProcesses(String node, List processes)
    {
        synchronized (m_running)
        {
            m_running.add(node);
            return true;
        }
    }

    public boolean stopProcesses(String node, List processes)
    {
        synchronized (m_running)
        {
            return m_running.remove(node);
        }
    }

    public void suspendIndexing(String cluster, int a, int b)
    {
        synchronized (m_suspended)
        {
            m_suspended.add(cluster);
        }
    }

    public void resumeIndexing(String cluster, int a, int b)
    {
        synchronized (m_suspended)
        {
            m_suspended.remove(cluster);
        }
    }

    public String getRTSXMLStatusPage(String node)
    {
        synchronized (m_suspended)
        {
            return "<rtsstatus node=\"" + node + "\"><smallestindexdelay status=\""
                    + (m_suspended.isEmpty() ? "Indexing" : "Indexing Suspended") + "\"/></rtsstatus>";
        }
    }

    /** Free and total bytes of the engine's disk. */
    public List getDiskStatus(String node)
    {
        File dir = engineDir().getAbsoluteFile();
        return new ArrayList(Arrays.asList(new String[] {"free=" + dir.getFreeSpace(), "total=" + dir.getTotalSpace()}));
    }

    /** Copies the engine's file (a path below the engine's folder) zipped to the local path. */
    public void getFile(String node, String remotePath, String localPath) throws IOException
    {
        File from = new File(engineDir(), remotePath);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(localPath));
        try
        {
            zip.putNextEntry(new ZipEntry(node + "/" + remotePath));
            zip.write(Files.readAllBytes(from.toPath()));
            zip.closeEntry();
        }
        finally
        {
            zip.close();
        }
    }
}
