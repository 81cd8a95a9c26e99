/*
 * Stand-in for the DSearch engine's client. The engine is the plain in-process stand-in of stub.engine: each domain
 * is a folder below the folder of the setting stub.dsearch.dir, each category or collection a folder in it (the
 * folder "default" for none), each document a file. Requests are fed in batches of max_requests_in_batch, or after
 * max_batch_wait_msec; the engine's thread does each batch and calls the callback for each request.
 */
package com.emc.documentum.core.fulltext.client.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.emc.documentum.core.fulltext.client.DSearchClientException;
import com.emc.documentum.core.fulltext.client.IDSearchClient;
import com.emc.documentum.core.fulltext.client.common.IDSearchServerInfo;
import com.emc.documentum.core.fulltext.client.index.FtFeederException;
import com.emc.documentum.core.fulltext.client.index.IFtDocumentFeeder;
import com.emc.documentum.core.fulltext.client.index.IFtIndexCallback;
import com.emc.documentum.core.fulltext.common.index.IFtDocument;

import stub.engine.DocumentFolder;

public class DSearchClient implements IDSearchClient
{
    /**
     * Both arguments are ignored, so every client feeds the in-process folder engine. The
     * library's client instead works with the engine server that serverInfo names.
     */
    public static IDSearchClient newInstance(String instanceName, IDSearchServerInfo serverInfo)
    {
        return new DSearchClient();
    }

    public IFtDocumentFeeder createFtDocumentFeeder(String domain, IFtIndexCallback callback,
            HashMap<IFtDocumentFeeder.FeederOption, String> options) throws DSearchClientException
    {
        return new Feeder(domain, callback, options == null ? new HashMap() : options);
    }

    private static class Feeder implements IFtDocumentFeeder
    {
        private final String m_domain;
        private final IFtIndexCallback m_callback;
        private final int m_batchSize;
        private final long m_batchWait;
        private final List m_batch = new ArrayList();
        private Map m_routing = new HashMap();
        private DocumentFolder m_folder;
        private Timer m_timer;
        private long m_lastId;

        Feeder(String domain, IFtIndexCallback callback, Map options)
        {
            m_domain = domain;
            m_callback = callback;
            m_batchSize = Integer.parseInt(option(options, FeederOption.max_requests_in_batch, "100"));
            m_batchWait = Long.parseLong(option(options, FeederOption.max_batch_wait_msec, "1000"));
        }

        private static String option(Map options, FeederOption key, String defaultValue)
        {
            Object value = options.get(key);
            return value == null ? defaultValue : value.toString();
        }

        public void setIndexOptions(HashMap<IndexOption, String> options)
        {
            m_routing = options == null ? new HashMap() : new HashMap(options);
        }

        public synchronized void startup() throws DSearchClientException
        {
            try
            {
                m_folder = new DocumentFolder("stub.dsearch.dir", m_domain);
            }
            catch (IOException e)
            {
                throw new DSearchClientException(e.getMessage(), e);
            }
            m_timer = new Timer("DSearch feeder " + m_domain, true);
            m_timer.schedule(new TimerTask() {
                public void run()
                {
                    send();
                }
            }, m_batchWait, m_batchWait);
        }

        public long addDocument(IFtDocument document, Map<IndexOption, String> options) throws FtFeederException
        {
            return feed(document.getId(), document, options);
        }

        public long updateDocument(IFtDocument document, Map<IndexOption, String> options, Set<String> fields)
                throws FtFeederException
        {
            return feed(document.getId(), document, options);
        }

        public long deleteDocument(String documentId, Map<IndexOption, String> options) throws FtFeederException
        {
            return feed(documentId, null, options);
        }

        /** Queues the request; its id. */
        private synchronized long feed(String id, IFtDocument document, Map options) throws FtFeederException
        {
            if (m_folder == null)
                throw new FtFeederException("The feeder of domain " + m_domain + " is not started.");
            Map routing = new HashMap(m_routing);
            if (options != null)
                routing.putAll(options);
            Object part = routing.get(IndexOption.category);
            if (part == null)
                part = routing.get(IndexOption.collection);
            long requestId = ++m_lastId;
            m_batch.add(new Object[] {Long.valueOf(requestId), id, document, part});
            if (m_batch.size() >= m_batchSize)
                send();
            return requestId;
        }

        /** Hands the queued requests to the engine's thread. */
        private synchronized void send()
        {
            if (m_batch.isEmpty())
                return;
            final List batch = new ArrayList(m_batch);
            m_batch.clear();
            m_folder.submit(new Runnable() {
                public void run()
                {
                    for (int i = 0; i < batch.size(); i++)
                        process((Object[]) batch.get(i));
                }
            });
        }

        private void process(Object[] request)
        {
            long requestId = ((Long) request[0]).longValue();
            String id = (String) request[1];
            IFtDocument document = (IFtDocument) request[2];
            String part = request[3] == null ? null : request[3].toString();
            try
            {
                if (document == null)
                    m_folder.remove(part, id);
                else
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document.getContent()),
                            new StreamResult(out));
                    m_folder.store(part, id, out.toByteArray());
                }
            }
            catch (Exception e)
            {
                m_callback.failed(requestId, id, e.getMessage());
                return;
            }
            m_callback.successful(requestId, id, null);
        }

        public void shutdown()
        {
            if (m_folder == null)
                return;
            m_timer.cancel();
            send();
            m_folder.shutdown(60);
        }
    }
}
