package com.seldevia.server.impl.fulltext.indexagent.status;

import com.seldevia.fc.common.DfLogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Implements a status object that collects data from all registered resources and maintains a history of snapshots.
 */
public final class AgentStatus implements IAgentStatus
{
    private static final int RESOURCES_INITIAL_CAPACITY = 17;
    private static final String INDEX_AGENT_DUMP_STATUS_CATEGORY =
            "indexagent.AgentStatus";

    private Map m_resources;
    private List m_history;
    private int m_historyMaxSize;
    private Calendar m_time;

    /**
     * historyMaxSize bounds the snapshot list. m_time marks the start of collection, which is the
     * baseline for whole-run averages.
     */
    public AgentStatus(int historyMaxSize)
    {
        m_resources = new HashMap(RESOURCES_INITIAL_CAPACITY);
        m_history = new LinkedList();
        m_historyMaxSize = historyMaxSize;
        m_time = Calendar.getInstance();
    }

    /**
     * Registers a new resource and adds it to the list called by gatherStats()
     * All resources should be unique.
     *
     * @param resourceName Name of resource
     * @param resource     Interface to a class with a gatherStats method.
     */
    public void register(String resourceName, IResource resource)
    {
        synchronized (m_resources)
        {
            // The duplicate check runs only with assertions enabled. Otherwise put() replaces the
            // earlier resource without notice.
            assert !m_resources.containsKey(resourceName):
                 "The " + resourceName+" resourse is already registered";
            m_resources.put(resourceName, resource);
        }
    }

    /**
     * Unregisters the resource, to be called on shutdown
     */
    public void unregister(String resourceName)
    {
        synchronized (m_resources)
        {
            m_resources.remove(resourceName);
        }
    }

    /**
     * Creates a snapshot and adds it to the list.
     * The number of snapshots kept in the history is limited by m_historyMaxSize.
     */
    public void gatherStats()
    {
        // The snapshot is built under the resources lock and stored under the history lock, and
        // the two locks are never held at the same time.
        StatusSnapshot snapshot = createSnapshot();
        storeSnapshot(snapshot);

        //  Dumps the last status to the log only when debug is enabled
        if (DfLogger.isDebugEnabled(INDEX_AGENT_DUMP_STATUS_CATEGORY))
        {
            // Rendering into a buffer lets the whole dump go out as one log record.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            dumpLastStatus(ps);
            ps.flush();
            DfLogger.debug(INDEX_AGENT_DUMP_STATUS_CATEGORY,
                    baos.toString(), null, null);
        }
    }

    /**
     * Dumps the counters of the last status snapshot to
     * the Print Stream ps
     *
     * @param ps Output
     */
    public void dumpLastStatus(PrintStream ps)
    {
        // Expects at least one stored snapshot. gatherStats always stores one before it calls
        // this.
        StatusSnapshot snapshot = getLastSnapshot();
        Calendar time = snapshot.getTime();
        Iterator resourceIterator = snapshot.getResources();
        ps.println();
        ps.println("================= " + time.getTime()
                + " ======================");
        while (resourceIterator.hasNext())
        {
            IResourceCounters resourceCounters = (IResourceCounters)
                    resourceIterator.next();
            ps.println("**> " + resourceCounters.getName());
            Iterator keys = resourceCounters.keys();
            while (keys.hasNext())
            {
                String key = (String) keys.next();
                Object value = resourceCounters.get(key);
                ps.println("\t\t" + key + " : " + value);
            }
        }
    }

    /**
     * Returns the time when snapshots started to be collected.
     *
     * @return the time when snapshots started to be collected.
     */
    Calendar getStartingTime()
    {
        return m_time;
    }

    /**
     * Returns null when no snapshot has been stored yet.
     */
    StatusSnapshot getLastSnapshot()
    {
        StatusSnapshot result = null;
        synchronized (m_history)
        {
            if (m_history.size() > 0)
                result = (StatusSnapshot) m_history.get(m_history.size() - 1);
        }
        return result;
    }

    StatusSnapshot getOldestSnapshot()
    {
        StatusSnapshot result = null;
        synchronized (m_history)
        {
            if (m_history.size() > 0)
                result = (StatusSnapshot) m_history.get(0);
        }
        return result;
    }

    ListIterator getAllSnapshots()
    {
        synchronized (m_history)
        {
            return new LinkedList(m_history).listIterator();
        }
    }

    private StatusSnapshot createSnapshot()
    {
        StatusSnapshot newSnapshot = new StatusSnapshot();
        synchronized (m_resources)
        {
            Collection c = m_resources.entrySet();
            Iterator iterator = c.iterator();

            while (iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry) iterator.next();
                String resourceName = (String) entry.getKey();
                IResource resource = (IResource) entry.getValue();
                IResourceCounters resourceCounters =
                        new ResourceCounters(resourceName);
                // Each resource fills a fresh counters object, so a snapshot never shares counters
                // with earlier snapshots.
                resource.gatherStats( resourceCounters);
                newSnapshot.addResource( resourceCounters);
            }
        }
        return newSnapshot;
    }

    private void storeSnapshot(StatusSnapshot newSnapshot)
    {
        synchronized (m_history)
        {
            // Drops the oldest snapshot first. For example, with a maximum of 3 the fourth
            // snapshot evicts the first.
            if (m_history.size() >= m_historyMaxSize)
                m_history.remove(0);
            m_history.add(newSnapshot);
        }
    }
}
