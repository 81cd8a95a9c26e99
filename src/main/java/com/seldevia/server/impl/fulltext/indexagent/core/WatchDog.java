/*
 * Runs the index agent's periodic housekeeping on one daemon Timer: checking for runaway items,
 * replacing runaway worker threads of registered managers, gathering status statistics, cleaning
 * the content area, killing runaway processes, updating watermark status outside NORMAL mode, and
 * refreshing the default filter's cabinet and folder caches. Managers are added with
 * registerManager, start schedules every task with its configured period, and shutdown cancels
 * them. start must come before shutdown, because the timer only exists once start has run. All
 * tasks share the one timer thread, so they run one at a time.
 */
package com.seldevia.server.impl.fulltext.indexagent.core;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.context.BadConfigException;
import com.seldevia.server.impl.fulltext.indexagent.context.ContentArea;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.context.IConfig;
import com.seldevia.server.impl.fulltext.indexagent.filter.defaultFilters;
import com.seldevia.server.impl.fulltext.indexagent.queue.ActiveItemRegistry;
import com.seldevia.server.impl.fulltext.indexagentadmin.AdminAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class WatchDog
{
   /**
    * The manager list starts empty and the timer stays null until start is called.
    */
   public WatchDog(ActiveItemRegistry itemRegistry,
                   ContentArea contentArea,
                   ProcessManager procManager)
   {
      super();

      m_itemRegistry = itemRegistry;
      m_workerManagers = new ArrayList();
      m_contentArea = contentArea;
      m_procManager = procManager;
   }

   /**
    * Register a worker manager to the watchdog. If a worker thread
    * is running longer than the specified timeout it will be replaced
    * with a new one.
    *
    * @param manager the worker manager to check
    * @param timeout number of milliseconds a thread can run before
    *                being replaced with a new one.
    */
   public void registerManager(AbstractWorkerManager manager, int timeout)
   {
      // Each manager keeps its own timeout in milliseconds, and the runaway-thread task walks the
      // list in registration order.
      m_workerManagers.add(new RunawayThreadEntry(manager, timeout));
   }

   /**
    * Start the watchdog
    */
   public void start()
   {
      // Timer is initialized in daemon mode so the jvm will exit if there
      // are no other active threads.
      m_timer = new Timer(true); 

      // Every period below is taken from this config as milliseconds except the filter-cache one,
      // which is in seconds; each task first runs at once because the delay is 0.
      IConfig config = Context.getInstance().getConfig();

      // With fixed-rate scheduling, a run delayed by another task on the shared thread is followed
      // by catch-up runs in quick succession, and a period of zero or less makes
      // scheduleAtFixedRate throw IllegalArgumentException.
      m_timer.scheduleAtFixedRate(
                        new checkRunawayItems(),
                        0,
                        config.getRunawayItemTimeout());
      // This period is the config's runaway thread timeout, separate from the per-manager timeouts
      // given to registerManager.
      m_timer.scheduleAtFixedRate(
                        new checkRunawayThreads(),
                        0,
                        config.getRunawayThreadTimeout());

      m_timer.scheduleAtFixedRate(
                        new gatherStats(),
                        0,
                        config.getStatusFrequency());
                        
      // The values go through message placeholders, so each int is turned into a string first.
      DfLogger.debug(this, "stat freq {0}", new String[]{new Integer(config.getStatusFrequency()).toString()}, null);
      DfLogger.debug(this, "clean freq {0}", new String[]{new Integer(config.getContentCleanInterval()).toString()}, null);

      m_timer.scheduleAtFixedRate(
                                 new cleanContentArea(),
                                 0,
                                 config.getContentCleanInterval());
      m_timer.scheduleAtFixedRate(
                                 new KillRunawayProcess(),
                                 0,
                                 config.getProcessKillInterval());
      m_timer.scheduleAtFixedRate(
                                 new UpdateWaterMark(),
                                 0,
                                 config.getUpdateWMInterval());

      // The default mode takes locks only as needed; write-lock-always is chosen only when the
      // optional parameters map filter_cache_update_mode to write_lock_always, compared ignoring
      // case, and any other value keeps the default.
      boolean writeLockAlways = false;
      if(config.getInstanceOptionalParams() != null &&
         config.getInstanceOptionalParams().get(FILTER_CACHE_UPDATE_MODE) != null)
      {
         String lockValue = (String) config.getInstanceOptionalParams().get(FILTER_CACHE_UPDATE_MODE);
         if(lockValue.equalsIgnoreCase(WRITE_LOCK_ALWAYS))
            writeLockAlways = true;
      }
      // The filter interval is in seconds, so a setting of 60 becomes a 60000 ms period.
      m_timer.scheduleAtFixedRate(new updateFilterCache(writeLockAlways), 0, config.getUpdateFilterInSec()*1000);
   }

   /**
    * Stop the watchdog by cancelling its timer.
    */
   public void shutdown()
   {
      // Cancelling discards every scheduled task; a task already running finishes its current run.
      m_timer.cancel();
   }

   /**
    * Inner class used to keep track of worker manager info
    */
   private static class RunawayThreadEntry
   {
      /**
       * Pairs a worker manager with the timeout passed to its checkRunawayThreads call.
       */
      public RunawayThreadEntry(AbstractWorkerManager manager, int timeout)
      {
         m_manager = manager;
         m_timeout = timeout;
      }

      public AbstractWorkerManager getManager()
      {
         return m_manager;
      }

      public int getTimeout()
      {
         return m_timeout;
      }

      private AbstractWorkerManager m_manager;

      private int m_timeout;
   }

   /**
    * Inner class that will call the checkRunawayItems method on the
    * active item registry
    */
   private class checkRunawayItems extends TimerTask
   {
      public void run()
      {
         DfLogger.debug(this, "start checkRunawayItems" , null,null);
         // The registry decides which items count as runaway; this task only triggers the check
         // each period.
         m_itemRegistry.checkRunawayItems();
         DfLogger.debug(this, "end checkRunawayItemsDone" , null,null);
      }
   }

   /**
    * Inner class that will call the checkRunawayThreads method on all of the
    * registered worker managers
    */
   private class checkRunawayThreads extends TimerTask
   {
      public void run()
      {
         DfLogger.debug(this, "start checkRunawayThreads" , null,null);
         // The size is read once per run, so the loop covers the managers present when the run
         // began.
         int     size = m_workerManagers.size();
         RunawayThreadEntry  entry;

         for(int i = 0; i < size; i++)
         {
            entry = (RunawayThreadEntry) m_workerManagers.get(i);
            AbstractWorkerManager  manager = entry.getManager();
            // A non-zero count is passed straight to addThreads, e.g. a count of 2 creates two new
            // threads.
            int count = manager.checkRunawayThreads(entry.getTimeout());
            
            if(count != 0)
            {
               // add back in the threads that were lost due to killing
               // runaway threads.
               manager.addThreads(count);
            }
         }
         DfLogger.debug(this, "end checkRunawayThreadsDone" , null,null);
      }
   }

   /**
    * Inner class that will update the stats in the status table
    */
   private class gatherStats extends TimerTask
   {
      public void run()
      {
         DfLogger.debug(this, "start gatherStats" , null,null);
         // Statistics live in the shared context's status object, so this task keeps no state of
         // its own.
         Context.getInstance().getStatus().gatherStats();
         DfLogger.debug(this, "end gatherStats" , null,null);
      }
   }
   
   /**
    * Inner class that will clean up the content area
    */
   private class cleanContentArea extends TimerTask
   {
      public void run()
      {
    	  DfLogger.debug(this, "start cleanContentArea" , null,null);
          // The cleanup rules belong to ContentArea.clean; this task only calls it on the content
          // area given to the constructor.
          m_contentArea.clean();
          DfLogger.debug(this, "end cleanContentArea" , null,null);
      }
    }
    /**
     * Content area cleaned by the cleanContentArea task.
     */
    private ContentArea m_contentArea;

   /**
    * Private class that will kill runaway process
    */
   private class KillRunawayProcess extends TimerTask
   {
      public void run()
      {
    	  DfLogger.debug(this, "start KillRunawayProcess" , null,null);
    	  // Delegates to the given process manager, which destroys processes kept in its table
    	  // longer than the configured process timeout and drops them from the table.
    	  m_procManager.killRunawayProcess();
    	  DfLogger.debug(this, "end KillRunawayProcess" , null,null);
      }
   }
   /**
    * Process table owner used by the KillRunawayProcess task.
    */
   private ProcessManager m_procManager;


   /**
    * Update WM status
    * @exclude
    */
   private class UpdateWaterMark extends TimerTask
   {
      public void run()
      {
          DfLogger.debug(this, "start UpdateWaterMark" , null,null);
          updateWMStatus();
          DfLogger.debug(this, "end UpdateWaterMark" , null,null);
      }
      
      /**
       * update WM status
       */
      private void updateWMStatus()
      {
         // Starts null so the finally block releases a session only if one was obtained.
         IDfSession session = null;
         try
         {
            // A session for the configured docbase is taken on each run and released in finally,
            // so none is held between runs.
            session = Context.getInstance().getSessionManager().getSession(Context.getInstance().getConfig().getDocbaseName());
            String mode = AdminAgent.getInstance().getMode(session);
            // The watermark is updated only when the admin mode is anything but NORMAL, compared
            // ignoring case; a null mode throws here and is caught by the RuntimeException
            // handler.
            if (!mode.equalsIgnoreCase("NORMAL"))
            {
               String iaInstanceName = 
                    AdminAgent.getInstance().getFtIndexAgentConfig(session).getIndexAgentName();
               AdminAgent.getInstance().getFtIndexAgent(session).
                   updateWMStatus(session, iaInstanceName);
            }
         }
         catch (DfException e)
         {
            // Failures are logged as warnings and swallowed; catching RuntimeException too matters
            // because an exception escaping a TimerTask ends the Timer thread and stops every
            // other scheduled task.
            DfLogger.warn(this, "UPDATE_WATERMARK_OBJECT_WARNING", new String[] {e.getMessage()}, null);
         }
         catch (BadConfigException e)
         {
            DfLogger.warn(this, "UPDATE_WATERMARK_OBJECT_WARNING", new String[] {e.getMessage()}, null);
         }
         catch(RuntimeException e)
         {
             DfLogger.warn(this, "UPDATE_WATERMARK_OBJECT_WARNING", new String[] {e.getMessage()}, null);
         }		 
         finally
         {
            if (session != null)
            {
               Context.getInstance().getSessionManager().release(session);
            }
         }
      }
   }

   /**
    * update the filter cache if it is needed
    * @exclude
    */
   private class updateFilterCache extends TimerTask
   {
      /**
       * Set once in start from filter_cache_update_mode; it decides which methods take the cache
       * locks.
       */
      private updateFilterCache(boolean writeLockAlways)
      {
         m_writeLockAlways = writeLockAlways;
      }

      public void run()
      {
         DfLogger.debug(this, "start updateFilterCache", null, null);
         updateDefaultFilterCache();
         DfLogger.debug(this, "end updateFilterCache", null, null);
      }
      /**
       * update default filters' cache
       */
      private void updateDefaultFilterCache()
      {
         IDfSession session = null;
         try
         {
            session = Context.getInstance().getSessionManager().getSession(Context.getInstance().getConfig().getDocbaseName());
            // The cabinet cache is refreshed before the folder cache, and a DfException in the
            // cabinet step skips the folder step until the next run.
            updateCabinetCacheIfNeeded(session);
            updateFolderIDCacheIfNeeded(session);
         }
         catch (DfException e)
         {
            DfLogger.warn(this, "UPDATE_FILTER_CACHE_WARNING", new String[] {e.getMessage()}, null);
         }
         catch (Exception e)
         {
            // Any other exception is logged as well, so it cannot escape run and stop the shared
            // timer.
            DfLogger.warn(this, "unexpected exception ", new String[] {e.getMessage()}, null);
         }
         finally
         {
            if (session != null)
            {
               Context.getInstance().getSessionManager().release(session);
            }
         }
      }
      /**
       * update cabinet cache.
       */
      private void updateCabinetCacheIfNeeded(IDfSession session) throws DfException
      {
         // This instance only queries the docbase; the caches and their locks are static fields of
         // defaultFilters.
         defaultFilters  filters = new defaultFilters();

         // In write-lock-always mode the write lock covers the query, the comparison and the
         // update, and the helper methods skip their own locking.
         if(m_writeLockAlways)
         {
            defaultFilters.m_cabinetCacheLock.writeLock().lock();
            DfLogger.debug(this, "updateFilterCache requires write lock on cabinet cache", null, null);
         }
         try
         {
            // retrieves the cabinets of the default filter
            HashMap<String, String> cabinetMap = filters.getCabinets(session);
            // A null result leaves the current cache untouched.
            if(cabinetMap != null && !isCabinetCacheUptodate(cabinetMap))
               updateCabinetCache(cabinetMap);
         }
         finally
         {
            if(m_writeLockAlways)
            {
               defaultFilters.m_cabinetCacheLock.writeLock().unlock();
               DfLogger.debug(this, "updateFilterCache released write lock on cabinet cache", null, null);
            }
         }
      }

      private boolean isCabinetCacheUptodate(Map<String, String> cabinetMap)
      {
         // A null cached map counts as up to date, so nothing is written into it.
         boolean uptodate = true;
         if(!m_writeLockAlways)
         {
            // In the default mode only a read lock is held for the comparison, and it is released
            // before updateCabinetCache requests the write lock, so the two locks never nest on
            // this thread.
            defaultFilters.m_cabinetCacheLock.readLock().lock();
            DfLogger.debug(this, "updateFilterCache acquired read lock on cabinet cache with read lock count " +
                  defaultFilters.m_cabinetCacheLock.getReadLockCount(), null, null);
         }
         try
         {
            // Map equality ignores entry order, so only a changed set of entries triggers an
            // update, e.g. a cached {A=1} and a fetched {A=1, B=2} differ.
            if(defaultFilters.m_cabinetIDs != null && !cabinetMap.equals(defaultFilters.m_cabinetIDs))
               uptodate = false;
         }
         finally
         {
            if(!m_writeLockAlways)
            {
               defaultFilters.m_cabinetCacheLock.readLock().unlock();
               DfLogger.debug(this, "updateFilterCache released read lock on cabinet cache with read lock count " +
                     defaultFilters.m_cabinetCacheLock.getReadLockCount(), null, null);
            }
         }
         return uptodate;
      }

      private void updateCabinetCache(Map<String, String> cabinetMap)
      {
         if(!m_writeLockAlways)
         {
            DfLogger.info(this, "updateFilterCache requires write lock on cabinet cache with read lock count " +
                              defaultFilters.m_cabinetCacheLock.getReadLockCount(), null, null);
            defaultFilters.m_cabinetCacheLock.writeLock().lock();
            DfLogger.info(this, "watcupdateFilterCache acquired write lock on cabinet cache with read lock count " +
                              defaultFilters.m_cabinetCacheLock.getReadLockCount(), null, null);
         }
         try
         {
            // The static map is cleared and refilled in place rather than replaced, so anything
            // holding a reference to it sees the new contents, and readers taking the read lock
            // never see it half filled.
            defaultFilters.m_cabinetIDs.clear();
            defaultFilters.m_cabinetIDs.putAll(cabinetMap);
            DfLogger.info(this, "updateFilterCache updated cabinet cache. cabinet cache size is " +
                                          defaultFilters.m_cabinetIDs.size(), null, null);
         }
         finally
         {
            if(!m_writeLockAlways)
            {
               defaultFilters.m_cabinetCacheLock.writeLock().unlock();
               DfLogger.info(this, "updateFilterCache released write lock on cabinet cache", null, null);
            }
         }
      }

      /**
       * update folderID cache.
       */
      private void updateFolderIDCacheIfNeeded(IDfSession session) throws DfException
      {
         defaultFilters  filters = new defaultFilters();
         
         if(m_writeLockAlways)
         {
            defaultFilters.m_folderCacheLock.writeLock().lock();
            DfLogger.debug(this, "updateFilterCache acquired write lock on folder id cache", null, null);
         }
         try
         {
             // retrieves the folder ids of the default filter
             Vector<String> folderIDVec = filters.getFolderIds(session);
             // As with cabinets, a null vector keeps the current folder cache.
             if (folderIDVec != null && !isFolderIDCacheUptodate(folderIDVec))
             {
                 DfLogger.info(this, "Update folder id filter cache", null, null);
                 updateFolderIDCache(folderIDVec);
             }
         }
         finally
         {
            if(m_writeLockAlways)
            {
               defaultFilters.m_folderCacheLock.writeLock().unlock();
               DfLogger.debug(this, "updateFilterCache released write lock on folder id cache", null, null);
            }
         }
      }
      private boolean isFolderIDCacheUptodate(Vector<String> folderIDVec)
      {
         boolean uptodate = true;
         if(!m_writeLockAlways)
         {
            defaultFilters.m_folderCacheLock.readLock().lock();
            DfLogger.debug(this, "updateFilterCache acquired read lock on folder id cache with read lock count " +
                  defaultFilters.m_folderCacheLock.getReadLockCount(), null, null);
         }
         try
         {
            // Vector equality depends on order, so the same folder ids in a different order count
            // as a change and rewrite the cache.
            if(defaultFilters.m_folderIDs != null && !folderIDVec.equals(defaultFilters.m_folderIDs))
               uptodate = false;
         }
         finally
         {
            if(!m_writeLockAlways)
            {
               defaultFilters.m_folderCacheLock.readLock().unlock();
               DfLogger.debug(this, "updateFilterCache released read lock on folder id cache with read lock count " +
                     defaultFilters.m_folderCacheLock.getReadLockCount(), null, null);
            }
         }
         return uptodate;
      }
      private void updateFolderIDCache(Vector<String> folderIDVec)
      {
         if(!m_writeLockAlways)
         {
            DfLogger.info(this, "updateFilterCache requires write lock on folder id cache with read lock count " +
                              defaultFilters.m_folderCacheLock.getReadLockCount(), null, null);
            defaultFilters.m_folderCacheLock.writeLock().lock();
            DfLogger.info(this, "updateFilterCache acquired write lock on folder id cache with read lock count " +
                              defaultFilters.m_folderCacheLock.getReadLockCount(), null, null);
         }
         try
         {
            // Same in-place clear and refill as the cabinet cache, guarded by the folder cache's
            // own lock.
            defaultFilters.m_folderIDs.clear();
            defaultFilters.m_folderIDs.addAll(folderIDVec);
            DfLogger.info(this, "updateFilterCache updated folder id cache. folder id cache size is " +
                                          defaultFilters.m_folderIDs.size(), null, null);
         }
         finally
         {
            if(!m_writeLockAlways)
            {
               defaultFilters.m_folderCacheLock.writeLock().unlock();
               DfLogger.info(this, "updateFilterCache released write lock on folder id cache", null, null);
            }
         }
      }
            /**
             * Fixed for the task's lifetime, so every run uses the same locking mode.
             */
            private boolean m_writeLockAlways;
   }

   /**
    * List that keeps track of all worker managers and the timeout set for them
    */
   private List m_workerManagers;
   /**
    * Item registry used to store info on all currently running items
    */
   private ActiveItemRegistry m_itemRegistry;
   /**
    * Timer used to schedule all of the watchdog tasks
    */
   private Timer m_timer;

   /**
    * Key looked up in the instance's optional parameters to pick the filter cache locking mode.
    */
   public static final String FILTER_CACHE_UPDATE_MODE = "filter_cache_update_mode";
   /**
    * Value that makes the filter cache task hold the write lock for the whole refresh.
    */
   public static final String WRITE_LOCK_ALWAYS = "write_lock_always";
   /**
    * Names the default mode, where the write lock is taken only when a cache must change; start
    * treats it like any value other than write_lock_always.
    */
   public static final String WRITE_LOCK_IF_NEEDED = "write_lock_if_needed";
  }
