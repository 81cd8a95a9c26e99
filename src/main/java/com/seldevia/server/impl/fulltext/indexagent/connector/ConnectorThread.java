package com.seldevia.server.impl.fulltext.indexagent.connector;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.core.AbstractWorkerThread;
import com.seldevia.server.impl.fulltext.indexagent.queue.IQueueSink;
import com.seldevia.server.impl.fulltext.indexagent.queue.IWorkItem;
import com.seldevia.server.impl.fulltext.indexagent.status.IResourceCounters;

import java.util.ArrayList;
import java.util.List;

/**
 * Worker that repeatedly pulls a batch from its connector and puts each item into the sink. It
 * loops until the state is done, then deinits the connector and finishes.
 */
final class ConnectorThread extends AbstractWorkerThread
{
  // constants
  public static final String STATS_COUNTER_ITEM_COUNT = "Item Count";

  private final IConnector m_connector;

  /**
   * If no work item was read in last iteration idle, wait at least this long before trying to process
   * another queue item.
   */
  private final int m_waitTime ;

  private final IQueueSink m_sink;

  private long m_processedItemCount;

  /**
   * Initializes a new instance of the <code>ConnectorThread</code> class.
   */
  public ConnectorThread(IConnector connector, IQueueSink sink, int nWaitTime)
  {
    super( "Connector " + connector.getName());
    m_connector = connector;
    m_waitTime = nWaitTime;
    m_sink = sink;
    m_processedItemCount = 0;
  }

  public void gatherStats(IResourceCounters counters)
  {
    super.gatherStats(counters);
    // A new Long is built on every call, so the counters hold a snapshot of the count at this
    // moment.
    counters.put(STATS_COUNTER_ITEM_COUNT, new Long(m_processedItemCount));
  }

  public void run()
  {
    while(!getState().isDone())
    {
      if ( DfLogger.isDebugEnabled(this) )
        DfLogger.debug(this, "Status {0}", new String[]{ getState().toString()},null);
      if(!getState().isPaused())
      {
        try
        {
          if ( !getState().isDone())
          {
            getState().run(null);
            // If the connector reports more items, the loop restarts at once with no wait.
            // Otherwise the state goes idle and the thread waits before polling again.
            if ( !isContinue() )
              getState().idle(null);
            else
              continue;
          }
        }
        catch (EndOfConnectorInternalException ex)
        {
          DfLogger.info(this, "DM_INDEX_AGENT_END_OF_CONNECTOR", new String[]{ m_connector.getName()},null);
          // End of connector leaves the loop for good. Any other exception is only logged, and the
          // loop tries again after the wait.
          break;
        }
        catch (IndexAgentException ex)
        {
          DfLogger.error(this, "DM_INDEX_AGENT_UNEXPECTED_CONNECTOR_EXCEPTION", new String[]{ m_connector.getName()},ex);
        }
        catch(Exception ex)
        {
          DfLogger.error(this, "Error: {0}", new String[]{ m_connector.getName()},ex);
        }
      }
      // This is also reached while paused, so a paused thread rechecks its state once every wait
      // interval.
      waitInterval();
    }
    try
    {
      // A deinit failure is only logged, so finish still runs.
      m_connector.deinit();
    }
    catch (IndexAgentException ex)
    {
      DfLogger.warn(this, "DM_INDEX_AGENT_UNEXPECTED_CONNECTOR_EXCEPTION", new String[]{ m_connector.getName()},ex);
    }
    getState().finish(this);
  }

  /**
   * Determines whether the running procedure can execute now.
   *
   * @return true to continue running procedure,<br>
   * false otherwise
   * @throws com.seldevia.server.impl.fulltext.indexagent.connector.EndOfConnectorInternalException
   *
   * @throws IndexAgentException
   */
  private boolean isContinue() throws EndOfConnectorInternalException, IndexAgentException
  {
    return processBatch();
  }

  IConnector getConnector()
  {
    return m_connector;
  }

  /**
   * Call the connector to process the batch. Iterate over the batch and put items into the work queue.
   * Also update this connectors statics and accumulate the statics like the processed item count.
   * @return true if there are more items to process
   * @throws com.seldevia.server.impl.fulltext.indexagent.connector.EndOfConnectorInternalException
   * @throws IndexAgentException
   */
  private boolean processBatch() throws EndOfConnectorInternalException, IndexAgentException
  {
    List batch = new ArrayList();
    boolean isContinue = m_connector.processBatch(batch, this);
    int size = batch.size();
    for(int i = 0;i < size;i++)
       m_sink.put((IWorkItem)batch.get(i));
    // This is added only after every item has been put. If put throws part way through, the items
    // already put are not counted.
    m_processedItemCount += (long)size;
    return isContinue;
  }

  /**
   * Wakes up a waiting normal mode connector thread.
   */
  public void notifyThread(){
	  // Only normal-mode connector threads are woken. notify needs the monitor on this, the same
	  // one waitInterval waits on, so it cuts that wait short.
	  if(this.isAlive() && (getConnector() instanceof DocbaseNormalModeConnector)){
		  synchronized(this){
			  this.notify();
		  }
		  String loggerString = m_connector.getName() + " notified" ;
		  DfLogger.info(this,loggerString,null,null);
	  }	
  }
  /**
   * Sleeps this thread for the configured sleep interval.
   */
  private void waitInterval()
  {
    synchronized (this)
    {
      try
      {
        // wait releases the monitor while waiting. A wait time of 0 blocks until notifyThread is
        // called, because Object.wait(0) has no timeout.
        this.wait(m_waitTime);
      }
      catch (InterruptedException ex)
      {
        DfLogger.warn(this, "DM_INDEX_AGENT_CONNECTOR_IS_INTERRUPTED", new String[]{ m_connector.getName()},null);
        // An interrupt is treated as a request to finish this thread.
        getState().finish(this);
      }
    }
  }
}
