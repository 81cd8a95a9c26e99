/*
 * Runs as a job that raises task priorities in every work queue of the repository and writes a
 * report of the outcome. execute parses the job arguments, opens the report writer, gets a session
 * and calls processWorkQueues, then closes the report as passed or failed. processWorkQueues
 * queries all queue names and asks the work queue service to increment each queue's task
 * priorities, reporting failed tasks per queue and a total at the end. The report writer field is
 * shared and must be set before processWorkQueues runs.
 */
package com.seldevia.server.impl.method.workflow.qm;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.server.impl.method.common.SessionManagerManager;
import com.seldevia.server.impl.method.report.IReportWriter;
import com.seldevia.server.impl.method.report.ReportFactory;
import com.seldevia.server.impl.method.workflow.WorkflowUtil;
import com.seldevia.services.workqueue.IWorkQueue;
import com.seldevia.services.workqueue.IWorkQueueMgmt;

import java.io.PrintWriter;
import java.util.Map;

public class PriorityAging implements IDfMethod {
	private IReportWriter m_reportWriter;
	private PriorityAgingJobArgs m_jobArgs;
	
    public int execute(Map args, PrintWriter writer) throws Exception {
        
    	// Arguments are parsed outside both try blocks, so a missing or out-of-range
    	// window_interval throws before any report exists.
    	m_jobArgs = new PriorityAgingJobArgs(new DfMethodArgumentManager(args));

    	try {
	    	// initialize the report for this job
			ReportFactory rf = new ReportFactory();
			m_reportWriter = rf.getReport(
					m_jobArgs.getDocbaseName(), 
					m_jobArgs.getUserName(), 
					"", 
					m_jobArgs.getMethodTraceLevel(), 
					m_jobArgs.getJobId(), 
					writer);
	        
			m_reportWriter.emitLineToReport("---------------------------------------"); //$NON-NLS-1$
			m_reportWriter.emitLineToReport(m_jobArgs.toString());
			m_reportWriter.emitLineToReport("---------------------------------------"); //$NON-NLS-1$
    	} catch (Exception e) {
    		// The writer can still be null here when getReport itself failed.
    		if (m_reportWriter != null) {
    			m_reportWriter.emitLine("Failed to generate job report. Error: " + e.getMessage());
    			m_reportWriter.close();
    		}
    		throw e;
    	}
        
        IDfSession s = null;
        
        try {
        	s = SessionManagerManager.getSession(
        		m_jobArgs.getDocbaseName(), 
        		m_jobArgs.getUserName(), 
        		null, 
        		null);
        	processWorkQueues(s);
        	m_reportWriter.closeOut(true);
        } catch (Exception e) {
        	m_reportWriter.emitLineToReport("Error happened while processing job. Error: " + e.getMessage());
        	m_reportWriter.closeOut(false);
        } finally {
        	if (m_reportWriter != null)
        		m_reportWriter.close();
        	if (s != null)
        		SessionManagerManager.release(s);
        }

        return 0;
    }
    
    /**
     * An error on one queue is reported and the loop moves on; only a query failure or an
     * exception other than DfException leaves the method.
     */
    public void processWorkQueues(IDfSession s) throws DfException {

    	m_reportWriter.emitLine("Executing query to collect all work queues...");
    	m_reportWriter.emitLineToReport("The query to collect work queues is:"); //$NON-NLS-1$
    	m_reportWriter.emitLineToReport("select wq_name from dmc_workqueue");
    	
		IDfCollection c = null;
		try {
			c = WorkflowUtil.execQuery(s, "select wq_name from dmc_workqueue", IDfQuery.DF_QUERY);
		} catch (Exception e) {
			throw new DfException("Failed to execute query to collect work queues. Error: " + e.getMessage());
		}
		
		try {
			m_reportWriter.emitLine("Starting loop to process work queues...");
			
			// The service is requested with a null ticket, unlike CheckVerificationThreshold,
			// which passes the method's ticket.
			final IWorkQueueMgmt mgr = QmUtil.getWorkQueueService(m_jobArgs.getDocbaseName(), m_jobArgs.getUserName(), null);
			// Defaults to true when the include_suspended_tasks argument was not given.
			final boolean includeSuspendedTasks = m_jobArgs.getIncludedSuspendedTasks();
			
	    	IDfList failedTasks;
	    	
	    	int failedCount = 0;
	    	
			while (c.next()) {
				String queueName = c.getString("wq_name"); //$NON-NLS-1$
				
				try {
					m_reportWriter.emitLineToReport("---------------------------"); //$NON-NLS-1$

					m_reportWriter.emitLineToReport("Processing work queue " + queueName);

					IWorkQueue wq = mgr.getWorkQueue(queueName);
					// A queue that cannot be loaded is skipped without adding to the failure
					// count.
					if (wq == null) {
						m_reportWriter.emitLineToReport("Got a null value when trying to retrieve work queue.");
						continue;
					}
					
					failedTasks = wq.incrementTasksPriorities(includeSuspendedTasks, null);
					
					// A null list counts as full success, and each entry in a non-null list adds
					// one to the total reported after the loop.
					if(failedTasks != null){
						failedCount += failedTasks.getCount();
						for(int i=0; i < failedTasks.getCount(); i++)
							m_reportWriter.emitLineToReport("failed to increment the priority of  "+failedTasks.get(i).toString());					}
					else
					{
						m_reportWriter.emitLineToReport("Priority incremented successfully");
					}
				} catch (DfException e) {
					m_reportWriter.emitLineToReport("Error happened while processing work queue " + queueName + ". Error: " + e.getMessage());
				}
			}
			m_reportWriter.emitLineToReport("---------------------------"); //$NON-NLS-1$
			m_reportWriter.emitLine("Ending loop to process work queues...");
			
			if(failedCount > 0){
				m_reportWriter.emitLineToReport("There are " + failedCount + " failures in priority increment.");
			}
		} finally {
			// The collection is closed even when the loop ends in an exception.
			WorkflowUtil.closeCollection(c);
		}
    }

    /**
     * * Main method for the installed work flow method. *
     *
     * @param args
     *            new parameters for the method
     * @throws Exception
     */
    public static void main(String args[]) throws Exception {
        PriorityAging jt = new PriorityAging();
        jt.execute(
        		DfMethodArgumentManager.getArgumentsFromCommandLine(args), 
        		new PrintWriter(System.out));
    }

}
