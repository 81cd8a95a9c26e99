/*
 * Returns SKIP when any value of the object's repeating i_folder_id is among the cached excluded
 * folder ids of defaultFilters, and INDEX otherwise. It reads the cache under its read lock.
 */
package com.seldevia.server.impl.fulltext.indexagent.filter;

import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.indexagent.DfCustomIndexFilterAction;
import com.seldevia.fc.indexagent.IDfCustomIndexFilter;

/**
 * Default index filter: skips the objects linked into an excluded folder (defaultFilters.foldersToExclude).
 */
public class defaultFolderFilterAction implements IDfCustomIndexFilter, IDfModule
{
    public DfCustomIndexFilterAction getCustomIndexAction(IDfPersistentObject object) throws DfException
    {
        // Objects that have no i_folder_id attribute are indexed without touching the cache.
        if (!object.hasAttr("i_folder_id"))
            return DfCustomIndexFilterAction.INDEX;
        defaultFilters.m_folderCacheLock.readLock().lock();
        try
        {
            // One matching folder is enough: an object linked into two folders, one of them
            // excluded, is skipped. An object with no folder values falls through to INDEX.
            for (int i = 0; i < object.getValueCount("i_folder_id"); i++)
                if (defaultFilters.m_folderIDs.contains(object.getRepeatingString("i_folder_id", i)))
                    return DfCustomIndexFilterAction.SKIP;
            return DfCustomIndexFilterAction.INDEX;
        }
        finally
        {
            defaultFilters.m_folderCacheLock.readLock().unlock();
        }
    }
}
