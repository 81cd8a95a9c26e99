/*
 * Part of the stand-in for the repository client library: an inbox queue item (dmi_queue_item).
 */
package stub.repository;

import java.util.ArrayList;

import com.seldevia.fc.client.IDfQueueItem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

public class QueueItem extends PersistentObject implements IDfQueueItem
{
    QueueItem(Session session, Repository.Type type, String id, boolean isNew)
    {
        super(session, type, id, isNew);
        // a new item is unclaimed: the claim columns hold a single blank until the caller sets them
        if (isNew)
            for (String name : new String[] {"sign_off_user", "task_state", "dequeued_by"})
                ((Attr) m_attrs.get(name)).values.set(0, " ");
    }

    public IDfTime getDateSent() throws DfException
    {
        return getTime("date_sent");
    }

    public IDfId getRouterId() throws DfException
    {
        return getId("router_id");
    }

    public IDfTime getActualStartDate() throws DfException
    {
        return getTime("actual_start_date");
    }

    public String getEvent() throws DfException
    {
        return getString("event");
    }

    public String getTaskType() throws DfException
    {
        return getString("task_type");
    }

    public int findAttrIndex(String name)
    {
        return new ArrayList(m_attrs.keySet()).indexOf(name.toLowerCase());
    }
}
