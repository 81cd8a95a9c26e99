package com.seldevia.server.impl.method.workflow.timer;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.server.impl.method.common.SessionManagerManager;
import com.seldevia.server.impl.method.report.IReportWriter;
import com.seldevia.server.impl.method.report.ReportFactory;
import com.seldevia.server.impl.method.workflow.WorkflowUtil;

import java.io.PrintWriter;
import java.util.Map;

/**
* WFSuspendTimer is a job that resumes activities whose suspend timers have
* expired and clears those timers.
* The work process is as follows:
* (1) Construct a query to retrieve suspend timers in dmi_wf_timer whose r_timer is earlier than date(now)
*     and whose workflow is running.
* (2) Execute the above query
* (3) Traverse the retrieved dmi_wf_timer objects, and for each such timer:
*     Get the workflow object which contains this timer.
*     If the workflow is currently running and the activity of this timer is suspended,
*     resume this activity
*     Reset r_timer of this timer to a null date
*/ 

public class WFSuspendTimer implements IDfMethod {

	private IReportWriter m_reportWriter;
	
	/**
	 * Execute the suspend timer job, called by DMS
	 */
	public int execute(Map args, PrintWriter writer) throws Exception {
		
		// Get the job options
		TimerJobArgs jobArgs = new TimerJobArgs(new DfMethodArgumentManager(args));
		String docbase = jobArgs.getDocbaseName();
		String user    = jobArgs.getUserName();
		int methodTraceLevel = jobArgs.getMethodTraceLevel();
		IDfId jobId    = jobArgs.getJobId();
		
		// Get report writer
		try {
			ReportFactory reportFactory = new ReportFactory();
			m_reportWriter = reportFactory.getReport(docbase, user, "" , methodTraceLevel, jobId, writer);
			m_reportWriter.emitLineToReport("---------------------------------------");
			m_reportWriter.emitLineToReport(jobArgs.toString());
			m_reportWriter.emitLineToReport("---------------------------------------");
		}
		catch (Exception e) {
			if (m_reportWriter != null) {
				m_reportWriter.emitLine("Failed to generate job report. Error: " + e.getMessage());
				m_reportWriter.close();
			}
			throw e;
		}
		
		// Get the session
		IDfSession session = null;
		try {
			session = SessionManagerManager.getSession(docbase, user, null, null);
			processSuspendTimer(session);
			m_reportWriter.closeOut(true);
		} catch (Exception e) {
			m_reportWriter.emitLineToReport("Error happened while processing job. Error: " + e.getMessage());
			m_reportWriter.closeOut(false);
		} finally {
			if (m_reportWriter != null) {
				m_reportWriter.close();
			}
			if (session != null) {
				SessionManagerManager.release(session);
			}
		}
		// Returns 0 even when processing failed; the outcome goes only through closeOut.
		return 0;
		
	}
	
	/**
	 * This is the query used to retrieve expired suspend timers:
	 * select t.r_object_id, t.r_workflow_id, t.r_act_seqno, t.r_act_name 
	 * 		from dmi_wf_timer t, dm_workflow w 
	 * 		where t.r_timer < DATE(NOW) and t.r_timer IS NOT NULLDATE and t.r_timer_type = 2 and t.r_workflow_id = w.r_object_id and w.r_runtime_state = 1
	 * where: 
	 *  DATE(NOW) - get current local date/time
	 *  t.r_timer IS NOT NULLDATE - skip timers that have already been cleared
	 *  t.r_timer_type = 2 - means it's a suspend timer instead of a resume timer
	 *  w.r_runtime_state = 1 - means the workflow is currently running
	 */
	private static final String QUERY_SUSPEND_TIMER = "select t.r_object_id, t.r_workflow_id, t.r_act_seqno, t.r_act_name from dmi_wf_timer t, dm_workflow w where t.r_timer < DATE(NOW) and t.r_timer IS NOT NULLDATE and t.r_timer_type = 2 and t.r_workflow_id = w.r_object_id and w.r_runtime_state = 1";
	
	/**
	 * This is the core method of this job.
	 */
	public void processSuspendTimer(IDfSession session) throws DfException  {
		
		m_reportWriter.emitLine("Begin processing suspend-timers...");
		m_reportWriter.emitLine("Executing query ...");
		m_reportWriter.emitLineToReport("The query to collect expired suspend-timers is:");
		m_reportWriter.emitLineToReport(QUERY_SUSPEND_TIMER);
		
		// Execute the query
		IDfCollection collection = null;
		try {
			collection = WorkflowUtil.execQuery(session, QUERY_SUSPEND_TIMER, IDfQuery.DF_QUERY);
		} catch (Exception e) {
			throw new DfException("Failed to execute query to collect suspend timers. Error: " + e.getMessage());
		}
		
		// Traverse the result 
		try {
			m_reportWriter.emitLine("Starting loop to process timers...");
			// Each timer is handled on its own; a failure is logged and the loop moves to the next
			// timer.
			while (collection.next()) {
				
				// 1. Get the values of the timer, r_act_name is used for logging purpose only
				IDfId timerId = collection.getId("r_object_id");
				IDfId workflowId = collection.getId("r_workflow_id");
				String actName = collection.getString("r_act_name"); 
				int actSeqno = collection.getInt("r_act_seqno");

				m_reportWriter.emitLineToReport("-- Processing timer (r_object_id:" + timerId.getId() + " r_workflow_id:" + workflowId.getId() + " r_act_name:" + actName + " r_act_seqno:" + actSeqno);
				
				// 2. Update the workflow if applicable
				try {
					IDfWorkflow wflow = (IDfWorkflow)session.getObject(workflowId);
					if (wflow == null) {
						// Skipping here also leaves the timer uncleared.
						continue;
					}
					
					// Reloads the persisted state, so the states checked below are current rather
					// than a cached copy.
					wflow.revert();
					// 1 - the workflow is running
					if(wflow.getRuntimeState() == 1) {
						int i = 0;
						int index = -1;
						// Find the index of the activity specified by the suspend timer
						for(i = 0; i < wflow.getActivityCount(); i++){
							if (wflow.getActSeqno(i) == actSeqno) {
								index = i;
								break;
							}
						}
						// 3 - the activity is suspended
						if(index > -1 && wflow.getActState(index) == 3){
							// Resume activity
							wflow.resume(actSeqno);
						}
					}
				}
				catch (DfException e) {
					// The continue skips the timer reset. A timer whose resume failed keeps its
					// r_timer and is selected again on the next run.
					m_reportWriter.emitLineToReport("Resuming the activity instance failed with error: " + e.getMessage());
					continue;
				}

				// 3. Update timer
				try {
					// Reached whenever the workflow step threw nothing. Timers are therefore also
					// cleared when the workflow is not running or the activity is not suspended.
					IDfPersistentObject timer = session.getObject(timerId);
					if (timer != null) {
						// A null date keeps the timer out of later runs through the IS NOT
						// NULLDATE condition.
						timer.setTime("r_timer", DfTime.DF_NULLDATE);
						timer.save();
					}
				}
				catch (DfException e) {
					m_reportWriter.emitLineToReport("Updating the timer object failed with error: " + e.getMessage());
					continue;
				}
			}
			m_reportWriter.emitLine("Ending loop to process audit trails...");
		} 
		finally {
			collection.close();
		}
	}
	
	/**
	 * Runs the job from the command line
	 */
	public static void main(String argv[]) throws Exception {

		WFSuspendTimer jt = new WFSuspendTimer();
		jt.execute(DfMethodArgumentManager.getArgumentsFromCommandLine(argv), new PrintWriter(System.out));
	}
}
