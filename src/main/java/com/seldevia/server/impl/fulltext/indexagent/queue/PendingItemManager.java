/*
 * Allows one active work item per object id and holds later arrivals for that id in a pending map,
 * one entry per id. A later item for the same id is merged into the existing pending entry. When
 * an item moves between collections, a DELETE extra step is created and run before the item. The
 * active item holds a PendingItemHandle; calling its activate comes back to activatePendingItem,
 * which queues the next extra step or the pending item itself. All decisions in add are made while
 * holding the ActiveItemRegistry lock, which PrepQueue also holds in take and size.
 */
package com.seldevia.server.impl.fulltext.indexagent.queue;

import com.seldevia.fc.common.DfLogger;

import java.util.HashMap;

/**
 * Class that encapsulates the "pending items" conditional logic.
 */
public class PendingItemManager
{
    PendingItemManager(PrepQueue prepQueue, ActiveItemRegistry activeItemRegistry)
    {
        m_prepQueue = prepQueue;
        m_activeItemRegistry = activeItemRegistry;
    }

    private IWorkItem createRemoveFromCollectionItem(IWorkItem parent, boolean addToParent, String priorCollectionName, String newCollectionName)
    {
        // The DELETE step records both collection names and its parent; when it is added to the
        // parent, activatePendingItem removes it later, otherwise the caller must make it active.
        ExtraStepWorkItem eswi = new ExtraStepWorkItem(ItemOperation.DELETE,priorCollectionName,newCollectionName,parent);
        if (addToParent) {
            parent.addExtraStep(eswi);
        }
        return eswi; 
    }
    
    private void establishFirstPendingItem(IWorkItem pendingItem, IWorkItem activeItem,  boolean isHighPriority)
    {
        // The handle holds the object id, this manager and the priority, so the active item can
        // later activate or kill exactly this pending entry.
        PendingItemHandle pih = new PendingItemHandle(pendingItem.getObjectId(),this,isHighPriority);
        activeItem.registerPendingItem(pih);
        // Keyed by object id, so a later add for the same id finds this entry; put replaces any
        // previous entry for the id.
        m_pendingItems.put(pendingItem.getObjectId(),pendingItem);
    }
    
    private void setActive(final IWorkItem item, final boolean isHighPriority)
    {
        final Object o = m_activeItemRegistry.registerActiveItem(item);
        // registerActiveItem's return value is expected to be null, meaning the id was not active
        // before it is queued.
        assert o == null;
        m_prepQueue.putImpl(item,isHighPriority);
    }
    
