/*
 * Tracks one worker's lifecycle state as an integer and adds up how long it has spent running,
 * idle, paused and blocked. Each transition method goes through setState. Under the object's lock,
 * setState rejects repeats and invalid switches and updates the time counters, then it notifies
 * the given object so a thread waiting on it wakes to see the change. Shutting down, finished and
 * killed all count as done, and finished and killed cannot be left.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.server.impl.fulltext.indexagent.status.IResourceCounters;

public final class WorkerThreadState
{
    private static final int INITIALIZED = 1;
    private static final int RUNNING = 2;
    private static final int FINISHED = 3;
    private static final int PAUSED = 4;
    private static final int SHUTDOWNING = 5;
    private static final int IDLE = 6;
    private static final int KILLED = 7;    
    private static final int RESUME = 8;    
    private static final int BLOCKED = 9;    
    
    
    /**
     * The array is indexed directly by the state value, so its order must match the constants;
     * slot zero is never the value of any state set here.
     */
    private static final String[] s_labels = { "UNINITIALIZED", "INITIALIZED", 
                                                "RUNNING", "FINISHED", 
                                                "PAUSED", "SHUTDOWNING", 
                                                "IDLE", "KILLED", "RESUME", "BLOCKED"} ;

    private int m_state;
    private long m_runningTime;
    private long m_pausedTime;
    private long m_idleTime;
    private long m_blockedTime;

    public WorkerThreadState()
    {
        m_state = INITIALIZED;
        m_runningTime = 0;
        m_pausedTime = 0;
        m_idleTime = 0;
        m_blockedTime = 0;
    }

    public void shutdown(Object toNotify)
    {
        setState(SHUTDOWNING, toNotify);
    }

    public void pause(Object toNotify)
    {
        setState(PAUSED, toNotify);
    }

    public void kill(Object toNotify)
    {
        setState(KILLED, toNotify);
    }
    
    public void run(Object toNotify)
    {
        setState(RUNNING, toNotify);
    }
    
    public void resume(Object toNotify)
    {
        setState(RESUME, toNotify);
    }

    public void idle(Object toNotify)
    {
        setState(IDLE, toNotify);
    }

    public void finish(Object toNotify)
    {
        setState(FINISHED, toNotify);
    }
    
    public void blocked(Object toNotify)
    {
        setState(BLOCKED, toNotify);
    }

    public boolean isInitialized()
    {
        return getState() == INITIALIZED;
    }

    public boolean isIdle()
    {
        return getState() == IDLE;
    }

    public boolean isShutdown()
    {
        return getState() == SHUTDOWNING;
    }

    public boolean isPaused()
    {
        return getState() == PAUSED;
    }

    public boolean isKilled()
    {
        return getState() == KILLED;
    }

    public boolean isFinished()
    {
        return getState() == FINISHED;
    }

    public boolean isRunning()
    {
        return getState() == RUNNING;
    }

    /**
     * This is the condition the worker loop uses to stop; shutting down counts even though
     * finished has not been reached yet.
     */
    public boolean isDone()
    {
        return ((getState() == SHUTDOWNING) ||
                (getState() == FINISHED) ||
                (getState() == KILLED));
    }

    @Override
    public String toString()
    {
        return s_labels[getState()];
    }
    
    public void gatherStats(IResourceCounters counters) 
    {
        synchronized (this) 
        {
            // The counter of the current state holds a negative start offset, so adding the
            // current time gives the total including the open interval.
            Long pausedTime = new Long(m_state == PAUSED ? (m_pausedTime + System.currentTimeMillis()) : m_pausedTime);
            Long idleTime = new Long(m_state == IDLE ? (m_idleTime + System.currentTimeMillis()) : m_idleTime);
            Long runningTime = new Long(m_state == RUNNING ? (m_runningTime + System.currentTimeMillis())
                    : m_runningTime);
            Long blockingTime = new Long(m_state == BLOCKED ? (m_blockedTime + System.currentTimeMillis())
                    : m_blockedTime);

            counters.put("Paused Time", pausedTime);
            counters.put("Idle Time", idleTime);
            counters.put("Running Time", runningTime);
            counters.put("Blocking Time", blockingTime);
        }
    }

    private synchronized int getState()
    {
        return m_state;
    }

    private void setState(int state, Object toNotify)
    {
        synchronized(this)
        {
            // A repeated or rejected state leaves the counters untouched, yet the target below is
            // still notified.
            if( m_state != state && isStateSwitchValid( state ) )
            {
                updateTimeCounters( state );
                m_state = state;
            }
        }
        // Notification happens outside the state lock, so this object's monitor is not held while
        // taking the target's.
        notifyTarget( toNotify );
    }
    
    // Closes the interval of the state being left and opens the one of the state entered
    private void updateTimeCounters(int state) 
    {
        // Each counter holds the sum of its closed intervals minus the start of the open one.
        // Entering running at 1000 ms leaves it at -1000, and leaving at 1500 brings it to 500; a
        // gatherStats call at 1700 in between would report 700.
        if( m_state == RUNNING )
        {
            m_runningTime += System.currentTimeMillis();
        }
        else if( m_state == IDLE )
        {
            m_idleTime += System.currentTimeMillis();
        }
        else if( m_state == PAUSED )
        {
            m_pausedTime += System.currentTimeMillis();
        }
        else if( m_state == BLOCKED )
        {
            m_blockedTime += System.currentTimeMillis();
        }
    
        // States without a counter, such as resume or shutting down, open no interval, so their
        // time is not recorded.
        if( state == RUNNING)
        {
            m_runningTime -= System.currentTimeMillis();
        }
        else if( state == IDLE )
        {
            m_idleTime -= System.currentTimeMillis();
        }
        else if( state == PAUSED )
        {
            m_pausedTime -= System.currentTimeMillis();
        }
        else if( state == BLOCKED )
        {
            m_blockedTime -= System.currentTimeMillis();
        }
    }

    private void notifyTarget( Object toNotify )
    {
        if (toNotify != null)
        {
            synchronized(toNotify)
            {
                toNotify.notifyAll();
            }
        }
    }

    private boolean isStateSwitchValid(int state)
    {
        boolean valid = true;
        // From shutting down, only finishing or killing is allowed, so a late idle or run call
        // cannot reopen the worker loop.
        if ((m_state == SHUTDOWNING) && (state != FINISHED) && (state != KILLED))
        {
            valid = false;
        }
        else if ((m_state == PAUSED) && ((state == IDLE) || (state == RUNNING) || (state == BLOCKED)))
        {
            // A paused worker ignores idle, run and blocked calls from its own loop; it leaves
            // that state only by resume, shutdown, kill or finish.
            valid = false;
        }
        else if (m_state == FINISHED)
        {
            // Finished and killed are terminal, so every further switch is rejected.
            valid = false;
        }
        else if (m_state == KILLED)
        {
            valid = false;
        }
    
        return valid;
    }
}
