package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.status.IResource;
import com.seldevia.server.impl.fulltext.indexagent.status.IResourceCounters;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An object to manage a collection of <code>AbstractWorkerThread</code>
 * objects. All subclasses of <code>AbstractWorkerThread</code> ought to have
 * corresponding subclasses of <code>AbstractWorkerManager</code> which deal
 * with the threads in the aggregate.
 */
public abstract class AbstractWorkerManager implements IResource {

  public static final String STATS_COUNTER_TOTAL_TIME = "Total Time";

  public static final String STATS_COUNTER_PAUSED_TIME = "Paused Time";

  //////////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Instantiate a manager with the given shutdown timeout.
   *
   * @param shutdownTimeout    The number of milliseconds to wait for a
   *                         <code>Worker</code> to terminate after calling its
   *                         <code>Worker.shutdown()</code> method.
   */
  public AbstractWorkerManager(
      int shutdownTimeout) {
    m_shutdownTimeout = shutdownTimeout;
    m_totalTime = 0;
    m_pausedTime = 0;
  }

  /**
   * Starts the managed threads running. They do not go into the paused state.
   */
  public synchronized void start() {
    // Holds the start time, which gatherStats subtracts from the clock to report the elapsed
    // total.
    m_totalTime = System.currentTimeMillis();
    for (Iterator threads = m_activeThreads.iterator(); threads.hasNext();) {
      AbstractWorkerThread thread = (AbstractWorkerThread) threads.next();
      thread.start();
    }
  }

  /**
   * Pauses the threads managed by this object.
   */
  public synchronized void pause() {

    // Repeated pause calls do nothing, so the paused-time arithmetic runs only once per pause.
    if (!isPaused()) {
      setPaused(true);
      // Paused time is accumulated by subtracting the clock on pause and adding it on resume. For
      // example, pausing at 1000 and resuming at 1500 gives -1000 + 1500 = 500. While paused the
      // field is negative until resume or gatherStats adds the current time.
      m_pausedTime -= System.currentTimeMillis();
      for (Iterator threads = m_activeThreads.iterator();
          threads.hasNext();) {
        AbstractWorkerThread thread = (AbstractWorkerThread) threads.next();
        thread.pause();
      }
    }
  }

  /**
   * Resumes the <code>Worker</code> objects this manager controls.
   */
  public synchronized void resume() {
    if (isPaused()) {
      setPaused(false);
      m_pausedTime += System.currentTimeMillis();
      for (Iterator threads = m_activeThreads.iterator();
          threads.hasNext();) {
        AbstractWorkerThread thread = (AbstractWorkerThread) threads.next();
        thread.resume();
      }
    }
  }

  /**
   * Shutdown the <code>Worker</code> objects this manager controls.
   */
  public void shutdown() {

    // Not synchronized as a whole: each step takes the manager lock on its own. Every thread is
    // told to stop before any waiting begins, so they wind down in parallel.
    setShutdownState();
    waitForShutdown();
    handleRunawayThreads();
  }

  /**
   * Gets the number of <code>AbstractWorkerThread</code> that are still running.
   *
   * @return The number of worker threads that are alive. Note that the
   * definition of alive is the state of the underlying thread, not the
   * worker thread wrapper.
   */
  public synchronized int liveThreadCount() {
    int count = 0;
    for (Iterator threads = threads(); threads.hasNext();) {
      AbstractWorkerThread thread = (AbstractWorkerThread) threads.next();
      // Only the active list is counted; threads moved to the runaway list are excluded even if
      // still alive.
      if (thread.isAlive()) {
        count++;
      }
    }
    return count;
  }

  /**
   * Determines if any managed threads appear to be runaways. Catch them if they
   * are and clean them up.
   *
   * @param timeout    The threshold for being a runaway in milliseconds.
   *
   * @return The number of caught runaway threads.
   */
  public synchronized int checkRunawayThreads(
      int timeout) {

    int count = 0;
    for (Iterator threads = threads(); threads.hasNext();) {
      WorkerThread thread = (WorkerThread) threads.next();
      if (thread.isRunaway(timeout)) {
        DfLogger.warn(this, "DM_INDEX_AGENT_DETECTED_RUNAWAY_THREAD",
            new String[] {thread.getName()}, null);
        count++;
        thread.shutdown();
        // A runaway gets one timeout after the shutdown request and another after the interrupt,
        // so each can hold the manager lock for up to twice m_shutdownTimeout. The returned count
        // also includes runaways that did exit; only those still alive are moved.
        thread.join(m_shutdownTimeout);
        thread.interrupt();
        thread.join(m_shutdownTimeout);
        if (thread.isAlive()) {
          // Removal goes through the iterator, so the active list can change during this loop.
          moveToRunawayThreads(thread, threads);
        }
      }
    }
    return count;
  }

  /**
   * Adds and starts/pauses the specified number of threads.
   *
   * @param count    The number of new threads that should be created.
   */
  public synchronized void addThreads(
      int count) {
    for (int i = 0; i < count; i++) {
      AbstractWorkerThread thread = createThread();
      // createThread may return null; that slot is skipped, so fewer than count threads can be
      // added.
      if (thread != null) {
        addThread(thread);
        // New threads follow the manager's current state, so threads added during a pause do not
        // work until resume.
        if (isPaused()) {
          thread.startWithPause();
        }
        else {
          thread.start();
        }
      }
    }
  }

  /**
   * Determines if the <code>AbstractWorkerManager</code> is paused.
   *
   * @return true, if the manager is in the paused state, false otherwise.
   */
  public synchronized boolean isPaused() {
    return m_isPaused;
  }

