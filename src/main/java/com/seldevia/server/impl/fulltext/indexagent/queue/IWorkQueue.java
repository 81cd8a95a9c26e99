package com.seldevia.server.impl.fulltext.indexagent.queue;

/**
 * A queue that is both an IQueueSource and an IQueueSink.
 */
public interface IWorkQueue extends IQueueSource, IQueueSink
{
}
