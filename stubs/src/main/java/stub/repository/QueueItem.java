/*
 * Part of the stand-in for the repository client library: a dmi_queue_item object.
 */
package stub.repository;

import com.seldevia.fc.client.IDfQueueItem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

public class QueueItem extends PersistentObject implements IDfQueueItem
{
    QueueItem(Session session, Repository.Type type, String id, boolean isNew)
    {
        super(session, type, id, isNew);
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
}
