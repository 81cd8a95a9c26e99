/*
 * Holds a two-level FIFO of prep work items. Producers call put or putWithPriority, which go
 * through PendingItemManager, so an item reaches the queue only once no other item for its id is
 * active. Consumers call take, which empties the high-priority queue before the normal one.
 * Capacity and low-water percentage come from configuration and are passed to AbstractQueue along
 * with the sensor. onPut and onTake keep the base class counts up to date. The ActiveItemRegistry
 * object serves as the lock for both queues.
 */
package com.seldevia.server.impl.fulltext.indexagent.queue;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.context.Context;

/**
 * Queue with thread coordination mechanisms for coordinating the producers
 * and consumers of prep work items.
 */
public final class PrepQueue extends AbstractQueue implements IWorkQueue
{
    public PrepQueue(IQueueSensor sensor, ActiveItemRegistry activeItemRegistry)
    {
        super(Context.getInstance().getConfig().getPrepQSize(),
              Context.getInstance().getConfig().getPrepQLowPercentage(),
              sensor
             );
        // The manager receives this queue so it can call putImpl once an item is allowed to become
        // active.
        m_pendingItemManager = new PendingItemManager(this,activeItemRegistry);
        m_activeItemRegistry = activeItemRegistry;
    }
    
    /**
      * This method is for all regular items.
     */
    public void put(IWorkItem item)
    {
        m_pendingItemManager.add(item,false);
    }
    
    /**
      * This method is for high priority items.
     */
    public void putWithPriority(IWorkItem item)
    {
        m_pendingItemManager.add(item,true);
    }

    /**
     * This method is for pending items.
     */
    void putImpl(IWorkItem item, boolean isHighPriority)
    {
        // Items are appended at the tail, so each queue keeps arrival order.
        if (isHighPriority) {
            if (DfLogger.isDebugEnabled(this)) {
                DfLogger.debug(this, "Put with priority item {0}", new String[] { item.toString() }, null);
            }
            m_highPriorityQueue.addLast(item);
        } else {
            if (DfLogger.isDebugEnabled(this)) {
                DfLogger.debug(this, "Put item {0}", new String[] { item.toString() }, null);
            }
            m_normalQueue.addLast(item);
        }
        // onPut is called only after the item has been added.
        onPut();
    }
    
    public IWorkItem take()
    {
        IWorkItem item = null;
        
        // This is the same lock that PendingItemManager.add holds, so a take cannot interleave
        // with an insertion made there.
        synchronized(m_activeItemRegistry) {
            if (!m_highPriorityQueue.isEmpty()) {
                item = m_highPriorityQueue.removeFirst();
            } else {
                // Returns null when both queues are empty, and onTake is then skipped.
                item = m_normalQueue.removeFirst();
            }
            if (item !=null) {
                onTake(); 
                if (DfLogger.isDebugEnabled(this)) {
                    DfLogger.debug(this, "Take item {0}", new String[] { item.toString() }, null);
                }
            }
        }
        
        return item;
     }

    public int size()
    {
        int size;
        synchronized(m_activeItemRegistry) {
            // The total is taken under the lock so both sizes come from the same moment.
            size = m_highPriorityQueue.size() + m_normalQueue.size();
        }
        return size;
    }

    /** Internal queues. */
    private final Queue m_normalQueue = new Queue();
    private final Queue m_highPriorityQueue = new Queue();
    private final PendingItemManager  m_pendingItemManager; 
    private final ActiveItemRegistry m_activeItemRegistry;
}
