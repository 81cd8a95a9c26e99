package com.seldevia.server.impl.fulltext.indexagent.queue;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;

/**
 * Represents the index queue that stores the items to be processed by the
 * processor.
 */
public final class IndexQueue extends AbstractQueue implements IWorkQueue
{
  /**
   * The queue will be created
   */
  public IndexQueue (final IQueueSensor receiver)
  {
    // Size and low percentage come from the index queue configuration.
    super(Context.getInstance().getConfig().getIndexQSize(), Context.getInstance().getConfig().getIndexQLowPercentage(),
      receiver);
  }

  /**
   * inserts an operation into the queue.
   */
  public synchronized void put (final IWorkItem item)
  {
    if (DfLogger.isDebugEnabled(this))
    {
      DfLogger.debug(this, "Put item {0}", new String []
      { item.toString() }, null);
    }
    // Items are appended and taken from the front, so processing order is insertion order.
    m_queue.addLast(item);
    onPut();
  }

  /**
   * gets an operation from the queue.
   */
  public synchronized IWorkItem take ()
  {
    // A null item means the queue was empty. It is returned without calling onTake.
    final IWorkItem item = m_queue.removeFirst();
    if (item != null)
    {
      if (DfLogger.isDebugEnabled(this))
      {
        DfLogger.debug(this, "Take item {0}", new String []
        { item.toString() }, null);
      }
      onTake();
    }
    return item;
  }

  /**
   * retrieves the size of the queue.
   */
  public synchronized int size ()
  {
    return m_queue.size();
  }

  // Members.
  private Queue m_queue = new Queue();

}
