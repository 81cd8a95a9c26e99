/*
 * A job method that writes a usage summary to a job report: for each feature name and version, the
 * number of distinct users and the earliest and latest use times. execute holds the class lock for
 * the whole run, because writeOutput reads the report writer from a static field. It creates the
 * writer, opens a session, runs doReport, closes the report with a success or failure flag, and
 * finally releases the writer and the session. writeOutput adds a timestamp to each line and
 * prints to standard output when no writer is set.
 */
package com.seldevia.server.impl.method.license;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.DfStandardJobArguments;
import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.server.impl.method.common.SessionManagerManager;
import com.seldevia.server.impl.method.report.IReportWriter;
import com.seldevia.server.impl.method.report.ReportFactory;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class UsageReport implements IDfMethod {

	/**
	 * Set by execute and read by writeOutput. It is closed at the end of a run but not set back to
	 * null.
	 */
	static IReportWriter s_reportWriter = null;

	/**
	 * The pattern ends with a space, so the message follows the milliseconds directly.
	 */
	private static final SimpleDateFormat s_timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS ");

	public int execute(Map parameters, PrintWriter writer) throws Exception {
		// The lock stops two runs from replacing each other's writer in the shared static field.
		synchronized (UsageReport.class) {
		DfStandardJobArguments args = new DfStandardJobArguments(new DfMethodArgumentManager(parameters));
		IDfSession session = null;

		try {
			ReportFactory rf = new ReportFactory();
			s_reportWriter = rf.getReport(args.getDocbaseName(), args.getUserName(), "", args.getMethodTraceLevel(),
					args.getJobId(), writer);
			writeOutput("---------------------------------------");
			writeOutput(args.toString());
			writeOutput("---------------------------------------");
		} catch (Exception e) {
			// If the factory failed before returning, there is no writer to report to; in either
			// case the exception is rethrown so the caller sees the setup failure.
			if (s_reportWriter != null) {
				writeOutput("Failed to generate job report. Error: " + e.getMessage());
				s_reportWriter.close();
			}
			throw e;
		}

		// Failures after setup are written to the report and closed with a failure flag; execute
		// then returns 0 instead of rethrowing.
		try {
			session = SessionManagerManager.getSession(args.getDocbaseName(), args.getUserName(), "");
			writeOutput("Connected to the docbase");
			doReport(session);

			writeOutput("---------------------------------------");
			s_reportWriter.closeOut(true);
		} catch (Exception e) {
			writeOutput("Error happened while processing job. Error: " + e.getMessage());
			s_reportWriter.closeOut(false);
			return 0;
		} catch (Throwable e) {
			writeOutput("Throwable :" + e.getMessage());
			s_reportWriter.closeOut(false);
			return 0;
		} finally {
			if (s_reportWriter != null) {
				s_reportWriter.close();
			}
			if (session != null) {
				SessionManagerManager.release(session);
			}
		}

		return 0;
		}
	}

	public void doReport(IDfSession session) throws DfException {
		// Grouping gives one row per feature name and version, with distinct users counted and
		// first and last use reduced to their minimum and maximum.
		String queryStr = "select feature_name, feature_version, count(distinct user_login_name) as num_users, min(first_use) as earliest_use, max(latest_use) as last_use from dm_dbo.dm_usage_log group by feature_name, feature_version ";
		DfQuery query = new DfQuery();
		query.setDQL(queryStr);
		IDfCollection objects = null;
		
		String s;
		try {
			objects = query.execute(session, 4);
			writeOutput("Product                              Version                              Named User Count     First Use                  Latest Use");
			writeOutput("-----------------------------------------------------------------------------------------------------------------------------------------------");
			while (objects.next()) {
				String feature_name = objects.getString("feature_name");
				String feature_version = objects.getString("feature_version");
				// Despite its name, this holds num_users, the count of distinct users for the
				// group.
				String user_login_name = objects.getString("num_users");
				String first_use = objects.getString("earliest_use");
				String latest_use = objects.getString("last_use");
				// Left-justified padding lines the values up under the header. A value longer than
				// its width is not cut, so the columns after it shift right.
				s = String.format("%-32s     %-32s     %-16s     %-22s     %-22s", feature_name, feature_version, user_login_name, first_use, latest_use); 
				writeOutput(s);
		

			}
		} catch (DfException ex) {
			// The error is logged and then rethrown, so execute's handler closes the report with
			// the failure flag.
			writeOutput("Throw Error: " + ex.getMessage());
			throw ex;
		} finally {
			// The collection is closed whether the loop finished or threw.
			if (objects != null) {
				objects.close();
			}
		}		

	}

	public static void main(String[] args) throws Exception {
		UsageReport createEventsJob = new UsageReport();

		// Command-line runs build the parameter map from args and send the report writer's output
		// to standard output.
		createEventsJob.execute(DfMethodArgumentManager
				.getArgumentsFromCommandLine(args), new PrintWriter(System.out));

	}

	/**
	 * Each line gets the current timestamp. Output goes to the report when a writer has been set,
	 * and otherwise to the console.
	 */
	public static void writeOutput(String s) {
		if (s_reportWriter != null)
			s_reportWriter.emitLineToReport(s_timeFormat.format(new Date()) + s);
		else
			System.out.println(s_timeFormat.format(new Date()) + s);
	}

}
