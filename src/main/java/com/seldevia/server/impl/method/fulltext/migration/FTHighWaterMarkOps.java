/*
 * Keeps the job's progress in one dmi_queue_item, the high water mark: actual_start_date holds the
 * window's max date, router_id the last object id events were made for, and date_sent is the
 * default min date. The constructor locates that item. readHighWaterMarkAttrs then fills in any
 * dates the job arguments left null and returns the resume id, and the update methods write
 * router_id or actual_start_date back with save. The expected order is constructor, then
 * readHighWaterMarkAttrs, then the updates, because m_minDate and m_maxDate are complete only
 * after the read.
 */
package com.seldevia.server.impl.method.fulltext.migration;

import com.seldevia.fc.client.IDfQueueItem;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FTHighWaterMarkOps
{

	private String       m_highWaterMarkId = null;
	private String       m_minDate = null;
	private String       m_maxDate = null;
	private IDfQueueItem m_highWaterMark   = null;
	private static final String HIGH_WATER_MARK_ITEM_NAME   = "Full-text re-index high water mark"; //$NON-NLS-1$
	/**
	 * Matches only items with this item_name whose task_state is done.
	 */
	private static final String HIGH_WATER_MARK_QUALIFICATION = "dmi_queue_item" +
	 " where item_name='" + HIGH_WATER_MARK_ITEM_NAME + "' and task_state='done'"; //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Formats month/day/year with 24-hour time, in the layout that later goes to DfTime with the
	 * mm/dd/yyyy hh:mi:ss pattern.
	 */
	private static final SimpleDateFormat s_timeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"); //$NON-NLS-1$

	/**
	 * Argument dates may be null; readHighWaterMarkAttrs later resolves a null date from the queue
	 * item.
	 */
	public FTHighWaterMarkOps(FTCreateEventsJobArgs args, IDfSession session) throws FTCreateEventsException
	{
	    m_highWaterMarkId = args.getHighWaterMarkId();
	    m_maxDate = args.getMaxDate();
	    m_minDate = args.getMinDate();
	    fetchHighWaterMark(session);
	}

	public String getHighWaterMarkId()
	{
	    return m_highWaterMarkId;
	}

	public String getMinDate()
	{
	    return m_minDate;
	}

	public String getMaxDate()
	{
	    return m_maxDate;
	}

	private void fetchHighWaterMark(IDfSession session) throws FTCreateEventsException
	{

	    // Without an explicit id, ordering by date_sent desc puts the newest done mark first among
	    // the matches.
	    String qualification = HIGH_WATER_MARK_QUALIFICATION + " order by date_sent desc"; //$NON-NLS-1$

        if (m_highWaterMarkId != null && m_highWaterMarkId.length() > 0)
        {
        	// A supplied id replaces the item_name and task_state filters entirely; its quotes are
        	// doubled so it stays inside the DQL literal.
        	qualification = "dmi_queue_item" + " where r_object_id = '" +  m_highWaterMarkId.replace("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$
        }

		try {
			m_highWaterMark = (IDfQueueItem)
				session.getObjectByQualification(qualification);

			if (m_highWaterMark == null)
			{
			    throw FTCreateEventsException.noWaterMarkException(qualification);
			}

			// Overwrites the configured id with the found object's id, which the update methods
			// then use in their messages.
			m_highWaterMarkId = m_highWaterMark.getObjectId().getId();
			FTCreateEventsJob.writeOutput("Located High Water Mark dmi_queue_item '" +
			m_highWaterMarkId + "' as the most recent one that was marked complete."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (DfException e)
		{
		    throw FTCreateEventsException.waterMarkException("while fetching", e); //$NON-NLS-1$
	    }

		return;
	}

	/**
	 * Returns router_id as a string. A null router_id marks a new iteration: the max date defaults
	 * to now and is saved into actual_start_date. A later run that finds router_id set reads that
	 * saved date back, so the window's upper bound stays fixed.
	 */
	public String readHighWaterMarkAttrs() throws FTCreateEventsException
	{

	    IDfId lastId;
		try {

		    if (m_minDate == null)
		    {
		        // date_sent fills the min date only when the arguments gave none.
		        IDfTime minDate = m_highWaterMark.getDateSent();

		        m_minDate = minDate.asString("mm/dd/yyyy hh:mi:ss" ); //$NON-NLS-1$
		        FTCreateEventsJob.writeOutput("min date from hwm: '" + m_minDate + "'."); //$NON-NLS-1$ //$NON-NLS-2$
		    }

		    lastId = m_highWaterMark.getRouterId();

			if (lastId.isNull())
			{
			    FTCreateEventsJob.writeOutput("High Water Mark dmi_queue_item has no router_id set, " +
			    		"hence it's a brand new iteration of this job."); //$NON-NLS-1$

			    if (m_maxDate== null)
			    {
			        m_maxDate = s_timeFormat.format(new Date());
			    }

			    // Saved at once, so that later runs of this iteration read the same max date from
			    // actual_start_date.
			    updateHighWaterMarkWithMaxDate();

			}
			else
			{
			    FTCreateEventsJob.writeOutput("Using the High Water Mark's router_id '" +
			    		lastId + "' as the last r_object_id for which an event was created."); //$NON-NLS-1$

			    if (m_maxDate == null)
			    {
			        IDfTime maxDate = m_highWaterMark.getActualStartDate();
			        FTCreateEventsJob.writeOutput("Using the High Water Mark's actual_start_date '" + maxDate.asString("mm/dd/yyyy hh:mi:ss" ) + "' as max_date");
			        m_maxDate= maxDate.asString("mm/dd/yyyy hh:mi:ss" ); //$NON-NLS-1$
			    }
			}
		}
		catch (DfException e)
		{
			throw FTCreateEventsException.waterMarkException("while reading router_id and actual_start_date attribute in" ,e); //$NON-NLS-1$
		}

		// When router_id is null, this returns the null id's string form as the resume id.
		return lastId.getId();

	}

	/**
	 * id is wrapped in new DfId, stored as router_id and saved immediately.
	 */
	public void updateHighWaterMarkWithLastId( String id )
	throws FTCreateEventsException
	{

		try {

		    if (m_highWaterMark == null)
		    {
		        throw FTCreateEventsException.noWaterMarkException("r_object_id=\'" + //$NON-NLS-1$
		        		m_highWaterMarkId + "\'");
		    }

		    //id is last-indexed-id

			FTCreateEventsJob.writeOutput("Done creating events.  Updating the " + //$NON-NLS-1$
					"High Water Mark \'" + m_highWaterMarkId + //$NON-NLS-1$
					"\', by setting the router_id to \'"+ id +"\'."); //$NON-NLS-1$

			m_highWaterMark.setId("router_id", new DfId(id));

			m_highWaterMark.save();

		}
		catch (DfException e)
		{
			throw FTCreateEventsException.waterMarkException(
					"updating lastId " + id + " in the router_id attribute in " + //$NON-NLS-1$ //$NON-NLS-2$
					"'" + m_highWaterMarkId  + "\'",e); //$NON-NLS-1$ //$NON-NLS-2$
	    }
	}

	private void updateHighWaterMarkWithMaxDate( )
	throws FTCreateEventsException
	{
	    updateHighWaterMarkWithMaxDate(m_maxDate);
	}

	/**
	 * dateString is parsed with the mm/dd/yyyy hh:mi:ss pattern and saved at once; the private
	 * overload passes m_maxDate.
	 */
	public void updateHighWaterMarkWithMaxDate( String dateString )
	throws FTCreateEventsException
	{
		try {

		    if (m_highWaterMark == null)
		    {
		        throw FTCreateEventsException.noWaterMarkException("r_object_id=\'" + //$NON-NLS-1$
		        		m_highWaterMarkId + "\'");
		    }

			FTCreateEventsJob.writeOutput("Updating High Water Mark '" + //$NON-NLS-1$
					m_highWaterMarkId + "', " + //$NON-NLS-1$
					"setting " + "actual_start_date" +  //$NON-NLS-1$
					" to  \'" + dateString + "\'."); //$NON-NLS-1$

			m_highWaterMark.setTime("actual_start_date", new DfTime(dateString, "mm/dd/yyyy hh:mi:ss"));
			m_highWaterMark.save();
		}
		catch (DfException e)
		{
			throw FTCreateEventsException.waterMarkException(
					"updating maxDate as " + dateString + " in " + //$NON-NLS-1$ //$NON-NLS-2$
					"actual_start_date" + " attribute",e); //$NON-NLS-1$
	    }
	}
}
