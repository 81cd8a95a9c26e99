package com.seldevia.server.impl.fulltext.indexagent.queue;

/**
 * Immutable type to encapsulate all the information required to kill or
 * activate pending items.
 */
class PendingItemHandle implements IPendingItemHandle 
{
    /**
     * Keeps the priority the item arrived with. activate then requeues the pending item for m_id
     * on that same queue, and kill drops it from the manager.
     */
    PendingItemHandle(String id, PendingItemManager pendingItemManager, boolean isHighPriority)
    {
        m_id = id;
        m_pendingItemManager = pendingItemManager;
        m_isHighPriority = isHighPriority;
    }
    
    public void activate() {m_pendingItemManager.activatePendingItem(m_id, m_isHighPriority);}

    public void kill() { m_pendingItemManager.killPendingItem(m_id);}
    
    private final String m_id;
    private final PendingItemManager m_pendingItemManager;
    private final boolean m_isHighPriority;
}
