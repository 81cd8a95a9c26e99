package com.seldevia.server.impl.fulltext.indexagent.filter;

import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The default filters' settings, shared by the whole agent: the cabinets (by name), types and folders (by path)
 * whose objects are not indexed, read from the filter configuration, and the caches of the cabinet and folder ids
 * they stand for, each under its own lock (refreshed by the WatchDog).
 */
public class defaultFilters
{
    public static Vector<String> cabinetsToExclude = null;
    public static Vector<String> typesToExclude = null;
    public static Vector<String> foldersToExclude = null;

    /** Cabinet id to cabinet name of the excluded cabinets. */
    public static final Map<String, String> m_cabinetIDs = new HashMap<String, String>();
    /** Ids of the excluded folders. */
    public static final Vector<String> m_folderIDs = new Vector<String>();

    public static final ReentrantReadWriteLock m_cabinetCacheLock = new ReentrantReadWriteLock();
    public static final ReentrantReadWriteLock m_folderCacheLock = new ReentrantReadWriteLock();

    public defaultFilters()
    {
    }

    /** Fills the cabinet id cache when it is empty. */
    public void populateCabinetsIfNeeded(IDfSession session) throws DfException
    {
        m_cabinetCacheLock.writeLock().lock();
        try
        {
            if (m_cabinetIDs.isEmpty())
                m_cabinetIDs.putAll(getCabinets(session));
        }
        finally
        {
            m_cabinetCacheLock.writeLock().unlock();
        }
    }

    /** Fills the folder id cache when it is empty. */
    public void populateFoldersIfNeeded(IDfSession session) throws DfException
    {
        m_folderCacheLock.writeLock().lock();
        try
        {
            if (m_folderIDs.isEmpty())
                m_folderIDs.addAll(getFolderIds(session));
        }
        finally
        {
            m_folderCacheLock.writeLock().unlock();
        }
    }

    /** The id and name of each excluded cabinet that exists now. */
    public HashMap<String, String> getCabinets(IDfSession session) throws DfException
    {
        HashMap<String, String> result = new HashMap<String, String>();
        Vector<String> names = cabinetsToExclude;
        for (int i = 0; names != null && i < names.size(); i++)
        {
            IDfId id = session.getIdByQualification("dm_cabinet where object_name = '"
                    + names.get(i).replace("'", "''") + "'");
            if (!id.isNull())
                result.put(id.getId(), names.get(i));
        }
        return result;
    }

    /** The id of each excluded folder that exists now. */
    public Vector<String> getFolderIds(IDfSession session) throws DfException
    {
        Vector<String> result = new Vector<String>();
        Vector<String> paths = foldersToExclude;
        for (int i = 0; paths != null && i < paths.size(); i++)
        {
            IDfFolder folder = session.getFolderByPath(paths.get(i));
            if (folder != null)
                result.add(folder.getObjectId().getId());
        }
        return result;
    }
}
