/*
 * Resolves a storage id to a full-text collection name and caches each answer. getCollection with
 * an IDfId first checks an in-memory map; on a miss, lookupCollection opens a session through the
 * shared Context session manager, reads the storage object's name and asks PartitionConfig for
 * that name's collection, which falls back to the default collection. The String overloads go
 * straight to PartitionConfig and are not cached.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

import com.seldevia.fc.client.DfIdNotFoundException;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.server.impl.fulltext.indexagent.connector.StorageIdNotFoundException;

import java.util.HashMap;

/** used to retrieve collection name based on a storage id */

public class PartitionLookup
{
	PartitionLookup(PartitionConfig partitionConfig, String docbase)
	{
		m_partitionConfig = partitionConfig;
		m_partitionLookup = new HashMap();
		m_docbase = docbase;
	}

	public String getDefaultCollection()
	{
		return m_partitionConfig.getDefaultCollection();
	}

	public String getCollection(String storageName)
	{
		return m_partitionConfig.getCollection(storageName);
	}

	public String getCollection(IDfId storageId, String idLabel, String taskSubject)
			throws StorageIdNotFoundException, DfException
	{   
		// A null id yields null rather than the default collection, and nothing is cached.
		if (storageId.isNull())
		{
			return null;
		}

		String collection = (String) m_partitionLookup.get(storageId);

		if (collection != null)
		{
			return collection;
		}

		// collection is always null here; lookupCollection overwrites it.
		return lookupCollection(storageId, collection, idLabel, taskSubject);

	}

	private String lookupCollection(IDfId storageId, String collection, String idLabel, String taskSubject)
			throws StorageIdNotFoundException, DfException
	{
		IDfSession session = null;
		IDfSessionManager sMgr = Context.getInstance().getSessionManager();
		try
		{
			session = sMgr.newSession(m_docbase);
			IDfPersistentObject store = session.getObject(storageId);
			String storageName = store.getString("name");
			collection = m_partitionConfig.getCollection(storageName);

			// Default-collection fallbacks are cached too, so later PartitionConfig changes are
			// not seen for that id.
			m_partitionLookup.put(storageId, collection);
			return collection;

		} catch (DfIdNotFoundException e)
		{
			// Nothing is cached on this path, so the next call for the same id queries again.
			throw StorageIdNotFoundException.makeBadStorageIdException(idLabel, taskSubject);
		} finally
		{
			if (session != null)
			{
				sMgr.release(session);
			}
		}

	}

	private String m_docbase;

	private HashMap m_partitionLookup;

	private PartitionConfig m_partitionConfig;
}
