/*
 * Part of the stand-ins for the search engines: the documents of one collection, kept as files (one file per
 * document id) in a folder, and a thread that does the fed requests in order and reports each one, as an engine
 * does from its own threads.
 */
package stub.engine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

public class DocumentFolder
{
    private final File m_dir;
    private final File m_log;
    private final ExecutorService m_worker = Executors.newSingleThreadExecutor();

    /** The folder of the setting key (a folder per collection below it); it must exist, or the engine is not running. */
    public DocumentFolder(String settingKey, String collection) throws IOException
    {
        String dir = stub.repository.Settings.get(settingKey);
        if (dir == null || !new File(dir).isDirectory())
            throw new IOException("The index engine is not running: its folder " + dir + " (setting " + settingKey
                    + ") does not exist.");
        m_log = new File(dir, "var" + File.separator + "log" + File.separator + "all.log");
        m_log.getParentFile().mkdirs();
        m_dir = new File(dir, collection == null || collection.length() == 0 ? "default" : collection);
        m_dir.mkdirs();
    }

    /** The file of the document in the part (a sub-folder; null for none). */
    public File file(String part, String id)
    {
        File dir = part == null ? m_dir : new File(m_dir, part.replaceAll("[^\\w.-]", "_"));
        dir.mkdirs();
        return new File(dir, id.replaceAll("[^\\w.-]", "_") + ".xml");
    }

    /** Stores the document; it must be XML. */
    public void store(String part, String id, byte[] xml) throws IOException
    {
        try
        {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        }
        catch (Exception e)
        {
            throw new IOException("Cannot read document " + id + ": " + e.getMessage(), e);
        }
        Files.write(file(part, id).toPath(), xml);
        log("stored " + file(part, id));
    }

    /** Adds a line to the engine's log, var/log/all.log in its folder. */
    private synchronized void log(String line) throws IOException
    {
        Files.write(m_log.toPath(), (new java.util.Date() + " " + line + "\n").getBytes("UTF-8"),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    /** Removes the document; a document that is not there is an error. */
    public void remove(String part, String id) throws IOException
    {
        if (!file(part, id).delete())
            throw new IOException("Document " + id + " does not exist in the index.");
        log("removed " + file(part, id));
    }

    /** Runs the request on the engine's thread. */
    public void submit(Runnable request)
    {
        m_worker.execute(request);
    }

    /** Does the requests already submitted, waiting at most the given seconds; true when all are done. */
    public boolean shutdown(int waitSeconds)
    {
        m_worker.shutdown();
        try
        {
            return m_worker.awaitTermination(Math.max(waitSeconds, 1), TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
