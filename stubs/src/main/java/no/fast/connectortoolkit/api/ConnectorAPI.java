/*
 * Stand-in for the search engine's connector toolkit: feeds documents of one collection to the engine in batches.
 * The engine is the plain in-process stand-in of stub.engine: documents are files in the folder of the setting
 * stub.fast.dir (a folder per collection); each batch is done on the engine's thread, which calls the listeners
 * for each document. A batch goes when it is flushed or holds batchSize documents.
 */
package no.fast.connectortoolkit.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.fast.connectortoolkit.ICCTKOutputException;
import no.fast.connectortoolkit.event.CCTKPersistentErrorEvent;
import no.fast.connectortoolkit.event.CCTKPersistentErrorListener;
import no.fast.connectortoolkit.event.CCTKPersistentIndexedEvent;
import no.fast.connectortoolkit.event.CCTKPersistentIndexedListener;
import stub.engine.DocumentFolder;

public class ConnectorAPI
{
    private final DocumentFolder m_folder;
    private final int m_batchSize;
    private final int m_callbackWaitSeconds;
    private final List m_indexedListeners = new ArrayList();
    private final List m_errorListeners = new ArrayList();
    /** Requests not yet sent: {"add"|"update"|"remove", id, bytes}. */
    private final List m_batch = new ArrayList();
    /** Ids sent and not yet reported. */
    private final Set m_waiting = new LinkedHashSet();
    private int m_sent;
    private int m_indexed;
    private int m_failed;

    public ConnectorAPI(String outputDir, String configHost, int configPort, int nameServerPort, String collection,
            String moduleName, int batchSize, int retries, int callbackWaitSeconds, int queueWaitSeconds,
            int resourceWaitSeconds, int maxCallbackQueue, int statusWebPort) throws IOException
    {
        m_folder = new DocumentFolder("stub.fast.dir", collection);
        m_batchSize = batchSize;
        m_callbackWaitSeconds = callbackWaitSeconds;
    }

    public synchronized void addPersistantIndexedListener(CCTKPersistentIndexedListener listener)
    {
        m_indexedListeners.add(listener);
    }

    public synchronized void addPersistantErrorListener(CCTKPersistentErrorListener listener)
    {
        m_errorListeners.add(listener);
    }

    public void sendData(String id, byte[] xml) throws ICCTKOutputException
    {
        add("add", id, xml);
    }

    public void updateData(String id, byte[] xml) throws ICCTKOutputException
    {
        add("update", id, xml);
    }

    public void removeData(String id) throws ICCTKOutputException
    {
        add("remove", id, null);
    }

    private synchronized void add(String kind, String id, byte[] xml) throws ICCTKOutputException
    {
        m_batch.add(new Object[] {kind, id, xml});
        if (m_batch.size() >= m_batchSize)
            flush();
    }

    public void flushAddBatch() throws ICCTKOutputException
    {
        flush();
    }

    public void flushUpdateBatch() throws ICCTKOutputException
    {
        flush();
    }

    public void flushRemoveBatch() throws ICCTKOutputException
    {
        flush();
    }

    private synchronized void flush() throws ICCTKOutputException
    {
        if (m_batch.isEmpty())
            return;
        final List batch = new ArrayList(m_batch);
        m_batch.clear();
        for (int i = 0; i < batch.size(); i++)
            m_waiting.add(((Object[]) batch.get(i))[1]);
        m_sent += batch.size();
        try
        {
            m_folder.submit(new Runnable() {
                public void run()
                {
                    for (int i = 0; i < batch.size(); i++)
                        process((Object[]) batch.get(i));
                }
            });
        }
        catch (RuntimeException e)
        {
            throw new ICCTKOutputException("Cannot send the batch: " + e.getMessage(), e);
        }
    }

    /** On the engine's thread: stores or removes the document and reports it. */
    private void process(Object[] request)
    {
        String id = (String) request[1];
        String error = null;
        try
        {
            if (request[0].equals("remove"))
                m_folder.remove(null, id);
            else
                m_folder.store(null, id, (byte[]) request[2]);
        }
        catch (IOException e)
        {
            error = e.getMessage();
        }
        List listeners;
        synchronized (this)
        {
            m_waiting.remove(id);
            if (error == null)
                m_indexed++;
            else
                m_failed++;
            listeners = new ArrayList(error == null ? m_indexedListeners : m_errorListeners);
        }
        for (int i = 0; i < listeners.size(); i++)
            if (error == null)
                ((CCTKPersistentIndexedListener) listeners.get(i)).persistanceIndexed(new CCTKPersistentIndexedEvent(id));
            else
                ((CCTKPersistentErrorListener) listeners.get(i)).persistanceError(new CCTKPersistentErrorEvent(id, error));
    }

    /** The ids of the batch not yet sent. */
    public synchronized List getDocIdInBatch()
    {
        List ids = new ArrayList();
        for (int i = 0; i < m_batch.size(); i++)
            ids.add(((Object[]) m_batch.get(i))[1]);
        return ids;
    }

    /** Reports come as soon as the engine's thread has done each batch: there is nothing to poll. */
    public void timeToPollStatus(int seconds)
    {
    }

    public synchronized Map getStatus(boolean reset)
    {
        Map status = new HashMap();
        status.put("CCTK_SentDocuments", String.valueOf(m_sent));
        status.put("CCTK_IndexedDocuments", String.valueOf(m_indexed));
        status.put("CCTK_FailedDocuments", String.valueOf(m_failed));
        status.put("CCTK_WaitingDocuments", String.valueOf(m_waiting.size()));
        if (reset)
            m_sent = m_indexed = m_failed = 0;
        return status;
    }

    /** Waits for the reports of the batches sent; the ids still without a report, unsent ones included. */
    public List shutdown()
    {
        m_folder.shutdown(m_callbackWaitSeconds);
        synchronized (this)
        {
            List ids = new ArrayList(m_waiting);
            ids.addAll(getDocIdInBatch());
            return ids;
        }
    }

    /** The toolkit's remote-call runtime; the in-process stand-in has none to stop. */
    public static void orbShutdown()
    {
    }
}
