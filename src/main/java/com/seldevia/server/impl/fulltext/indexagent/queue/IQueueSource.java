package com.seldevia.server.impl.fulltext.indexagent.queue;

/**
 * A source of work items, from which items are taken in queue order.
 */
public interface IQueueSource
{
  /**
   * Gets the first value in the queue. If the queue is empty, returns null.
   * 
   * @return the item fetched from the queue, null if none available.
   */
  public IWorkItem take ();

  /**
   * Returns the size of the queue.
   * 
   * @return the size of the queue.
   */
  public int size ();
}
