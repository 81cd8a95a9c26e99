/*
 * Stand-in for the inbox service (IInbox): the workitems of a repository as workflow tasks.
 */
package stub.repository;

import com.seldevia.fc.client.DfIdNotFoundException;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.services.workflow.inbox.IInbox;
import com.seldevia.services.workflow.inbox.IWorkflowTask;

public class InboxService implements IInbox
{
    private final IDfSessionManager m_sessionManager;
    private String m_docbaseName;

    public InboxService(IDfSessionManager sessionManager)
    {
        m_sessionManager = sessionManager;
    }

    public void setDocbase(String docbaseName)
    {
        m_docbaseName = docbaseName;
    }

    public IWorkflowTask getWorkflowTask(IDfId workitemId, boolean flag) throws DfException
    {
        IDfPersistentObject o;
        try
        {
            o = m_sessionManager.getSession(m_docbaseName).getObject(workitemId);
        }
        catch (DfIdNotFoundException e)
        {
            return null;
        }
        if (!(o instanceof Workflows.Workitem))
            return null;
        final Workflows.Workitem workitem = (Workflows.Workitem) o;
        return new IWorkflowTask() {
            private IDfList m_ports;

            public int getRuntimeState() throws DfException
            {
                return workitem.getRuntimeState();
            }

            public void acquire() throws DfException
            {
                workitem.acquire();
            }

            public void setNextActivitiesByPortNames(IDfList portNames)
            {
                m_ports = portNames;
            }

            public void completeTask() throws DfException
            {
                if (m_ports != null)
                    workitem.selectPorts(m_ports);
                workitem.complete();
            }
        };
    }
}
