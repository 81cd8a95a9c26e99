/*
 * Pages through dm_sysobject rows inside an r_modify_date window and hands each row's r_object_id
 * to an IFTEventSink, resuming from the last object seen. query builds DQL in runQuery from the
 * fields set by init; processBatch then walks the collection, writes up to batchSize ids, and
 * records the final row's id and date in m_lastId and m_lastDate, which getLastId and getLastDate
 * expose. With r_object_id order, the next call resumes through an "r_object_id >" condition. With
 * r_modify_date order, m_lastId instead drives a skip phase at the start of the collection. Each
 * call closes the collection it opened.
 */
package com.seldevia.server.impl.method.fulltext.migration;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

public class FTDateQuery {


    private String m_minDate = null;
    private IDfTime m_minDateTime = null;

    private String m_maxDate = null;
    private IDfTime m_maxDateTime = null;

    /**
     * Resume point for the next query; once a batch reads any row, processBatch replaces it with
     * that batch's last row id.
     */
    private String m_lastId = "0000000000000000";

    /**
     * When false, the select adds the (all) qualifier after dm_sysobject.
     */
    private boolean m_currentOnly = false;

    /**
     * Read only when m_objectOrder is r_modify_date, where it makes both sort keys descending.
     */
    private boolean m_reverseMode = false;
    /**
     * Only the exact value r_modify_date switches to date ordering; any other value, including
     * null, keeps ordering and paging by r_object_id.
     */
    private String  m_objectOrder = "r_object_id";

    /**
     * Stays null until a batch reads at least one row.
     */
    private String m_lastDate = null;

    private static final String DATE_PREFIX = "DATE('"; //$NON-NLS-1$
    private static final String DATE_SUFFIX = "', 'mm/dd/yyyy hh:mi:ss')"; //$NON-NLS-1$

    public FTDateQuery(String lastId, String minDate, String maxDate )
    {
        init(lastId, minDate, maxDate, false, false, "r_object_id");
    }

    public FTDateQuery(String lastId, String minDate, String maxDate, boolean currentOnly, boolean reverseMode, String objectOrder)
    {
        init(lastId, minDate, maxDate, currentOnly, reverseMode, objectOrder);
    }

    /**
     * Both DfTime fields are parsed here; m_maxDateTime is the bound that processBatch's skip
     * phase compares row dates against, while runQuery uses the raw strings.
     */
    private void init(String lastId, String minDate, String maxDate, boolean currentOnly, boolean reverseMode, String objectOrder)
    {
        m_lastId = lastId;
        m_minDate = minDate;
        m_maxDate = maxDate;
        m_currentOnly = currentOnly;
        m_reverseMode = reverseMode;

        m_objectOrder = objectOrder;

        m_minDateTime = new DfTime(m_minDate, "mm/dd/yyyy hh:mi:ss");
        m_maxDateTime = new DfTime(m_maxDate, "mm/dd/yyyy hh:mi:ss");
    }

    /**
     * Runs a fresh query on each call, so calling it again after a batch resumes from the updated
     * m_lastId.
     */
    public int query(IDfSession session, int batchSize, IFTEventSink eventSink) throws FTCreateEventsException
    {
        IDfCollection coll = runQuery(session);
        return processBatch(coll, batchSize, eventSink);
    }

    public String getLastId()
    {
        return m_lastId;
    }

    public String getLastDate()
    {
        return m_lastDate;
    }

    /**
     * Builds a new DfTime from the stored string on each call rather than returning m_minDateTime.
     */
    public IDfTime getMinDate()
    {
        return new DfTime(m_minDate, "mm/dd/yyyy hh:mi:ss");
    }

    public IDfTime getMaxDate()
    {
        return new DfTime(m_maxDate, "mm/dd/yyyy hh:mi:ss");
    }

    private static String escapeQuotes(String value)
    {
        // doubles single quotes so the value stays inside its DQL string literal
        return value == null ? null : value.replace("'", "''");
    }

