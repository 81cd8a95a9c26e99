package com.seldevia.server.impl.fulltext.indexagent.queue;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;
import com.seldevia.server.impl.fulltext.indexagent.status.IResourceCounters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tracks the one active work item per object id and hands finished ones to the finalization queue,
 * keeping running totals for the stats.
 */
public class ActiveItemRegistry implements IActiveItemRegistry
{

  /**
   * Constructor
   * 
   * @param finalizationQueue
   *          The queue receiving the finalized items.
   */
  public ActiveItemRegistry (final AbstractQueue finalizationQueue)
  {
    m_finalizationQueue = finalizationQueue;
    m_totalIndexedItemCount = 0L;
    m_filteredItemCount = 0L;
    m_totalIndexedItemWithErrorCount = 0L;
    m_warningCount = 0L;
    m_indexedContentSize = 0L;
    // Read once here, so a later configuration change does not affect this registry. Compared
    // against a millisecond difference in checkRunawayItems.
    m_timeoutRunawayItem = Context.getInstance().getConfig().getRunawayItemTimeout();
    // Starts at construction time so the stats report a timestamp even before any item is done.
    m_latestUpdateTime = Calendar.getInstance();
  }

  /**
   * Get the number of items registered
   */
  public synchronized int size ()
  {
    return m_registry.size();
  }

  /**
   * Check wether or not the registry is empty.
   */
  public synchronized boolean isEmpty ()
  {
    return m_registry.isEmpty();
  }

  /**
   * registerActiveItem.
   * 
   * @see IActiveItemRegistry#registerActiveItem(IWorkItem)
   */
  public synchronized IWorkItem registerActiveItem (final IWorkItem workItem)
  {
    // Returns null when the object id was free and the given item is now registered. Otherwise the
    // already active item is returned and the given one is not stored.
    final RegistryItem item = (RegistryItem) m_registry.get(workItem.getObjectId());
    if (item == null)
    {
      DfLogger.debug(this,
        "DM_INDEX_AGENT_REGISTERED_WORK_ITEM_FOR_INACTIVE_OBJECT", new String []
        { workItem.getObjectId(), workItem.getStatus().toString() }, null);
      m_registry.put(workItem.getObjectId(), new RegistryItem(workItem, workItem.getStatus()));
      return null;
    }
    else
    {
      DfLogger.debug(this,
        "DM_INDEX_AGENT_DEFERRED_WORK_ITEM_FOR_ACTIVE_OBJECT",
        new String []
        { workItem.getObjectId(), workItem.getStatus().toString() }, null);

      // An item is already active for this object: hand it back to the caller.
      return item.getWorkItem();
    }
  }

  /**
   * getActiveItem.
   * 
   * @see IActiveItemRegistry#getActiveItem(String)
   */
  public synchronized IWorkItem getActiveItem (final String objectId)
  {
    // Returns null when no item is active for this object id.
    final RegistryItem item = (RegistryItem) m_registry.get(objectId);
    if (item == null)
    {
      DfLogger.debug(this, "DM_INDEX_AGENT_GET_WORK_ITEM_FOR_INACTIVE_OBJECT",
        new String []
        { objectId }, null);
      return null;
    }
    else
    {
      DfLogger.debug(this, "DM_INDEX_AGENT_GET_WORK_ITEM_FOR_ACTIVE_OBJECT",
        new String []
        { objectId, item.getWorkItem().getStatus().toString() }, null);
      return item.getWorkItem();
    }
  }

  /**
   * Builds a message from the message code, followed by the first parameter
   * when one is given.
   * 
   * @param messageCode
   *          Message code. for example, DM_INDEX_AGENT_ERROR_MSG_INVALID_XML
   * @param params
   *          Message parameters such as id or value.
   * @return the message.
   */
  private String getMessage (final String messageCode, final String params [])
  {
    String message = messageCode;
    if (params != null && params.length > 0)
    {
      message += " " + params[0];
    }

    return message;
  }

