/*
 * First-in first-out queue of finished items: put appends at the tail and take removes from the
 * head, each under the object's lock and each reporting to the base class through onPut or onTake.
 */
package com.seldevia.server.impl.fulltext.indexagent.queue;

import com.seldevia.fc.common.DfLogger;

public final class FinalizationQueue extends AbstractQueue implements IWorkQueue
{

  public FinalizationQueue (final IQueueSensor receiver)
  {
    super(Integer.MAX_VALUE, 0, receiver);
  }

  public synchronized void put (final IWorkItem item)
  {
    if (DfLogger.isDebugEnabled(this))
    {
      DfLogger.debug(this, "Put item {0}", new String []
      { item.toString() }, null);
    }
    m_queue.addLast(item);
    onPut();
  }

  public synchronized IWorkItem take ()
  {
    final IWorkItem item = m_queue.removeFirst();
    // When removeFirst gives null, take returns null without calling onTake.
    if (null != item)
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

  public synchronized int size ()
  {
    return m_queue.size();
  }

  private Queue m_queue = new Queue();
}
