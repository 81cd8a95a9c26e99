package com.seldevia.server.impl.fulltext.indexagent.queue;

/**
 * Inserts item in a queue
 */
public interface IQueueSink
{
  /**
   * Inserts a new element in the queue
   * 
   * @param item
   */
  void put (IWorkItem item);
}
