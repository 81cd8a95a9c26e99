/*
 * Runs as a server method that scans every work queue returned by the wq_name query. For each
 * queue whose task count is above its policy's maximum threshold, it queues a notification on the
 * job object. execute parses the arguments, opens the report writer and a session, and calls
 * processWorkQueues. processWorkQueues does the whole per-queue check inline and calls
 * sendMaxThresholdNotification for each breach. The report writer and the arguments are instance
 * fields assigned in execute, which must therefore run before the other public methods.
 */
package com.seldevia.server.impl.method.workflow.qm;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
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
 * Job that notifies when the task count of a work queue exceeds
 * the maximum threshold of its work queue policy.
 */
public class ThresholdNotification implements IDfMethod
{
    /**
     * Passed to QmUtil.sendNotification as the event label and the notification priority; this job
     * uses priority 0, where the priority job uses 1.
     */
    private static final String MAX_THRESHOLD_EVENT_NAME = "Work Queue Threshold Notification";
    private static final int MAX_THRESHOLD_NOTIFICATION_PRIORITY = 0;
    private IReportWriter m_reportWriter;
    private ThresholdNotificationJobArgs m_jobArgs;

    public int execute(Map args, PrintWriter writer) throws Exception
    {
        // Invalid arguments fail here, before the report writer exists, and propagate out of
        // execute without being reported.
        m_jobArgs = new ThresholdNotificationJobArgs(new DfMethodArgumentManager(args));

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
            // Null when getReport itself threw; otherwise a header line failed, so the error is
            // written and the writer closed before rethrowing.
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
            // Session for the job's user with no password, released in finally on every path.
            s = SessionManagerManager.getSession(m_jobArgs.getDocbaseName(), m_jobArgs.getUserName(), null, null);
            processWorkQueues(s);

            m_reportWriter.closeOut(true);
        }
        catch (Exception e)
        {
            // execute returns 0 on both paths; the outcome is recorded only through closeOut(true)
            // or closeOut(false).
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
     * A DfException for one queue is reported and the loop continues. The query and the service
     * lookup sit outside that catch, so their failures reach execute, and the collection is closed
     * in finally.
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
            IWorkQueueMgmt mgr = QmUtil.getWorkQueueService(m_jobArgs.getDocbaseName(), m_jobArgs.getUserName(), null);
            int count = 0;
            // Read once. When queueperson is absent, queuePerson is reassigned to each breaching
            // queue's admin just before sending, so each notification goes to that queue's own
            // admin; when present, all notifications go to it.
            String queuePerson = m_jobArgs.getQueuePerson();
            boolean isQueuePersonProvided = !WorkflowUtil.isNull(queuePerson);

            m_reportWriter.emitLine("Starting loop to process work queues...");

            // Start processing work queues
            while (c.next())
            {

                String queueName = c.getString("wq_name");

                try
                {
                    m_reportWriter.emitLineToReport("---------------------------");
                    m_reportWriter.emitLineToReport("Processing work queue " + queueName);
                    IWorkQueue wq = mgr.getWorkQueue(queueName);
                    if (wq == null)
                    {
                        m_reportWriter.emitLineToReport("Got a null value when trying to retrieve work queue.");
                        continue;
                    }

                    // The task count is read before the policy, so empty queues are skipped
                    // without loading a policy.
                    int taskCount = wq.getTaskCount();
                    m_reportWriter.emitLineToReport("Task count: " + taskCount);
                    
                    //skip if this work queue currently has no tasks
                    if (taskCount == 0)
                    {
                        continue;
                    }

                    IDfId policyId = wq.getWQPolicyId();
                    if (policyId == null)
                    {
                        m_reportWriter.emitLineToReport("Got a null value when trying to retrieve work queue policy id.");
                        continue;
                    }

                    IWorkQueuePolicy wqp = (IWorkQueuePolicy) s.getObject(policyId);
                    if (wqp == null)
                    {
                        m_reportWriter.emitLineToReport("Got a null value when trying to retrieve work queue policy.");
                        continue;
                    }

                    // With a threshold of 10, 12 tasks notify but 10 do not, since the test is
                    // strictly greater; a threshold of 0 or below skips the queue whatever its
                    // count.
                    int maxThreshold = wqp.getMaxThreshold();
                    m_reportWriter.emitLineToReport("Max threshold: " + maxThreshold);

                    // a maxThreshold of zero means no threshold is set
                    if (maxThreshold > 0)
                    {
                        //check if task count has exceeded the maximum threshold
                        if (taskCount > maxThreshold)
                        {
                            if (!isQueuePersonProvided)
                            {
                                queuePerson = wq.getWorkQueueAdmin();
                            }

                            sendMaxThresholdNotification(s, queuePerson, queueName, taskCount, maxThreshold);
                            // Counted whether or not the send succeeds, since
                            // sendMaxThresholdNotification catches its own DfException.
                            count++;
                        }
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
            m_reportWriter.emitLineToReport("Number of work queues whose task count has exceeded the " +
                    "maximum threshold is: " + count);
        }
        finally
        {
            WorkflowUtil.closeCollection(c);
        }
    }

    /**
     * With 12 tasks on queue Q against a threshold of 10, the message reads "The Task Count(12) of
     * work queue 'Q' has exceeded the Maximum Threshold(10)". It is queued on the job object with
     * mail enabled and no due date.
     */
    public void sendMaxThresholdNotification(IDfSession s,
                                             String queuePerson,
                                             String queueName,
                                             int taskCount,
                                             int maxThreshold)
    {
        try
        {
            m_reportWriter.emitLineToReport("Since the task count has exceeded the maximum threshold, send a notification");
            String msg = "The Task Count(" + taskCount + ") of work queue '" + queueName
                    + "' has exceeded the Maximum Threshold(" + maxThreshold + ")";
            QmUtil.sendNotification(s, m_jobArgs.getJobId(), queuePerson, MAX_THRESHOLD_EVENT_NAME, MAX_THRESHOLD_NOTIFICATION_PRIORITY, true, null, msg);
            m_reportWriter.emitLineToReport("Notification has been sent to " + queuePerson);
        }
        catch (DfException e)
        {
            //do not stop if error occurs
            m_reportWriter.emitLineToReport("Failed to send notification. Error: " + e.getMessage());
        }
    }

    /**
     * Command-line entry point that builds the argument map from args and reports to standard
     * output.
     */
    public static void main(String[] args) throws Exception {
        ThresholdNotification jt = new ThresholdNotification();
        jt.execute(DfMethodArgumentManager.getArgumentsFromCommandLine(args), new PrintWriter(System.out));
    }
}
