package com.seldevia.server.impl.method.common;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.server.impl.method.report.DMCLTracer;
import com.seldevia.server.impl.method.report.JobReportWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.Calendar;

/**
 * This class handles all DMCLTrace facilities. The current instance
 * can be held per thread.
 */
public class MethodTrace {

	/** DMCL trace level. */
	private int m_currentTraceLevel = STANDARD_TRACE_LEVEL;
	/** The file holding the trace. */
	private File m_dmclTracePath;

	/** The docbase we were using. Needed to reset DMCL tracing after we're done. */
	private String m_docbaseName;

	/** The user name we were connecting with. Needed to reset DMCL tracing after we're done. */
	private String m_loginUserName;
	private String m_loginDomainName;
	
	/** If <code>true</code>, DMCL tracing was enabled. */
	private boolean m_iEnabledTracing;

	/** If <code>true</code>, reporter needs to keep the DMCL trace file around. */
	private boolean m_keepDMCLTraceFile;

	/** Where reports are written. */
	private final PrintStream m_out = System.out;

	public static final int DETAIL_TRACE_LEVEL = 10;
	public static final int STANDARD_TRACE_LEVEL = 0;

	/** The reporter referenced for this Thread. */
	private static ThreadLocal s_methodTrace = new ThreadLocal();

	/**
	 * Returns null on a thread where setMethodTrace was never called.
	 */
	protected static MethodTrace getMethodTrace(){
		return (MethodTrace)s_methodTrace.get();
	}
	
	protected static void setMethodTrace(MethodTrace methodTrace){
		s_methodTrace.set(methodTrace);
	}

	/** Prefix placed at the beginning of each detail log line. */
	public static final String PREFIX = "++    ";

	/**
	 * Sets the trace level and enables or disables DMCL tracing accordingly.
	 * @return the old trace level.
	 */
	public int setTrace(
			String docbaseName
			, String loginUserName
			, String loginDomainName
			, IDfId jobId
			, int traceLevel
	) {
		// The level is set first so the checks below use the new value. A negative level throws
		// before any other field changes.
		int result = setTraceLevel(traceLevel);
		m_docbaseName 		= docbaseName;
		m_loginUserName 	= loginUserName;
		m_loginDomainName 	= loginDomainName;
		m_keepDMCLTraceFile = false;

		try {
			IDfClient client = DfClient.getLocalClient();
			IDfTypedObject apiConfig = client.getClientConfig();
			String tracePath = apiConfig.getString("r_trace_file");
			// Levels below DETAIL_TRACE_LEVEL switch off tracing, but only a trace this instance
			// started is closed.
			if (m_currentTraceLevel < DETAIL_TRACE_LEVEL) {
				// Tracing should be turned off. If we enabled it, turn it off now.
				if (m_iEnabledTracing)
					close();
				m_iEnabledTracing = false;
			} else if (tracePath != null && !tracePath.equals("")) {
				emitLine(true, "Unable to enable DMCL tracing because a trace is already running in this process.", STANDARD_TRACE_LEVEL);
			} else {
				if (jobId == null || jobId.isNull()) {
					// Since we're not running within the context of a job,
					// create a temp file that will be deleted upon JVM exit
					File dir = DMCLTracer.getTempPath(m_docbaseName, m_loginUserName, m_loginDomainName);
					// createTempFile picks a unique name in dir, so concurrent threads never share
					// a file. deleteOnExit still removes it if close is never called.
					m_dmclTracePath = File.createTempFile("dmcl", ".trc", dir);
					m_dmclTracePath.deleteOnExit();
					setDmclTrace(m_dmclTracePath);
					m_iEnabledTracing = true;
				} else {
					// Use the job's trace file and keep it after closing.
					m_keepDMCLTraceFile = true;
					m_dmclTracePath = getDMCLTraceFileForJob(jobId);
					// Any earlier trace for the job is removed first, so the kept file holds only
					// this run.
					if (m_dmclTracePath.exists())
						m_dmclTracePath.delete();
					setDmclTrace(m_dmclTracePath);
					m_iEnabledTracing = true;
				}
			}
		} catch (Exception e) {
			// Failures are reported and swallowed. The level has already changed and is still
			// returned.
			emitLine(true, "Unable to enable DMCL tracing.", STANDARD_TRACE_LEVEL);
			gotException(e);
		}	
		return result;
	}