    void add(IWorkItem item, boolean isHighPriority)
    {
        boolean isMove = false;

        /* handle the case of moved item */
        if (item.getOperation() != ItemOperation.DELETE) {
            // Example: an ADD item with prior "c1" and current "c2" is a move; a null prior name,
            // or a prior name equal to the current one, is not.
            if (item.getPriorCollectionName() != null && !item.getPriorCollectionName().equals(item.getCurrentCollectionName())) {
                assert(item.getOperation() == ItemOperation.ADD);
                isMove = true;
            }
        }
        
        // The registry lookup, the pending-map check and the queue insertion happen as one step
        // relative to PrepQueue.take, which holds the same lock.
        synchronized(m_activeItemRegistry) {
            IWorkItem activeItem = m_activeItemRegistry.getActiveItem(item.getObjectId());
            IWorkItem pendingItem = (IWorkItem) m_pendingItems.get(item.getObjectId());
            
            // With nothing active for this id, the item goes straight onto the prep queue.
            if (activeItem == null && !isMove) {
                assert pendingItem == null;
                if (DfLogger.isDebugEnabled(this)) {
                    DfLogger.debug(this, "DM_PENDING_ITEM_MANAGER_ACTIVE_ADD", new String[] { item.toString() }, null);
                }
                setActive(item,isHighPriority); 
            }
                
            else if (activeItem == null && isMove) {
                // The DELETE step becomes the active item and the moved item waits behind it, so
                // removal from the prior collection runs before the add.
                assert pendingItem == null;
                final IWorkItem moveItem = createRemoveFromCollectionItem(item, false, item.getPriorCollectionName(), item.getCurrentCollectionName());
                if (DfLogger.isDebugEnabled(this)) {
                    DfLogger.debug(this, "DM_PENDING_ITEM_MANAGER_ACTIVE_MOVE", new String[] { item.toString(),moveItem.toString() }, null);
                }
                establishFirstPendingItem(item,moveItem,isHighPriority);
                setActive(moveItem,isHighPriority);
            }
            

            else if (pendingItem == null && !isMove) {
                if (DfLogger.isDebugEnabled(this)) {
                    DfLogger.debug(this, "DM_PENDING_ITEM_MANAGER_PENDING_ADD", new String[] { item.toString() }, null);
                }
                establishFirstPendingItem(item, activeItem, isHighPriority);
            }

            else if (pendingItem == null && isMove) {
                // The item waits behind the active one, and the DELETE step is attached to the
                // item, so on activation the step is queued before the item.
                establishFirstPendingItem(item, activeItem, isHighPriority);
                final IWorkItem moveItem= createRemoveFromCollectionItem(item, true, item.getPriorCollectionName(), item.getCurrentCollectionName());
                if (DfLogger.isDebugEnabled(this)) {
                    DfLogger.debug(this, "DM_PENDING_ITEM_MANAGER_PENDING_MOVE", new String[] { item.toString(),moveItem.toString(),String.valueOf(pendingItem) }, null);
                }
            }
                
            else if (pendingItem != null && !isMove) {
                if (DfLogger.isDebugEnabled(this)) {
                    DfLogger.debug(this, "DM_PENDING_ITEM_MANAGER_PENDING_MERGE", new String[] { item.toString(), pendingItem.toString() }, null);
                }
                // The incoming item is not queued itself; its content is merged into the existing
                // pending entry.
                pendingItem.mergeWorkItem(item);
            }

            else if (pendingItem != null && isMove) {
                // The DELETE step goes onto the pending item's extra-step list before the merge,
                // so it runs ahead of the merged item.
                final IWorkItem moveItem = createRemoveFromCollectionItem(pendingItem, true, item.getPriorCollectionName(), item.getCurrentCollectionName());
                pendingItem.mergeWorkItem(item);
                if (DfLogger.isDebugEnabled(this)) {
                    DfLogger.debug(this, "DM_PENDING_ITEM_MANAGER_PENDING_MERGE_MOVE", new String[] { item.toString(),  moveItem.toString(), pendingItem.toString() }, null);
                }
            }
        }
    }

    /**
     * Example: a pending item with one DELETE step is activated twice, first queuing the step with
     * the item re-pended behind it, then, when that step's handle fires, queuing the item itself.
     */
    void activatePendingItem(String id, boolean isHighPriority)
    {
        final IWorkItem pendingItem = (IWorkItem) m_pendingItems.get(id);
        final IWorkItem extraStep= pendingItem.getAndRemoveNextExtraStepWorkItem();
        if (extraStep == null) {
            if (DfLogger.isDebugEnabled(this)) {
                DfLogger.debug(this, "DM_PENDING_ITEM_MANAGER_ACTIVATE_PENDING", new String[] { pendingItem.toString() }, null);
            }
            // The entry is removed before the item is made active, so a later add for the id sees
            // the item as active rather than pending.
            m_pendingItems.remove(id);
            setActive(pendingItem,isHighPriority);
        } else {
            if (DfLogger.isDebugEnabled(this)) {
                DfLogger.debug(this, "DM_PENDING_ITEM_MANAGER_ACTIVATE_MOVE", new String[] { pendingItem.toString(), extraStep.toString() }, null);
            }
            // The item stays in the map under a new handle held by the step, so each extra step
            // runs in turn before the item does.
            establishFirstPendingItem(pendingItem,extraStep,isHighPriority);
            setActive(extraStep,isHighPriority);
        }
    }
    
    void killPendingItem(String id) 
    {
        // The removed item is not queued, and any extra steps it still holds are discarded with
        // it.
        final IWorkItem pendingItem = (IWorkItem) m_pendingItems.remove(id);
        if (DfLogger.isDebugEnabled(this)) {
            DfLogger.debug(this, "DM_PENDING_ITEM_MANAGER_KILL_PENDING", new String[] { pendingItem.toString() }, null);
        }
    }

    private final PrepQueue m_prepQueue;
    private final ActiveItemRegistry m_activeItemRegistry;
    /**
     * Maps object id to the pending IWorkItem; add reads and changes it under the registry lock.
     */
    private final HashMap m_pendingItems = new HashMap();
}
