package com.seldevia.server.impl.fulltext.indexagent.queue;

import java.util.LinkedList;

/**
 * Not synchronized. PrepQueue relies on callers holding the registry lock around its use.
 */
public final class Queue
	{
	public int	size()
		{
		return m_list.size();
		}

	public void addLast(IWorkItem workItem)
		{
		m_list.addLast(workItem);
		}

	// Returns removed item or (null) if the queue is empty.
	public IWorkItem	removeFirst()
		{
		// An empty queue returns null instead of the NoSuchElementException that LinkedList would
		// throw.
		if (size() < 1)
			return null;

		return (IWorkItem) m_list.removeFirst();
		}

	public boolean isEmpty()
		{
		return m_list.isEmpty();
		}

	// Internal list. Backing type for this list must maintain a stable list
	// order (even while items are removed) and not auto-sort elements. For
	// example a Vector maintains a stable list order but a SortedSet wouldn't.
	private LinkedList m_list = new LinkedList();
	}