  /**
   * @param workItem
   *          The notification of the processor.
   */
  public synchronized boolean notify (final IWorkItem workItem)
  {
    // Only the exact registered item counts. A notification carrying a different item for the same
    // object id is ignored and returns false.
    final ItemStatus status = workItem.getStatus();

    // pulls the item out of the registry.
    // if it's there, we should continue with single-threaded action
    // if it is not, then we shouldn't do anything
    final RegistryItem item = (RegistryItem) m_registry.get(workItem.getObjectId());
    if (item == null || !item.getWorkItem().equals(workItem))
    {
      // A DONE item that is no longer registered has already been finalized, so this is only
      // logged at debug level. Any other status is logged as a warning.
      if (status == ItemStatus.DONE)
      {
        DfLogger.debug(this,
          "DM_INDEX_AGENT_RECEIVED_INTERNAL_NOTIFY_FOR_REMOVED_WORK_ITEM", new String []
          { workItem.getObjectId(), status.toString() }, null);
      }
      else
      {
        DfLogger.warn(this,
          "DM_INDEX_AGENT_RECEIVED_INTERNAL_NOTIFY_FOR_REMOVED_WORK_ITEM",
          new String []
          { workItem.getObjectId(), status.toString() }, null);
      }
      return false;
    }
    else
    {
      // if it has arrived here, we should process it cause it was in the
      // registry
      DfLogger.debug(this, "DM_INDEX_AGENT_RECEIVED_INTERNAL_NOTIFY", new String []
      { workItem.getObjectId(), status.toString() }, null);

      final IWorkItem registeredWorkItem = item.getWorkItem();
      // Exactly one counter moves per notification. Statuses other than FAILED, DONE and FILTERED
      // change no counter.
      if (registeredWorkItem.getStatus() == ItemStatus.FAILED)
      {
        m_totalIndexedItemWithErrorCount++;
      }
      else if (registeredWorkItem.getStatus() == ItemStatus.DONE)
      {
        m_totalIndexedItemCount++;
        m_warningCount += registeredWorkItem.getWarnings().size();
        // Both sizes are added, so content of 1000 with a DFT XML of 200 adds 1200.
        m_indexedContentSize += registeredWorkItem.getTotalContentSize() + registeredWorkItem.getDftXmlSize();
        m_latestUpdateTime = Calendar.getInstance();
      }
      else if (registeredWorkItem.getStatus() == ItemStatus.FILTERED)
      {
        m_filteredItemCount++;
      }

      // finished items leave the registry for the finalization queue
      moveItemIntoFinalQueueIfRequired(item);
    }
    return true;
  }

  /**
   * Check pending operations in the registry
   */
  public synchronized void checkRunawayItems ()
  {
    // Only items waiting for a callback or being indexed can run away. The difference must be
    // strictly greater than the timeout: with a timeout of 600000, an operation stamped at T
    // expires at T + 600001.
    final long now = new Date().getTime();
    final ArrayList itemsToDelete = new ArrayList();

    for (Iterator i = m_registry.entrySet().iterator(); i.hasNext();)
    {
      final Map.Entry entry = (Map.Entry) i.next();
      final RegistryItem item = (RegistryItem) entry.getValue();
      final IWorkItem workItem = item.getWorkItem();
      if ((workItem.getStatus() == ItemStatus.WAITING_CALLBACK || workItem.getStatus() == ItemStatus.INDEX)
        && (now - workItem.getCurrentOperationTimeStamp() > m_timeoutRunawayItem))
      {
        // Connector has not call back for this given workItem till
        // the timeout.
        // We close pending operation and put back to finalization Queue
        m_totalIndexedItemWithErrorCount++;
        DfLogger.warn(this, "DM_INDEX_AGENT_ITEM_TIMEOUT", new String []
        { workItem.getObjectId() }, null);
        updateAndReturnItem(workItem.getObjectId(),
          "DM_INDEX_AGENT_ITEM_TIMEOUT", ItemStatus.FAILED);
        itemsToDelete.add(item);
      }
    }

    // Moving an item removes it from m_registry, so moves are done after the iteration ends and
    // the map is not changed while its iterator is in use.
    for (Iterator i = itemsToDelete.iterator(); i.hasNext();)
    {
      final RegistryItem registryItem = (RegistryItem) i.next();
      moveItemIntoFinalQueueIfRequired(registryItem);
    }

  }

  /**
   * Dump whole registry
   * 
   * @return List the IWorkItem
   */
  public List adminIterator ()
  {
    // The size is read outside the lock and only sizes the list. The returned list is a snapshot
    // and may hold items that have since left the registry.
    final List tempList = new ArrayList(m_registry.size());
    synchronized (this)
    {
      for (final Iterator it = m_registry.values().iterator(); it.hasNext();)
      {
        final RegistryItem entry = (RegistryItem) it.next();
        // We basically add the current work item.
        tempList.add(entry.getWorkItem());
      }
    }

    return tempList;
  }

