package com.seldevia.server.impl.fulltext.indexagent.queue;

/**
 * Fixed set of states with a private constructor, so statuses can be compared with ==. Only
 * FAILED, WARNING, DONE and FILTERED report isDoneStatus true.
 */
public final class ItemStatus
	{
	// Public instances which represent all possible states. Second
	// param is used to indicate if this is (one of) the final states.
	public final static ItemStatus	ACQUIRED = new ItemStatus("acquired", false);
	public final static ItemStatus	EXPORT = new ItemStatus("exporting", false);
	public final static ItemStatus	EXPORTDONE = new ItemStatus("export done", false);
	public final static ItemStatus	INDEX = new ItemStatus("indexing", false);
	public final static ItemStatus	WAITING_CALLBACK = new ItemStatus("waiting index callback", false);

    public final static ItemStatus	FAILED = new ItemStatus("failed", true);
	public final static ItemStatus	WARNING = new ItemStatus("warning", true);
	public final static ItemStatus	DONE = new ItemStatus("done", true);
	public final static ItemStatus	FILTERED = new ItemStatus("filtered", true);

	/**
	 * The test markers and UNKNOWN are not done states, so an item left in one of them still
	 * counts as unfinished.
	 */
	public final static ItemStatus	TESTSTART = new ItemStatus("test start", false);
	public final static ItemStatus	TESTEND = new ItemStatus("test end", false);

	public final static ItemStatus	UNKNOWN = new ItemStatus("unknown", false);

	private ItemStatus(String stateTag, boolean isDoneStatus)
		{
		m_stateTag = stateTag;
		m_isDoneStatus = isDoneStatus;
		}

	public String	toString()
		{
		return m_stateTag;
		}

	public boolean isDoneStatus()
		{
		return m_isDoneStatus;
		}


	/**
	 * get current state's name
	 * @return state's name
	 */
	public String getTag(){
    	// Gives the same string as toString, e.g. "waiting index callback" for WAITING_CALLBACK.
    	return m_stateTag;
    }

	

	// These variables are set once on construction and not intended to change.
	private final String	m_stateTag;
	private final boolean	m_isDoneStatus;
	}
