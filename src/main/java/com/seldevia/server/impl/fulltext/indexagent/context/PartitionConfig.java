package com.seldevia.server.impl.fulltext.indexagent.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores references to collection names. The default collection is returned by default. The partition map will
 * return a user defined collection specific to each storage location.
 */

public class PartitionConfig
{
	public PartitionConfig()
	{
		m_partitionMap = new HashMap();

	}

	/**
	 * A second put for the same storage replaces its collection.
	 */
	public void put(String storage, String collection)
	{
		m_partitionMap.put(storage, collection);
	}

	public void setDefaultCollection(String collection)
	{
		m_defaultCollection = collection;
	}

	public String getDefaultCollection()
	{
		return m_defaultCollection;
	}

	/** get collection based on storage name */
	public String getCollection(String storageName)
	{
		// A storage with no entry falls back to the default, which stays null until
		// setDefaultCollection is called.
		String collection = (String) m_partitionMap.get(storageName);
		if (collection != null)
		{
			return collection;
		}

		return m_defaultCollection;
	}

	protected Map getPartitionMap()
	{
		return m_partitionMap;
	}

	private HashMap m_partitionMap;

	private String m_defaultCollection;
}
