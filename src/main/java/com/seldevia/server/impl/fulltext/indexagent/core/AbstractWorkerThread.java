package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.status.IResource;
import com.seldevia.server.impl.fulltext.indexagent.status.IResourceCounters;

/**
 * Base class for all worker threads. This superclass captures the common worker
 * thread capabilities such as handling the state. It also provides a generic
 * non-domain specific capabilities such as executing a retryable docbase
 * operation.
 */
public abstract class AbstractWorkerThread
  implements Runnable, IResource, IRetryableDocbaseOperationFactory  {

  public static final String STATS_COUNTER_PAUSED_TIME = "Paused Time";

  public static final String STATS_COUNTER_IDLE_TIME = "Idle Time";

  public static final String STATS_COUNTER_RUNNING_TIME = "Running Time";

  public static final String STATS_COUNTER_BLOCKING_TIME = "Blocking Time";

  public static final String STATS_COUNTER_STATE = "State";

  /**
   * Creates the thread object, but does not start it.
   *
   * @param threadName    The base name of the thread.
   */
  public AbstractWorkerThread(String threadName) {
    createThread(threadName);
  }

  /**
   * Start the thread at the idle state.
   */
  public void start() {

    assert m_state.isInitialized() : "Thread must be in the initialized state.";
    // The state is set before the thread starts, so run() sees idle from its first check. The
    // assertion only fires when assertions are enabled; otherwise a second start still ends in
    // Thread.start throwing IllegalThreadStateException.
    m_state.idle(null);
    m_thread.start();
  }

  /**
   * Start the thread at the paused state.
   */
  public void startWithPause() {

    assert m_state.isInitialized() : "Thread must be in the initialized state.";
    // Same order as start(): the paused state must be in place before run() begins.
    m_state.pause(null);
    m_thread.start();
  }

  /**
   * Request that the <code>AbstractWorkerThread</code> exit.
   */
  public void shutdown() {
    m_state.shutdown(this);
  }

  /**
   * Tell the thread that it should pause. This does not guarantee that the
   * thread immediately stops working. The next time that the thread checks for
   * state it should pause instead of doing the next operation.
   */
  public void pause() {
    m_state.pause(this);
  }

  /**
   * Tell the thread that it may continue its normal activities.
   */
  public void resume() {
    assert m_state.isPaused() :
        "To be resumed a thread must be in the paused state.";
    // Callers must resume only a paused thread; the assertion checks this only when assertions are
    // enabled.
    m_state.resume(this);
  }

  /**
   * Indicate the state of the underlying <code>Thread</code> object.
   *
   * @return true, if the underlying thread is alive false otherwise.
   */
  public boolean isAlive() {
    return m_thread.isAlive();
  }

  /**
   * Interrupts the underlying thread if it is alive and moves the state
   * machine to the killed state.
   */
  public void interrupt() {
    if (m_thread.isAlive()) {
      m_thread.interrupt();
    }
    // The state moves to killed even when the thread has already exited.
    m_state.kill(this);
  }

  /**
   * Join the thread for no more than the specified amount of time.
   *
   * @param threadTimeout    The maximum number of milliseconds to wait for the
   *                         thread to exit.
   */
  public void join(long threadTimeout) {
    // The join needs to handle throwing an interrupted exception.
    try {
      // Thread.join(0) waits forever and a negative value throws, so a non-positive timeout
      // returns at once. joinAll relies on this once its shared deadline has passed.
      if (threadTimeout > 0) {
        m_thread.join(threadTimeout);
      }
    }
    catch (InterruptedException e) {
      // An interrupt of the joining thread is logged and swallowed; the caller's interrupt flag
      // stays cleared.
      DfLogger.info(this, "Interrupt during join",null,e);
    }
  }

  /**
   * Determine if the thread has been running longer than expected.
   * @param timeout The maximum number of milliseconds that a thread is
   * expected to run.
   * @return if the thread has exceeded of its timeout.
   */
  public synchronized boolean isRunaway(
      int timeout) {

    boolean runaway = false;

    // Only a thread in the running state can be a runaway. m_lastActivityTimestamp starts at 0, so
    // a running thread that never called setLastActivityTimestamp counts as a runaway for any
    // realistic timeout.
    if (getState().isRunning() &&
        (System.currentTimeMillis() - m_lastActivityTimestamp > timeout)) {
      runaway = true;
    }
    return runaway;
  }

  /**
   * Fetch the name of the underlying thread.
   *
   * @return The thread name.
   */
  public String getName() {
    return m_thread.getName();
  }


  /**
   * Return a resource status for the thread.
   *
   * @param counters    The counter object to fill in with the current status.
   */
  public void gatherStats(
      IResourceCounters counters) {

    // Get the state to gather its counters.
    m_state.gatherStats(counters);
    counters.put(STATS_COUNTER_STATE, m_state.toString());
  }

  ////////////////////////////////////////
  // IRetryableDocbaseOperationFactory
  ////////////////////////////////////////
  /**
   * Create a retryable version of the passed docbase operation.
   */
  public IDocbaseOperation getRetryableDocbaseOperation(
      IDocbaseOperation operation) {
    return new RetryableDocbaseOperation(operation, this);
  }

  /**
   * Hook for forcing a blocked worker to return from an external request.
   * Does nothing by default.
   */
  public void notifyThread() {}

  //////////////////////////////////////////////////////////////////////////////
  // PROTECTED METHODS
  //////////////////////////////////////////////////////////////////////////////
  protected WorkerThreadState getState() {
    return m_state;
  }

  //////////////////////////////////////////////////////////////////////////////
  // PRIVATE METHODS
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Create the thread object. The thread name consist of the passed name,
   * followed by a thread serial number. Initially the thread is not started.
   *
   * @param threadName    The base name of the thread.
   */
  private void createThread(
      String threadName) {

    setThreadNumber();
    m_thread =  new Thread(this);
    // Daemon threads do not keep the JVM alive, so a stuck runaway cannot block process exit.
    m_thread.setDaemon(true);
    // Names take the form threadName + ":#" + serial. The serial keeps names distinct across all
    // subclasses, and AbstractWorkerManager registers each thread under this name.
    m_thread.setName(threadName + ":#" + m_threadNumber);
  }

  /**
   * Set the "last thread time" to now.
   */
  protected synchronized void setLastActivityTimestamp() {
    // Synchronized on the same monitor as isRunaway, so the long is written and read whole and the
    // update is visible.
    m_lastActivityTimestamp = System.currentTimeMillis();
  }

  /**
   * Finds the next available thread serial number. The synchronization is for
   * the domain of all instances of <code>AbstractWorkerThread</code> objects.
   */
  private void setThreadNumber() {
    // Locks the class rather than the instance because s_counter is shared by every worker thread.
    synchronized (AbstractWorkerThread.class) {
      m_threadNumber = s_counter++;
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // INSTANCE DATA
  //////////////////////////////////////////////////////////////////////////////
  private final WorkerThreadState m_state = new WorkerThreadState();
  private Thread m_thread;
  private int m_threadNumber;
  private long m_lastActivityTimestamp = 0;


  //////////////////////////////////////////////////////////////////////////////
  // STATIC DATA
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Serial number for threads.
   */
  private static int s_counter = 0;
}
