package com.seldevia.server.impl.fulltext.indexagent.queue;

public final class ItemOperation implements Comparable
	{
	// Public instances which represent all possible states. First param only
	// used for toString output; second param is implicit priority of each item;
    // third param is the corresponding ftOperation (may be null)
	public final static ItemOperation	UPDATEMETADATA = new ItemOperation("updatemetadata", 1, "reindexmetadata");
	/**
	 * UPDATECOMPLETE and ADD share the "reindex" ftOperation, but they still compare unequal by
	 * weight.
	 */
	public final static ItemOperation	UPDATECOMPLETE = new ItemOperation("updatecomplete", 2, "reindex");
	public final static ItemOperation	ADD = new ItemOperation("add", 3, "reindex");
	/**
	 * DELETE has no ftOperation, so getFtOperation returns null for it and callers must handle
	 * that.
	 */
	public final static ItemOperation	DELETE = new ItemOperation("delete", 4, null);

	// third constructor param may be null for items that have no corresponding
    // ftOperation
	private ItemOperation(String stateTag, int weight, String ftOperation)
		{
		m_stateTag = stateTag;
		m_weight = weight;
		m_ftOperation = ftOperation;
		}

	public String getFtOperation()
		{
		return m_ftOperation;
		}

	public String	toString()
		{
		return m_stateTag;
		}

	/**
	 * Orders by weight only: UPDATEMETADATA < UPDATECOMPLETE < ADD < DELETE. A non-ItemOperation
	 * argument throws ClassCastException, and null throws NullPointerException.
	 */
	public int compareTo(Object o)
		{
		ItemOperation otherItemOperation = (ItemOperation) o;

		if (m_weight > otherItemOperation.m_weight)
			return 1;
		else
		if (m_weight == otherItemOperation.m_weight)
			return 0;
		else
			return -1;
		}

	// Immutable. These variables are set on creation/instantiation and not
	// intended to change.
	private final String	m_stateTag;
	private final int		m_weight;
	private final String    m_ftOperation;
	}
