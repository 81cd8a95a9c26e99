/*
 * Runs as a server method that scans every work queue returned by the wq_name query and compares
 * the highest task priority in each queue with the maximum priority of that queue's policy. When
 * the task priority is higher, it queues a notification on the job object. execute parses the
 * arguments, opens the report writer and a session, then hands control to processWorkQueues.
 * processWorkQueues calls processWorkQueue for each queue, and sendMaxThresholdNotification for
 * each breach. The report writer and the parsed arguments are instance fields that execute
 * assigns, so execute must run before the other public methods are called.
 */
package com.seldevia.server.impl.method.workflow.qm;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.server.impl.method.common.SessionManagerManager;
import com.seldevia.server.impl.method.report.IReportWriter;
import com.seldevia.server.impl.method.report.ReportFactory;
import com.seldevia.server.impl.method.workflow.WorkflowUtil;
import com.seldevia.services.workqueue.IWorkQueue;
import com.seldevia.services.workqueue.IWorkQueueMgmt;
import com.seldevia.services.workqueue.IWorkQueuePolicy;

import java.io.PrintWriter;
import java.util.Map;

/**
 * Job that notifies when the highest task priority of a work queue exceeds
 * the maximum priority of its work queue policy.
 */
public class PriorityNotification implements IDfMethod
{
    /**
     * Event label and notification priority passed to QmUtil.sendNotification, which hands them to
     * queue on the object found by the job id argument.
     */
    private static final String MAX_PRIORITY_EVENT_NAME = "Work Queue Priority Notification";
    private static final int MAX_PRIORITY_NOTIFICATION_PRIORITY = 1;
    private IReportWriter m_reportWriter;
    private PriorityNotificationJobArgs m_jobArgs;

    public int execute(Map args, PrintWriter writer) throws Exception
    {
        // Argument parsing runs before any report exists, so a missing or out-of-range
        // window_interval is thrown straight out of execute with nothing written to the report.
        m_jobArgs = new PriorityNotificationJobArgs(new DfMethodArgumentManager(args));

        try
        {
            ReportFactory rf = new ReportFactory();
            m_reportWriter = rf.getReport(
                    m_jobArgs.getDocbaseName(), m_jobArgs.getUserName(), "", m_jobArgs.getMethodTraceLevel(), m_jobArgs.getJobId(), writer);

            m_reportWriter.emitLineToReport("---------------------------------------");
            m_reportWriter.emitLineToReport(m_jobArgs.toString());
            m_reportWriter.emitLineToReport("---------------------------------------");
        }
        catch (Exception e)
        {
            // The writer is null here when getReport itself failed, so the error is only rethrown;
            // if a later header line failed, the message is emitted and the writer closed before
            // rethrowing.
            if (m_reportWriter != null)
            {
                m_reportWriter.emitLine("Failed to generate job report. Error: " + e.getMessage());
                m_reportWriter.close();
            }

            throw e;
        }

        IDfSession s = null;

        try
        {
            // The session is opened for the job's user with no password and is released in the
            // finally block even when processing fails.
            s = SessionManagerManager.getSession(m_jobArgs.getDocbaseName(), m_jobArgs.getUserName(), null, null);
            processWorkQueues(s);

            m_reportWriter.closeOut(true);
        }
        catch (Exception e)
        {
            // Any exception that escapes processWorkQueues ends here and execute still returns 0,
            // so success or failure is recorded only through closeOut(true) or closeOut(false).
            m_reportWriter.emitLineToReport("Error happened while processing job. Error: " + e.getMessage());
            m_reportWriter.closeOut(false);
            return 0;
        }
        finally
        {
            if (m_reportWriter != null)
            {
                m_reportWriter.close();
            }

            if (s != null)
            {
                SessionManagerManager.release(s);
            }
        }

        return 0;
    }

    /**
     * A DfException from one queue is reported and the loop moves on to the next queue. Failures
     * of the query or of the service lookup are outside that catch, so they reach execute, and the
     * collection is closed in finally either way.
     */
    public void processWorkQueues(IDfSession s) throws Exception
    {
        IDfCollection c = null;
        try
        {
            m_reportWriter.emitLine("Executing query to collect all work queues...");
            m_reportWriter.emitLineToReport("The query to collect work queues is:");
            m_reportWriter.emitLineToReport(QmUtil.WORKQUEUE_QUERY);

            //get a list of work queues
            c = WorkflowUtil.execQuery(
                    s,
                    QmUtil.WORKQUEUE_QUERY,
                    IDfQuery.DF_QUERY);
            
            // use local connection (to work queue manager service)

            IWorkQueueMgmt wqmgr = QmUtil.getWorkQueueService(m_jobArgs.getDocbaseName(), m_jobArgs.getUserName(), null);
            // Counts queues for which processWorkQueue returned true; a failed send is caught
            // inside sendMaxThresholdNotification, so it still counts.
            int count = 0;
            m_reportWriter.emitLine("Starting loop to process work queues...");
            // Start processing work queues
            while (c.next())
            {

                String queueName = c.getString("wq_name");

                m_reportWriter.emitLineToReport("---------------------------");
                m_reportWriter.emitLineToReport("Processing work queue " + queueName);

                try
                {
                    if (processWorkQueue(s, wqmgr, queueName))
                    {
                        count++;
                    }
                }
                catch (DfException e)
                {
                    m_reportWriter.emitLineToReport("Error happened while processing work queue " +
                            queueName + ". Error: " + e.getMessage());
                }
            }
            m_reportWriter.emitLineToReport("---------------------------");
            m_reportWriter.emitLine("Ending loop to process work queues...");
            m_reportWriter.emitLineToReport("The total number of work queues whose highest priority " +
                    "has exceeded the maximum threshold is: " + count);
        }
        finally
        {
            WorkflowUtil.closeCollection(c);
        }
    }