	/**
	 * Does nothing without a trace path, so a second call is harmless.
	 */
	public void close(){
		try {
			if (m_dmclTracePath == null)
				return;
			// Tracing is switched off before the file is copied, so no further lines arrive during
			// the copy.
			closeDmclTrace();
			emitLine(true, "Begin DMCL trace<<<<<<", STANDARD_TRACE_LEVEL);

			cp(m_dmclTracePath,m_out);
			emitLine(true, ">>>>>>End DMCL trace", STANDARD_TRACE_LEVEL);

			// A job's trace file is kept.
			if (!m_keepDMCLTraceFile)
				m_dmclTracePath.delete();
			// Reached only after a successful copy. If anything above throws, the path stays set
			// and a later close tries again.
			m_dmclTracePath = null;
		} catch (Exception e) {
			emitLine(true, "Error closing DMCL trace.", STANDARD_TRACE_LEVEL);
			gotException(e);
		}
	}

	/**
	 * Turn off the DMCL trace.
	 */
	private void closeDmclTrace()
	throws Exception {
		// A session needs both docbase and user name, so without them there is nothing to switch
		// off.
		if (m_loginUserName == null || m_docbaseName == null)
			// If we never got a session, nothing to do here
			return;

		IDfSession session = SessionManagerManager.getSession(m_docbaseName, m_loginUserName, m_loginDomainName);
		try {
			// Level 0 with an empty path turns DMCL tracing off.
			session.traceDMCL(0, "");
		} finally {
			SessionManagerManager.release(session);
		}
	}

	/**
	 * cp -  Duplicate source into destination
	 */
	private void cp(File from, OutputStream to)
	throws Exception {
		// Copies in 64000-byte chunks until read reports the end of the file.
		BufferedInputStream is = new BufferedInputStream (new FileInputStream(from));
		try {
			byte[] buf = new byte[64000];
			int bytesThisTime = 0;
			int totalBytes = 0;
			while ((bytesThisTime = is.read(buf)) > 0) {
				to.write(buf, 0, bytesThisTime);
				totalBytes += bytesThisTime;
			}
			to.flush();
		} finally {
			is.close();
		}
	}

	/**
	 * Turn on DMCL tracing into the given file.
	 * @param dmclTraceFile the file to which DMCL trace is to be written.
	 */
	private void setDmclTrace(File dmclTraceFile)
	throws Exception {
		IDfSession session = SessionManagerManager.getSession(m_docbaseName, m_loginUserName, m_loginDomainName);
		try {
			session.traceDMCL(0, dmclTraceFile.getPath());
			session.traceDMCL(m_currentTraceLevel, dmclTraceFile.getPath());
		} finally {
			SessionManagerManager.release(session);
		}
	}

	/**
	 * This function can set the trace level for this reporter.
	 * @param newTraceLevel the new trace level; must not be negative.
	 * @return the old DMCL trace level.
	 */
	public int setTraceLevel(int newTraceLevel) {
		// Levels start at STANDARD_TRACE_LEVEL (0) and can never go negative, so level-0 lines are
		// always written.
		if (newTraceLevel < 0)
			throw new IllegalArgumentException("newTraceLevel:" + newTraceLevel);
		int oldLevel = m_currentTraceLevel;
		m_currentTraceLevel = newTraceLevel;
		return oldLevel;
	}

	/**
	 * This function is used by the reporter to add entry into the file.
	 *
	 * @param tag the name of the attribute being stored.
	 * @param id is the value to store.
	 * @param sb is place in which to put the tag=value pair.
	 * @return the string with the tag inserted.
	 */
	protected StringBuffer append(String tag, IDfId id, StringBuffer sb) {
		return append(tag,(Object)id,sb);
	}
	
	/**
	 * This function is used by the reporter to add entry into the file.
	 *
	 * @param tag the name of the attribute being stored.
	 * @param i is the value to store.
	 * @param sb is place in which to put the tag=value pair.
	 * @return the string with the tag inserted.
	 */
	protected StringBuffer append(String tag, int i, StringBuffer sb) {
		sb.append(tag); sb.append("="); sb.append(i);
		return sb;
	}

	/**
	 * This function is used by the reporter to add entry into the file.
	 *
	 * @param tag the name of the attribute being stored.
	 * @param o is the value to store.
	 * @param sb is place in which to put the tag=value pair.
	 * @return the string with the tag inserted.
	 */
	protected StringBuffer append(String tag, Object o, StringBuffer sb) {
		sb.append(tag); sb.append("="); sb.append(o);
		return sb;
	}