  /**
   * Gather the stats from all the managed resources.
   *
   * @param counters    The counter object to fill in with the current status.
   */
  public synchronized void gatherStats(
      IResourceCounters counters) {

    // While paused, m_pausedTime is negative, and adding now gives the paused time so far. With
    // 500 accumulated and a pause begun at 2000, a call at 2300 sees -1500 + 2300 = 800.
    long pausedTime = m_pausedTime;
    if (isPaused()) {
      pausedTime += System.currentTimeMillis();
    }
    counters.put(STATS_COUNTER_TOTAL_TIME,
        new Long(System.currentTimeMillis() - m_totalTime));
    counters.put(STATS_COUNTER_PAUSED_TIME, new Long(pausedTime));
  }

  /**
   * Gets the number of threads that have been declared runaways.
   */
  synchronized int getRunawayThreadCount() {
    return m_runawayThreads.size();
  }

  //////////////////////////////////////////////////////////////////////////////
  // PRIVATE METHODS
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Sets the paused state of the <code>AbstractWorkerManager</code>.
   *
   * @param isPaused    The new paused state.
   */
  private synchronized void setPaused(
      boolean isPaused) {
    m_isPaused = isPaused;
  }

  /**
   * Add a new thread to the collection of threads this manager controls and
   * register it with the agent status.
   *
   * @param thread    The thread to be added.
   */
  protected void addThread(
      AbstractWorkerThread thread) {
    // addThreads calls this while holding the manager lock. The thread is registered under its
    // name before it joins the active list.
    Context.getInstance().getStatus().register(thread.getName(), thread);
    m_activeThreads.add(thread);
  }

  /**
   * Gets an iterator over the threads controlled by this manager.
   */
  protected Iterator threads() {
    return m_activeThreads.iterator();
  }

  /**
   * Move a thread that can not be shutdown to the runaway list.
   * It is assumed that this method will be called from a context where the thread
   * list is already locked.
   *
   * @param thread    The thread to be managed as a runaway.
   * @param threads    The active thread iterator.
   */
  protected void moveToRunawayThreads(
      AbstractWorkerThread thread, Iterator threads) {
    // The iterator must come from threads() and must have just returned this thread, because
    // remove() deletes the last element it returned. Runaways leave the active list, so later
    // shutdown, interrupt and live-count passes skip them, but getRunawayThreadCount still counts
    // them.
    m_runawayThreads.add(thread);
    threads.remove();
  }

  /**
   * Create a new AbstractWorkerThread of whatever type this manages.
   *
   * @return The newly created thread.
   */
  protected abstract AbstractWorkerThread createThread();

  /**
   * Wait and interrupt for the two shutdown. The initial shutdown gives the
   * threads some amount of time to exit. Following this interruption kills any
   * already deadlocked threads and gives them one more chance to escape their
   * deadlock. The secondary shutdown gives the restarted threads time to
   * complete their shutdown. At the end of this the only remaining
   * threads should be truly pathological ones which have legitimate
   * deadlocks which can not get out of. Those bad threads are
   * declared runaways and handled separately.
   */
  private void waitForShutdown() {
    // For both the initial shutdown and the secondary shutdown we wait for
    // shutdownTimeout for a thread to shutdown and then interrupt all the
    // threads.
    for (int count = 0; count < 2; count++) {
      // Two rounds of join then interrupt, so shutdown can take up to twice m_shutdownTimeout
      // before survivors are declared runaways.
      joinAll(m_shutdownTimeout);
      interruptAll();
    }
  }

  /**
   * Loops over all of the worker threads and calls thread.shutdown()
   */
  private void setShutdownState() {
    synchronized (this) {
      for (Iterator threads = m_activeThreads.iterator(); threads.hasNext();) {
        AbstractWorkerThread thread = (AbstractWorkerThread) threads.next();
        thread.shutdown();
      }
    }
  }

  /**
   * Loops over all of the worker threads and calls thread.interrupt()
   */
  private void interruptAll() {
    synchronized (this) {
      for (Iterator threads = m_activeThreads.iterator(); threads.hasNext();) {
        AbstractWorkerThread thread = (AbstractWorkerThread) threads.next();
        thread.interrupt();
      }
    }
  }

  /**
   * Loops over all of the worker threads and joins each until a common deadline.
   * @param threadTimeout the total time allowed for all threads to be shutdown
   */
  private void joinAll(int threadTimeout) {
    // All threads share one deadline rather than each getting the full timeout. With 5000 ms and a
    // first thread taking 3000 ms, the rest share the remaining 2000 ms. Once the deadline passes,
    // join gets zero or less and does not wait.
    long timeToFinish = System.currentTimeMillis() + threadTimeout;
    // The manager lock is held for the whole wait, so pause, resume, gatherStats and other
    // synchronized calls block until the deadline at most.
    synchronized (this) {
      for (Iterator threads = m_activeThreads.iterator(); threads.hasNext();) {
        AbstractWorkerThread thread = (AbstractWorkerThread) threads.next();
        thread.join(timeToFinish - System.currentTimeMillis());
      }
    }
  }

  /**
   * For each live thread move the thread to the runaway list where it can be
   * dealt with later.
   */
  private synchronized void handleRunawayThreads() {
    // Anything still alive after both join-and-interrupt rounds becomes a runaway; threads that
    // exited stay in the active list.
    for (Iterator threads = threads(); threads.hasNext();) {
      AbstractWorkerThread thread = (AbstractWorkerThread) threads.next();
      if (thread.isAlive()) {
        moveToRunawayThreads(thread, threads);
      }
    }
  }

  private final List m_activeThreads = new LinkedList();
  private final List m_runawayThreads = new LinkedList();
  private boolean m_isPaused = false;
  private long m_totalTime;
  private long m_pausedTime;
  private final int m_shutdownTimeout;
}
