/*
 * Decides for each object whether it is indexed. It returns SKIP when the object's i_cabinet_id is
 * a key of the shared cabinet id cache in defaultFilters, and INDEX otherwise. The lookup holds
 * the cache's read lock so a refresh cannot change the map mid-lookup.
 */
package com.seldevia.server.impl.fulltext.indexagent.filter;

import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.indexagent.DfCustomIndexFilterAction;
import com.seldevia.fc.indexagent.IDfCustomIndexFilter;

/**
 * Default index filter: skips the objects of the excluded cabinets (defaultFilters.cabinetsToExclude).
 */
public class defaultCabinetFilterAction implements IDfCustomIndexFilter, IDfModule
{
    public DfCustomIndexFilterAction getCustomIndexAction(IDfPersistentObject object) throws DfException
    {
        // Objects without a cabinet id attribute are indexed without taking the lock.
        if (!object.hasAttr("i_cabinet_id"))
            return DfCustomIndexFilterAction.INDEX;
        String cabinetId = object.getString("i_cabinet_id");
        defaultFilters.m_cabinetCacheLock.readLock().lock();
        try
        {
            return defaultFilters.m_cabinetIDs.containsKey(cabinetId) ? DfCustomIndexFilterAction.SKIP
                    : DfCustomIndexFilterAction.INDEX;
        }
        finally
        {
            defaultFilters.m_cabinetCacheLock.readLock().unlock();
        }
    }
}
