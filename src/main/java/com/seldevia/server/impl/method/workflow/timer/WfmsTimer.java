/*
 * Hands timer processing to the server-side dm_bpm_timer method instead of handling timers here.
 * execute parses TimerJobArgs and opens a report writer, then gets a session, reads the server
 * config's object_name and calls runTimerMethod. runTimerMethod issues a DO_METHOD apply and
 * checks the launch_failed flag of the first result row. A failure after the writer exists is
 * written to the report with closeOut(false) instead of being rethrown, so that path still returns
 * 0; the finally block closes the writer and releases the session.
 */
package com.seldevia.server.impl.method.workflow.timer;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfUtil;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.server.impl.method.common.SessionManagerManager;
import com.seldevia.server.impl.method.report.IReportWriter;
import com.seldevia.server.impl.method.report.ReportFactory;

import java.io.PrintWriter;
import java.util.Map;

/**
 * Launches the dm_bpm_timer method through DO_METHOD, passing the docbase name,
 * the server config name and the maximum timer thread count. The execution
 * results are written by that method to the bpm.timer log file.
 */
public class WfmsTimer implements IDfMethod {

	private IReportWriter m_reportWriter;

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
			m_reportWriter = reportFactory.getReport(docbase, user, "", methodTraceLevel , jobId, writer);
			m_reportWriter.emitLineToReport("---------------------------------------");
			m_reportWriter.emitLineToReport(jobArgs.toString());
			m_reportWriter.emitLineToReport("---------------------------------------");
		}
		catch (Exception e) {
			// The writer is still null when getReport itself threw, so only a failure while
			// writing the header lines is logged before rethrowing.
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
			// This job only records the launch; the results of dm_bpm_timer are not seen here.
			m_reportWriter.emitLineToReport("For execution results, please look in bpm.timer log file");
			
			// Unboxing cannot hit null, because TimerJobArgs always sets a positive count.
			int max_thread_count = jobArgs.getMaxThreadCount();
			// The server config name comes from the live session, not from the job arguments.
			runTimerMethod(session, jobArgs.getDocbaseName(), session.getServerConfig().getString("object_name"), max_thread_count);
			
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
		return 0;
	}
	
	/**
	 * The three lists run in parallel for apply: entry i of each gives an argument's name, its
	 * type (S for string) and its value.
	 */
	private void runTimerMethod(IDfSession session, String docbase, String serverConfigName, int maxThreadCount) throws DfException{
		DfList args = new DfList();
		DfList dataType = new DfList();
		DfList values = new DfList();

		args.appendString("METHOD");
		dataType.appendString("S");
		values.appendString("dm_bpm_timer");

		// For example docbase repo1, config srv1 and 10 threads give "-docbase_name repo1
		// -serverconfig_name srv1 -max_thread_count 10".
		String arguments = "-docbase_name " + docbase + " -serverconfig_name " + serverConfigName + " -max_thread_count " + maxThreadCount;
		m_reportWriter.emitLineToReport("Invoke method dm_bpm_timer with arguments " + arguments);

		args.appendString("ARGUMENTS");
		dataType.appendString("S");
		// Quoting happens after logging, so the report shows the plain string while DO_METHOD
		// receives the toQuotedString form as one value.
		arguments = DfUtil.toQuotedString(arguments);
		values.appendString(arguments);

		IDfCollection collection = session.apply(null, "DO_METHOD", args, dataType,values);
		try{
			// Only the first row is read; its launch_failed flag decides success, and
			// os_system_error supplies the message when the launch failed.
			collection.next();
			IDfTypedObject typedObject = collection.getTypedObject();
			boolean launchFailed = typedObject.getBoolean("launch_failed");
			if(launchFailed){
				throw new DfException("Launching dm_bpm_timer method failed with error: " + typedObject.getString("os_system_error"));
			}
		}
		finally{
			if (collection != null) {
				collection.close();
			}
		}
	}
	
	/**
	 * Runs the job from the command line
	 */
	public static void main(String argv[]) throws Exception {
		WfmsTimer jt = new WfmsTimer();
		jt.execute(DfMethodArgumentManager.getArgumentsFromCommandLine(argv), new PrintWriter(System.out));
	}
}
