/*
 * Runs one worker loop that takes work items from a queue source, passes each through a single
 * action and hands unfinished results to a sink. The loop reads and updates the shared state
 * object from the base class. It polls only while that state is neither paused nor done, and it
 * drains items back to back without waiting. Otherwise it sleeps up to the wait time on its own
 * monitor. State changes made with this thread as the notify target wake that sleep early, so
 * pause, resume and shutdown take effect without waiting out the interval.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.queue.IQueueSink;
import com.seldevia.server.impl.fulltext.indexagent.queue.IQueueSource;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;
import com.seldevia.server.impl.fulltext.indexagent.queue.ItemStatus;
import com.seldevia.server.impl.fulltext.indexagent.status.IResourceCounters;

public final class WorkerThread
    extends AbstractWorkerThread
{
    /**
     * Counter key under which gatherStats reports how many items were taken, including ones that
     * failed or were skipped as already done.
     */
    public static final String STATS_COUNTER_ITEM_COUNT = "Item Count";

    private final IQueueSource m_source;
    private final IAction m_action;
    private final IQueueSink m_sink;
    private final IStatusEventListener m_listener;
    private final int m_waitTime;
    private long m_processedItemCount;
    private final boolean m_skipDoneItems;

    public WorkerThread(IQueueSource source, IAction action, IQueueSink sink, IStatusEventListener listener, int waitTime, boolean skipDoneItems)
    {
        super("Worker:" +action.getName());

        m_source = source;
        m_action = action;
        m_sink = sink;
        m_listener = listener;
        m_waitTime = waitTime;
        m_processedItemCount = 0;
        m_skipDoneItems = skipDoneItems;
    }

    @Override
    public void gatherStats(IResourceCounters counters)
    {
        super.gatherStats(counters);
        counters.put(STATS_COUNTER_ITEM_COUNT, new Long(m_processedItemCount));
    }

    public void run()
    {
        // The loop ends once the state is shutting down, finished or killed; the finish call after
        // the loop then moves a shutting-down state to finished.
        while(!getState().isDone())
        {
            if( DfLogger.isDebugEnabled( this ) )
            {
                DfLogger.debug( this, "Status {0}", new String[] { getState().toString() }, null );
            }
            if (!getState().isPaused() && !getState().isDone())
            {
                IWorkItem item = m_source.take();

                if (item != null)
                {
                    setLastActivityTimestamp();
                    // No notify target is passed, since this thread is the one that would be
                    // woken.
                    getState().run(null);
                    try
                    {
                        // The count goes up before processing, so an item whose processing throws
                        // is still included.
                        m_processedItemCount++;

                        processItem(item);
                    }
                    catch(Throwable e)
                    {
                        DfLogger.error(this, "Error: {0}", new String[] { item.toString()}, e);
                    }
                    // take the next item right away, without waiting
                    continue;
                }
                else
                {
                    // An empty queue moves the state to idle, and the wait below then spaces out
                    // the polls.
                    getState().idle(this);
                }

            }

            waitInterval();

        }
        getState().finish(this);
    }

    private void waitInterval()
    {
        synchronized(this)
        {
            try
            {
                // A zero wait time makes wait block until some state change notifies this object.
                this.wait(m_waitTime);
            }
            catch(InterruptedException e)
            {
                DfLogger.warn(this, "DM_INDEX_AGENT_WORKER_THREAD_IS_INTERRUPTED", new String[] { Thread.currentThread().getName()}, null);
                getState().finish(this);
            }
        }
    }

    private void processItem(IWorkItem item)
    {
        if (m_listener != null)
        {
            m_listener.notify(item);
        }

        // Skip items that already have a done status, if so configured
        if (m_skipDoneItems && item.getStatus().isDoneStatus())
        {
            // do nothing!
            return;
        }

        item.setCurrentOperationTimeStamp(System.currentTimeMillis());
        IWorkItem result = item;
        try
        {
            result = m_action.execute(item, getState(), this);
	    assert item.getObjectId().equals(result.getObjectId()) : "Original and result work item ids must be the same";
        }
        catch(Exception e)
        {
            DfLogger.error(this, "DM_INDEX_AGENT_EXCEPTION_IN_WORKER_THREAD", new String[] { e.getMessage()}, e);
            if (!item.getStatus().isDoneStatus())
                item.updateWithMessage(ItemStatus.FAILED, e.getMessage());
        }
        finally
        {
            if (m_listener != null)
            {
                m_listener.notify(result);
            }

            if (m_skipDoneItems && item.getStatus().isDoneStatus())
            {
                // do nothing!
                return;
            }

            // items not yet done go back to the sink
            if( !item.getStatus().isDoneStatus() )
            {
                m_sink.put(result);
            }
        }
    }
}