    private IDfCollection runQuery(IDfSession session) throws FTCreateEventsException
    {
        if (session == null)
        {
            throw FTCreateEventsException.dateQueryException("Null session parameter provided", null);
        }

        IDfCollection coll = null;
        IDfQuery query = new DfQuery();

        StringBuffer sb = new StringBuffer();

        sb.append("select r_object_id, r_modify_date from dm_sysobject "); //$NON-NLS-1$

        if (!m_currentOnly)
        {
            sb.append("(all) "); //$NON-NLS-1$
        }

        String connectorStr = "where "; //$NON-NLS-1$

        // A null, empty or "nulldate" min date leaves out the lower bound, so connectorStr is
        // still "where" for the next clause.
        if (m_minDate != null && m_minDate.length() > 0 && !m_minDate.equals("nulldate"))
        {
            sb.append(connectorStr);
            connectorStr = " and ";

            sb.append("r_modify_date >= ");
            sb.append(DATE_PREFIX);
            sb.append(escapeQuotes(m_minDate));
            sb.append(DATE_SUFFIX);
        }


        boolean objectIdOrder = true;
        if (m_objectOrder != null && m_objectOrder.equals( "r_modify_date" ))
        {
            objectIdOrder = false;
        }


        // Example with r_object_id order and both bounds set: the text reads "where r_modify_date
        // >= DATE('<min>', ...) and r_modify_date < DATE('<max>', ...) and r_object_id >
        // '<lastId>' order by r_object_id".
        if (m_maxDate != null && m_maxDate.length() > 0 && !m_maxDate.equals("nulldate"))
        {
            sb.append(connectorStr);
            connectorStr = " and ";

            //if order by r_object_id, necessary to be "<".  Otherwise "<=".
            if (objectIdOrder)
            {
                sb.append("r_modify_date < ");
            }
            else
            {
                sb.append("r_modify_date <= ");
            }
            sb.append(DATE_PREFIX);
            sb.append(escapeQuotes(m_maxDate));
            sb.append(DATE_SUFFIX);
        }

        // In date order the where clause has no id condition, so every call restarts at the
        // window's first row and processBatch must skip what was already written.
        if ( objectIdOrder )
        {
            //objectIdOrder - lastId only applies here
            sb.append(connectorStr);
            connectorStr = " and ";
            sb.append("r_object_id > '"); //$NON-NLS-1$
            sb.append(escapeQuotes(m_lastId));
            sb.append("' "); //$NON-NLS-1$
        }

        // Date order sorts by r_modify_date and then r_object_id, so rows sharing a date come out
        // in id order; m_reverseMode adds desc to both keys.
        if ( objectIdOrder )
        {
            sb.append("order by ");
            sb.append("r_object_id"); //$NON-NLS-1$
            sb.append(" "); //$NON-NLS-1$
        }
        else
        {
            sb.append("order by ");
            sb.append("r_modify_date"); //$NON-NLS-1$
            sb.append(" ");

            if ( m_reverseMode )
            {
                sb.append("desc ");
            }

            sb.append(", "); //$NON-NLS-1$
            sb.append("r_object_id"); //$NON-NLS-1$
            sb.append(" ");

            if ( m_reverseMode )
            {
                sb.append("desc ");
            }

        }


        String dql = sb.toString();

        query.setDQL(dql);

        FTCreateEventsJob.writeOutput("Query begin: " + query.getDQL());
        try
        {
            // Runs as a read query; a DfException is rethrown carrying the DQL text.
            coll = query.execute(session, IDfQuery.DF_EXECREAD_QUERY);
        }
        catch (DfException e)
        {
            throw FTCreateEventsException.dateQueryException(query.getDQL(), e);
        }

        FTCreateEventsJob.writeOutput("Query end");
        return coll;
    }

    /**
     * Returns how many ids went to eventSink, at most batchSize; when batchSize is zero or below,
     * the first written row already meets the check, so one id is written before the loop breaks.
     */
    private int processBatch(IDfCollection coll, int batchSize, IFTEventSink eventSink) throws FTCreateEventsException
    {

        int count = 0;

        //When paging by r_modify_date, must skip the 'skipTo' r_object_id
        //prior to writing to eventSink.

        boolean skipping = false;

        // Skipping applies only in date order, and only when m_lastId differs from the literal the
        // field starts with, that is, after a batch or when the caller supplied a resume id.
        if ( "r_modify_date".equals( m_objectOrder ) && ! "0000000000000000".equals( m_lastId ))
        {
            skipping = true;
        }

        try
        {
            IDfId sysObjectId = DfId.DF_NULLID;
            IDfTime modifyDate = DfTime.DF_NULLDATE;

            while (coll.next())
            {
                // Every fetched row, skipped or written, updates sysObjectId and modifyDate, so
                // the values saved after the loop describe the last row read.
                sysObjectId = coll.getId("r_object_id");
                modifyDate = coll.getTime("r_modify_date");
                FTCreateEventsJob.writeOutput("Query result: " + sysObjectId.getId() + " " + modifyDate.asString("mm/dd/yyyy hh:mi:ss") );

                //Now compare modifyDate to hwm.maxDate.
                //If they're the same, keep skipping until you hit
                //an object with id lower than skipToId.

                if ( skipping )
                {
                     FTCreateEventsJob.writeOutput("skipping");

                    // Skipping ends at the first row dated before m_maxDateTime or, for a row at
                    // or after it, at the first row whose id string sorts below m_lastId; example:
                    // ids c, b, a at the max date with m_lastId b: c is skipped, b is skipped
                    // because compareTo gives 0, and a is written; skipping never turns back on.
                    int result = modifyDate.compareTo( m_maxDateTime );

                    if ( result < 0 )
                    {
                        //We are before (in time) the hwm maxDate.  We are done skipping
                        skipping = false;
                    }
                    else
                    {
                        String idStr = sysObjectId.toString();
                        int result2 = idStr.compareTo(m_lastId);

                        if ( result2 < 0 )
                        {
                            //we are past the skipToId, so we are done skipping
                            skipping = false;
                        }
                    }
                }

                if ( skipping )
                {
                    //still before the skipToId
                    continue;
                }

                //we have hit the skipToId, now write every object in the collection
                eventSink.writeEvent(sysObjectId);

                count += 1;

                // The break leaves unread rows in the collection; the finally block still closes
                // it.
                if (count >= batchSize)
                {
                    break;
                }
            }
            FTCreateEventsJob.writeOutput("Created " + count + " events or dmi_queue_item objects (Batch Size used was " + batchSize + ").");

            // DF_NULLID is compared by reference, so when the collection returned no rows m_lastId
            // and m_lastDate keep their previous values.
            if (sysObjectId != DfId.DF_NULLID)
            {
                m_lastId = sysObjectId.getId();
                m_lastDate = modifyDate.asString("mm/dd/yyyy hh:mi:ss");
            }
        }
        catch (DfException e)
        {
            throw FTCreateEventsException.makeUnexpectedDfExceptionException("Reading date query collection", e);
        }
        finally
        {

            // The close runs whether reading succeeded or threw, and a close failure is also
            // turned into FTCreateEventsException.
            if (coll != null)
            {
                try
                {
                    coll.close();
                }
                catch (DfException e)
                {
                    throw FTCreateEventsException.makeUnexpectedDfExceptionException("Closing query collection", e);
                }
            }
        }

        return count;
    }

}
