/*
 * Turns each object id into a saved dmi_queue_item with event dm_save and that id as item_id. The
 * constructor opens the session used for this from the session manager, and deinit releases it.
 * Each writeEvent builds and saves one queue item.
 */
package com.seldevia.server.impl.method.fulltext.migration;

import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfQueueItem;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;

import java.util.Date;

public class FTDocbaseEventSink implements IFTEventSink
{

	private String m_queuePerson = null;

	private IDfSession m_session = null;
	private IDfSessionManager m_sMgr = null;

	private static final String EVENT_NAME = "dm_save"; //$NON-NLS-1$
	private static final int I_EVENT_FLAGS_CONTENT_CHANGE = 0x0010;
	private static final String DM_FULLTEXT_INDEX_USER = "dm_fulltext_index_user"; //$NON-NLS-1$

	/**
	 * name is passed to newSession. A null or empty queuePerson falls back to
	 * DM_FULLTEXT_INDEX_USER, which then becomes each queue item's name attribute.
	 */
	public FTDocbaseEventSink(IDfSessionManager sMgr, String name, String queuePerson )
	throws FTCreateEventsException
	{
	    m_sMgr = sMgr;

	    if (queuePerson != null && queuePerson.length() > 0)
	    {
	        m_queuePerson = queuePerson;
	    }
	    else
	    {
	        m_queuePerson = DM_FULLTEXT_INDEX_USER;
	    }

	    try {

	        m_session = m_sMgr.newSession(name);
	    }
		catch (DfServiceException e)
		{
		    throw FTCreateEventsException.newSessionException(name, e);
		}
	}

	public void writeEvent(IDfId objectId) throws FTCreateEventsException
	{
		try {

			IDfQueueItem queueItem = (IDfQueueItem) m_session.newObject("dmi_queue_item");

			queueItem.setString("name", m_queuePerson);

			// sign_off_user and task_state get a single space rather than being left unset, and
			// date_sent is the current time.
			queueItem.setString("sign_off_user", " "); //$NON-NLS-1$

			queueItem.setString("event", EVENT_NAME);

			queueItem.setString("task_state", " "); //$NON-NLS-1$

			queueItem.setTime("date_sent", new DfTime(new Date()));

			// set item id
			queueItem.setId("item_id", objectId);

			// set_flag for content reindex
			if (queueItem.hasAttr("i_event_flags"))
			{
			    // Set only when the object's type has i_event_flags, so the save still goes ahead
			    // where that attribute is absent.
			    queueItem.setInt("i_event_flags", I_EVENT_FLAGS_CONTENT_CHANGE);
			}

			queueItem.save();
		}
		catch (DfException e)
		{
			throw FTCreateEventsException.eventCreationException(objectId, e);
		}
	}

	/**
	 * Hands the session back to m_sMgr but leaves m_session pointing at it.
	 */
	public void deinit()
	{
		if (m_session != null)
		{
			m_sMgr.release(m_session);
		}
	}

}
