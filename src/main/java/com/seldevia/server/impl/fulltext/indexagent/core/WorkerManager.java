/*
 * Builds a worker thread pool when constructed: each thread reads from the shared source, runs its
 * own action from the factory, writes to the shared sink and reports to the shared listener.
 * createThreadPool adds initialPoolSize threads through the inherited addThread.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.server.impl.fulltext.indexagent.queue.IQueueSink;
import com.seldevia.server.impl.fulltext.indexagent.queue.IQueueSource;

public final class WorkerManager extends AbstractWorkerManager
{
   public WorkerManager(int initialPoolSize,
                        int waitTime,
                        int shutdownTimeout,
                        IQueueSource source,
                        IActionFactory actionFactory,
                        IQueueSink sink,
                        IStatusEventListener eventListener,
                        boolean skipDoneItems)
   {
      super(shutdownTimeout);

      m_initialPoolSize = initialPoolSize;
      m_waitTime = waitTime;
      m_actionFactory = actionFactory;
      m_eventListener = eventListener;
      m_source = source;
      m_sink = sink;
      m_skipDoneItems = skipDoneItems;

      // Runs last because createThread reads every field set above; a pool size of 0 or less
      // creates no threads.
      createThreadPool();
   }

   protected AbstractWorkerThread createThread()
   {
      // makeAction is called once per thread, so each thread gets the action returned by that
      // call.
      return new WorkerThread(m_source, m_actionFactory.makeAction(),
                              m_sink, m_eventListener, m_waitTime, m_skipDoneItems);
   }

   /*
    * Creates the pool of worker threads.
    */
   private void createThreadPool()
   {
      for (int i = 0; i < m_initialPoolSize; i++)
      {
         addThread(createThread());
      }
   }

   private final int m_initialPoolSize;
   private final int m_waitTime;
   private final IActionFactory m_actionFactory;
   private final IStatusEventListener m_eventListener;
   private final IQueueSource m_source;
   private final IQueueSink m_sink;
   private final boolean m_skipDoneItems;
}