    /**
     * Returns true only when a breach was found, and a null at any step of the queue, policy id
     * and policy chain is reported and returns false. DfExceptions from lookups before the try
     * reach the caller's per-queue catch, while anything thrown once the task collection is open
     * is reported here and swallowed.
     */
    private boolean processWorkQueue(IDfSession s, IWorkQueueMgmt wqmgr, String queueName)
            throws DfException
    {
        IWorkQueue wq = wqmgr.getWorkQueue(queueName);
        if (wq == null)
        {
            m_reportWriter.emitLineToReport("Got a null value when trying to retrieve work queue.");
            return false;
        }

        IDfId policyId = wq.getWQPolicyId();
        if (policyId == null)
        {
            m_reportWriter.emitLineToReport("Got a null value when trying to retrieve the work queue " +
                    "policy id from the work queue.");
            return false;
        }

        IWorkQueuePolicy wqp = (IWorkQueuePolicy) s.getObject(policyId);
        if (wqp == null)
        {
            m_reportWriter.emitLineToReport("Got a null value when trying to retrieve the work queue policy.");
            return false;
        }

        // Unlike the threshold job, a max priority of 0 gets no special handling: with max 0, any
        // top task priority of 1 or more triggers a notification.
        int maxPriority = wqp.getMaxPriority();
        m_reportWriter.emitLineToReport("Max priority specified in the work queue policy: " + maxPriority);

        boolean result = false;
        int maxTaskPriority = 0;
        // list of string elements
        IDfList wqNames = QmUtil.getList(2);
        wqNames.appendString(queueName);
        // Only the first row is read as the queue's highest task priority; with a policy max of 5,
        // a top priority of 7 notifies, but 5 does not because the test is strictly greater.
        IDfCollection coll = wqmgr.getHighestPriorityTasks(null, wqNames);

        try
        {
            if (coll.next())
            {
                maxTaskPriority = coll.getInt("r_priority");
                m_reportWriter.emitLineToReport("Highest task priority of the work queue: " + maxTaskPriority);
                //send notification to the owner only when the maximum priority has exceeded
                if (maxTaskPriority > maxPriority)
                {
                    // When given, the queueperson argument replaces the work queue admin as the
                    // recipient for every queue.
                    String queuePerson = m_jobArgs.getQueuePerson();
                    if (WorkflowUtil.isNull(queuePerson))
                    {
                        queuePerson = wq.getWorkQueueAdmin();
                    }

                    sendMaxThresholdNotification(s, queuePerson, queueName, maxTaskPriority, maxPriority);
                    result = true;
                }
            }
            else
            {
                m_reportWriter.emitLineToReport("No tasks found for this work queue.");
            }
        }
        catch (Exception e)
        {
            //do not stop if error occurs
            m_reportWriter.emitLineToReport("Error happened while trying to find out the highest " +
                    "task priority of the work queue: " + e.getMessage());
        }
        finally
        {
            WorkflowUtil.closeCollection(coll);
        }

        return result;
    }

    /**
     * With priority 7 against max 5 on queue Q, the message reads "The Highest Task Priority(7) of
     * work queue 'Q' has exceeded the Maximum Priority(5)". It is queued on the job object with
     * priority 1, mail enabled and no due date.
     */
    public void sendMaxThresholdNotification(IDfSession s, String queuePerson,
                                             String queueName, int maxTaskPriority, int maxPriority)
    {
        try
        {
            m_reportWriter.emitLineToReport("Since the highest task priority has exceeded the maximum priority, send a notification");
            String msg = "The Highest Task Priority(" + maxTaskPriority + ") of work queue '" + queueName
                    + "' has exceeded the Maximum Priority(" + maxPriority + ")";
            QmUtil.sendNotification(s, m_jobArgs.getJobId(), queuePerson, MAX_PRIORITY_EVENT_NAME, MAX_PRIORITY_NOTIFICATION_PRIORITY, true, null, msg);
            m_reportWriter.emitLineToReport("Notification has been sent to " + queuePerson);
        }
        catch (DfException e)
        {
            //do not stop if error occurs
            m_reportWriter.emitLineToReport("Failed to send notification. Error: " + e.getMessage());
        }
    }

    /**
     * Command-line entry point that builds the argument map from args and writes the report output
     * to standard output.
     */
    public static void main(String[] args) throws Exception {
        PriorityNotification jt = new PriorityNotification();
        jt.execute(DfMethodArgumentManager.getArgumentsFromCommandLine(args), new PrintWriter(System.out));
    }
}