	/**
	 * This function formats the current time to a string and appends it to string buffer.
	 * @param sb the string buffer to append the formatted time.
	 * @return the StringBuffer holding the date.
	 */
	protected StringBuffer appendTimeNow(StringBuffer sb) {
		// Hour uses Calendar.HOUR_OF_DAY (0–23). For example, hour 14, minute 5, second 7 and milli 45
		// give "14:05:07:045".
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		int milli = calendar.get(Calendar.MILLISECOND);
		NumberFormat.getIntegerInstance();
		sb
			.append(formatInt(year,4))
			.append("/")
			.append(formatInt(month,2))
			.append("/")
			.append(formatInt(day,2))
			.append(" ")
			.append(formatInt(hour,2))
			.append(":")
			.append(formatInt(minute,2))
			.append(":")
			.append(formatInt(second,2))
			.append(":")
			.append(formatInt(milli,3));
		return sb;
	}

	/**
	 * Pads on the left with '0' and never truncates: 7 with 3 digits gives "007", 12345 with 4
	 * digits stays "12345".
	 */
	private String formatInt(int i, int numDigits) {
		StringBuffer sb = new StringBuffer();
		sb.append(i);
		while (sb.length() < numDigits)
			sb.insert(0,0);
		return sb.toString();
	}

	/**
	 * This function traces all details known on the exception passed in.
	 *
	 * @param t the Throwable to trace.
	 * @param parentSTE the stack trace of the enclosing exception, or null.
	 */
	private void traceExceptionChain(Throwable t, StackTraceElement[] parentSTE) {
		String msg = t.toString();
		if (parentSTE == null) {
			emitToReport(PREFIX + msg);
		} else {
			emitToReport(PREFIX + "Caused by: " + msg);
		}
		StackTraceElement[] mySTE = t.getStackTrace();
		// Get the number of stack trace elements we can skip printing because they're
		// just echoes of our parent's stack trace.
		int skipCount = getSkipCount(parentSTE, mySTE);
		// Only the frames not shared with the enclosing exception are printed; the shared tail is
		// summed up as "...N more".
		for (int ix = 0; ix < mySTE.length - skipCount; ix++) {
			emitToReport(PREFIX + "    at " + mySTE[ix].toString());
		}
		if (skipCount > 0) {
			emitToReport(PREFIX + "    ..." + skipCount + " more");
		}

		if (t.getCause() != null) {
			traceExceptionChain(t.getCause(), mySTE);
		}
	}

	/**
	 * Get the count of stack trace elements to skip.
	 *
	 * @param parentSTE the parent's stack trace, or null.
	 * @param childSTE the child's stack trace.
	 * @return the number of trailing elements shared with the parent.
	 */
	private int getSkipCount(StackTraceElement[] parentSTE, StackTraceElement[] childSTE) {
		// Counts equal frames from the end of both arrays, stopping before index 0. For example,
		// parent [a,b,c] and child [x,b,c] give 2.
		if (parentSTE == null)
			return 0;
		int skipCount = 0;
		for (int ip = parentSTE.length - 1, ic = childSTE.length - 1;
			ip > 0 && ic > 0 && parentSTE[ip].equals(childSTE[ic]);
			ip--, ic--, skipCount++) ;
		return skipCount;
	}

	/**
	 * This function writes the line to the report if the trace level permits.
	 *
	 * @param l the line to write.
	 */
	protected void emitLine(boolean addTime, String l, int traceLevel) {
		// Lines above the current level are dropped.
		if (traceLevel > m_currentTraceLevel)
			return;
		StringBuffer sb = new StringBuffer();
		if (addTime) {
			appendTimeNow(sb);
			sb.append(" ");
		}
		sb.append(l);

		emitToReport(sb.toString());
		// At detail levels the line, without its timestamp, also goes to DfLogger.
		if (m_currentTraceLevel >= DETAIL_TRACE_LEVEL)
			DfLogger.debug(this, l, null, null);
	}

	/**
	 * This function prints the line to the report output.
	 *
	 * @param l the line to print.
	 */
	private void emitToReport(String l) {
		m_out.println(l);
	}


	/**
	 * Report exception that happened to trace file.
	 * @param t the Throwable to report.
	 */
	public void gotException(Throwable t) {
		// The chain is always written to the report, whatever the trace level.
		traceExceptionChain(t, null);
		if (m_currentTraceLevel >= DETAIL_TRACE_LEVEL)
			DfLogger.debug(this, "Got Exception", null, t);
	}

	/**
	 * Get the file in which a job's DMCL trace is stored.
	 *
	 * @param jobId the job ID.
	 * @return a <code>File</code> instance for the DMCL trace.
	 */
	private File getDMCLTraceFileForJob(IDfId jobId)
	throws Exception {
		// The session is released even when the lookup throws.
		IDfSession session = SessionManagerManager.getSession(m_docbaseName, m_loginUserName, m_loginDomainName);
		try {
			return JobReportWriter.getDMCLTraceFileForJob(session, jobId);
		} finally {
			SessionManagerManager.release(session);
		}
	}

}