  // //////////////////////////////////////////////////////
  // ResourceMonitor methods.
  public synchronized void gatherStats (final IResourceCounters statsCollector)
  {
    statsCollector.put(STATS_COUNTER_SIZE, new Integer(m_registry.size()));
    statsCollector.put(STATS_COUNTER_TOTAL_INDEXED_COUNT, new Long(m_totalIndexedItemCount));
    statsCollector.put(STATS_COUNTER_INDEXED_WITH_ERROR_COUNT, new Long(
      m_totalIndexedItemWithErrorCount));
    statsCollector.put(STATS_COUNTER_WARNING_COUNT, new Long(m_warningCount));
    statsCollector.put(STATS_COUNTER_INDEXED_CONTENT_SIZE, new Long(m_indexedContentSize));
    statsCollector.put(STATS_COUNTER_LAST_UPDATE_TIMESTAMP, m_latestUpdateTime.getTime());
    statsCollector.put(STATS_COUNTER_INDEXED_WITH_FILTERED_COUNT, new Long(m_filteredItemCount));

    // Long.MAX_VALUE means the registry is empty. In that case no index update time is reported.
    final long oldest = getOldestItem();
    if (oldest < Long.MAX_VALUE)
    {
      statsCollector.put(STATS_COUNTER_INDEX_UPDATE_TIME, new Date(oldest));
    }
  }

  // ////////////////
  // Private methods.
  private long getOldestItem ()
  {
    long oldest = Long.MAX_VALUE;
    final Collection items = m_registry.values();
    for (final Iterator iterator = items.iterator(); iterator.hasNext();)
    {
      final RegistryItem item = (RegistryItem) iterator.next();
      if (oldest > item.getWorkItem().getItemTimeStamp())
        oldest = item.getWorkItem().getItemTimeStamp();
    }
    return oldest;
  }

  /**
   * Looks up the RegistryItem, updates its item with status and message and
   * returns the registry item
   * 
   * @return RegistryItem, null if none is registered for the id
   */
  private RegistryItem updateAndReturnItem (final String objectId, final String message,
    final ItemStatus status)
  {
    final RegistryItem registryItem = (RegistryItem) m_registry.get(objectId);
    if (registryItem != null)
    {
      registryItem.getWorkItem().updateWithMessage(status, message);
    }
    return registryItem;
  }

  /**
   * moveItemIntoFinalQueue.
   * 
   * @param item
   *          The item.
   */
  private void moveItemIntoFinalQueueIfRequired (final RegistryItem item)
  {
    final IWorkItem workItem = item.getWorkItem();
    assert workItem != null: "The current item must not be null";
    // Items that are not in a done status stay registered.
    if (workItem.getStatus().isDoneStatus())
    {
      DfLogger.debug(this, "DM_INDEX_AGENT_FINALIZED_ITEM", new String []
      { workItem.getObjectId(), workItem.getStatus().toString() }, null);
      // The object id is freed before the pending item is activated.
      m_registry.remove(workItem.getObjectId());
      m_finalizationQueue.put(workItem);

      // Pending operation...
      workItem.activatePendingItem();
    }
  }

  // ////////
  // RegistryItem.
  private static class RegistryItem
  {
    public RegistryItem (final IWorkItem workItem, final ItemStatus status)
    {
      init(workItem);
    }

    public RegistryItem (final IWorkItem workItem, final ItemStatus status, final String msg)
    {
      init(workItem);
    }

    private void init (final IWorkItem workItem)
    {
      m_workItem = workItem;
    }

    public IWorkItem getWorkItem ()
    {
      return m_workItem;
    }

    public void setWorkItem (final IWorkItem workItem)
    {

      m_workItem = workItem;
    }

    IWorkItem m_workItem = null;
  }

  // ////////////////
  // Static members.
  public final static String STATS_COUNTER_SIZE = "Size";
  public final static String STATS_COUNTER_TOTAL_INDEXED_COUNT = "Indexed Count";
  public final static String STATS_COUNTER_INDEXED_WITH_ERROR_COUNT = "Errors Count";
  public final static String STATS_COUNTER_INDEXED_WITH_FILTERED_COUNT = "Filtered Count";
  public final static String STATS_COUNTER_WARNING_COUNT = "Warnings Count";
  public final static String STATS_COUNTER_INDEX_UPDATE_TIME = "Index Update Time";
  public final static String STATS_COUNTER_INDEXED_CONTENT_SIZE = "Indexed Content Size";
  public final static String STATS_COUNTER_LAST_UPDATE_TIMESTAMP = "Last Update TimeStamp";

  // ////////////////
  // Members.
  private final Map m_registry = new HashMap();

  private final AbstractQueue m_finalizationQueue;

  private long m_totalIndexedItemCount;

  private long m_filteredItemCount;

  private long m_totalIndexedItemWithErrorCount;

  private long m_warningCount;

  private long m_indexedContentSize;

  private long m_timeoutRunawayItem;

  private Calendar m_latestUpdateTime;

}
