package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Records each spawned process with the time it was added, so the watchdog can destroy processes
 * that outlive the configured timeout. Every method synchronizes on the single instance.
 */
public class ProcessManager
{
    /**
     * Private constructor
     *
     */
    private ProcessManager()
    {
    }

    /**
     * Singleton
     */
    public static synchronized ProcessManager getInstance()
    {
        // The check runs inside a static synchronized method, so two threads can never build two
        // instances.
        if(m_processManager == null)
        {
            m_processManager = new ProcessManager();
        }

        return m_processManager;
    }

    /**
     * Add process reference into process table
     */
    public synchronized void add(Process p)
    {
        long current_time = System.currentTimeMillis();
        DfLogger.debug(this, "Adding process reference " +p.toString() + " into the hashtable with current time: "
        		+ current_time, null, null);
        // Adding a process already in the table replaces its time, which restarts its timeout.
        m_processTable.put(p, new Long(current_time));
    }

    /**
     * Remove process reference from process table
     */
    public synchronized  void remove(Process p)
    {
        // Removing a process that is not in the table does nothing.
        if(m_processTable.containsKey(p))
        {
            DfLogger.debug(this, "Removing process reference " + p.toString() +" from the hashtable...", null, null);
            m_processTable.remove(p);
        }
    }

    /**
     * Kill process.
     * Iterate the table and if any reference has been there longer than the configured
     * process timeout then destroy that process and remove its reference from the table.
     */
    public synchronized void killRunawayProcess()
    {
        long current_time = System.currentTimeMillis();

        Iterator i = m_processTable.entrySet().iterator();

        while(i.hasNext())
        {
        	Map.Entry e = (Map.Entry) i.next();
        	long process_time = ((Long)e.getValue()).longValue();
        	// The timeout is re-read for every entry and the comparison is strict. With a 30000 ms
        	// timeout and an entry added at 1000, the process is destroyed at the first check
        	// after 31000.
        	if ( (current_time - process_time )> Context.getInstance().getConfig().getProcessTimeout())
        	{
        		Process p  = (Process) e.getKey();
        		DfLogger.error(this, "Process has been running for more than 30 seconds. Current time is " + current_time +
        				". Process start time is " + process_time + ". Destroy process " + p.toString(), null, null );
        		p.destroy();
        		// Removal has to go through the iterator. Calling remove on the map during
        		// iteration would throw ConcurrentModificationException.
        		i.remove();
        	}
        }
    }

    private HashMap m_processTable = new HashMap();
    private static ProcessManager m_processManager;
}
