package com.seldevia.server.impl.fulltext.indexagent.queue;

/**
 * The observer interface for queue levels.
 */
public interface IQueueSensor
{
  /**
   * An event called when a queue is approaching it's high limit. The source is
   * passed in the associated parameter.
   */
  void high (IQueueSink sink);

  /**
   * Tells the receiver that it can start pulling data out of the given source
   * queue.
   */
  void low (IQueueSource source);

}
