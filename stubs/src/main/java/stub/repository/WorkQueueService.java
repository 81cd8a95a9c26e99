/*
 * Stand-in for the work-queue service (IWorkQueueMgmt): the work queues (dmc_workqueue) of a repository. A queue's
 * open tasks are its workitems (a_wq_name) that are not finished; paused ones (state 3) are its suspended tasks.
 */
package stub.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workqueue.IWorkQueue;
import com.seldevia.services.workqueue.IWorkQueueMgmt;

public class WorkQueueService implements IWorkQueueMgmt
{
    private final IDfSessionManager m_sessionManager;
    private String m_docbaseName;

    public WorkQueueService(IDfSessionManager sessionManager)
    {
        m_sessionManager = sessionManager;
    }

    public void setDocbase(String docbaseName)
    {
        m_docbaseName = docbaseName;
    }

    private Session session() throws DfException
    {
        return (Session) m_sessionManager.getSession(m_docbaseName);
    }

    private static DfException error(String what, SQLException e)
    {
        return new DfException("Cannot " + what + ": " + e.getMessage(), e);
    }

    public IWorkQueue getWorkQueue(String queueName) throws DfException
    {
        final Session session = session();
        String id;
        try
        {
            PreparedStatement p = session.connection().prepareStatement(
                    "SELECT r_object_id FROM dmc_workqueue WHERE wq_name = ?");
            p.setString(1, queueName);
            ResultSet rs = p.executeQuery();
            if (!rs.next())
                return null;
            id = rs.getString(1);
        }
        catch (SQLException e)
        {
            throw error("read the work queue " + queueName, e);
        }
        final IDfPersistentObject queue = session.getObject(new DfId(id));
        final String name = queueName;
        return new IWorkQueue() {
            public IDfId getWQPolicyId() throws DfException
            {
                return queue.getId("wq_policy_id");
            }

            public String getWorkQueueAdmin() throws DfException
            {
                return queue.getString("wq_admin");
            }

            public int getTaskCount() throws DfException
            {
                return openTasks(session, name, "0, 1, 3, 4, 5, 6").size();
            }

            // The filter argument is ignored in this stub: every open task of the queue is raised
            // by the policy's increment, while the library uses the filter to narrow which tasks
            // are changed.
            public IDfList incrementTasksPriorities(boolean includeSuspended, Object filter) throws DfException
            {
                int increment = session.getObject(getWQPolicyId()).getInt("increment_priority");
                List tasks = openTasks(session, name, includeSuspended ? "0, 1, 3" : "0, 1");
                IDfList failed = new DfList();
                for (int i = 0; i < tasks.size(); i++)
                    try
                    {
                        IDfPersistentObject task = session.getObject(new DfId((String) tasks.get(i)));
                        task.setInt("r_priority", task.getInt("r_priority") + increment);
                        task.save();
                    }
                    catch (DfException e)
                    {
                        failed.appendString((String) tasks.get(i));
                    }
                return failed.getCount() == 0 ? null : failed;
            }
        };
    }

    /** The ids of the queue's workitems in the given states (a fixed list of numbers). */
    private static List openTasks(Session session, String queueName, String states) throws DfException
    {
        try
        {
            PreparedStatement p = session.connection().prepareStatement("SELECT r_object_id FROM dmi_workitem "
                    + "WHERE a_wq_name = ? AND r_runtime_state IN (" + states + ") ORDER BY r_object_id");
            p.setString(1, queueName);
            ResultSet rs = p.executeQuery();
            List result = new ArrayList();
            while (rs.next())
                result.add(rs.getString(1));
            return result;
        }
        catch (SQLException e)
        {
            throw error("read the tasks of work queue " + queueName, e);
        }
    }

    /**
     * The filter argument is ignored here too: only the queue names narrow the rows, unlike the
     * library, which also applies the filter.
     */
    public IDfCollection getHighestPriorityTasks(Object filter, IDfList queueNames) throws DfException
    {
        Object[] names = new Object[queueNames.getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = queueNames.getString(i);
        try
        {
            PreparedStatement p = session().connection().prepareStatement("SELECT r_object_id, a_wq_name, r_priority "
                    + "FROM dmi_workitem WHERE a_wq_name = ANY(?) AND r_runtime_state <> 2 ORDER BY r_priority DESC");
            p.setObject(1, names);
            return new Collection(p.executeQuery());
        }
        catch (SQLException e)
        {
            throw error("read the tasks of the work queues", e);
        }
    }
}
