/*
 * Starts DMCL tracing on the server for a job, but only when the trace level is positive and the
 * client config names no trace file. It can later stop the trace and stream it into a log. The
 * constructor decides and starts tracing at once, using either the given file name or a new temp
 * file under the repository's temp location. m_iEnabledTracing records the outcome and gates both
 * close methods. Each trace call opens its own session through SessionManagerManager and releases
 * it in a finally block, so no session is held between start and close.
 */
package com.seldevia.server.impl.method.report;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.server.impl.method.common.SessionManagerManager;

import java.io.File;
import java.io.PrintWriter;

public class DMCLTracer {
	private int m_methodTraceLevel;
	private String m_traceFileName;
	private File m_traceFile;
	private String m_docbaseName;
	private String m_loginUserName;
	private String m_loginDomainName;
	/**
	 * True only when enableTrace started a trace; both close methods return at once while it is
	 * false.
	 */
	private boolean m_iEnabledTracing;

	public DMCLTracer(String docbaseName, String loginUserName,
			String loginDomainName, int methodTraceLevel, String traceFilename)
			throws Exception {
		this.m_docbaseName = docbaseName;
		this.m_loginUserName = loginUserName;
		this.m_loginDomainName = loginDomainName;
		this.m_methodTraceLevel = methodTraceLevel;
		this.m_traceFileName = traceFilename;
		this.m_iEnabledTracing = enableTrace();
	}

	public String getTraceFilename() {
		return this.m_traceFileName;
	}

	public void close() throws DfException {
		if (!(this.m_iEnabledTracing))
			return;

		try {
			if (this.m_traceFile == null)
				return;

			closeDmclTrace();
		} catch (Exception e) {
			throw new DfException(
					"Failed to close DMCL trace. Error: " + e.getMessage());
		}
	}

	/**
	 * Returns false without touching anything when the level is zero or negative, or when the
	 * client config's r_trace_file is already set, so an existing trace is left alone. Any failure
	 * while picking the file or starting the trace is rethrown as DfException.
	 */
	private boolean enableTrace() throws Exception {
		if (this.m_methodTraceLevel <= 0) {
			return false;
		}
		try {
			IDfClient c = DfClient.getLocalClient();
			IDfTypedObject apiConfig = c.getClientConfig();
			String tracePath = apiConfig.getString("r_trace_file");
			if ((tracePath != null) && (!(tracePath.equals("")))) {
				return false;
			}
			if ((this.m_traceFileName == null)
					|| (this.m_traceFileName.equals(""))) {
				// With no name given, the file goes under getTempPath's directory; if that is
				// null, createTempFile falls back to the JVM's default temp directory, and
				// deleteOnExit removes the file when the JVM ends.
				File dir = getTempPath(this.m_docbaseName, this.m_loginUserName,
						this.m_loginDomainName);
				this.m_traceFile = File.createTempFile("dmcl", ".trc", dir);
				this.m_traceFile.deleteOnExit();
			} else {
				this.m_traceFile = new File(this.m_traceFileName);
				// A named file is deleted first so no output from an earlier run remains in it.
				if (this.m_traceFile.exists()) {
					this.m_traceFile.delete();
				}
			}
			setDmclTrace(this.m_traceFile);
			return true;
		} catch (Exception e) {
			throw new DfException(
					"Failed to enable DMCL trace. Error: " + e.getMessage());
		}
	}

	/**
	 * Resolves the server config's temp_location to a dm_location and puts the file_system_path of
	 * its mount point, when one is found, in front of the location's own path. Returns null when
	 * the location name or path is missing; with no mount point, new File(null, path) is just the
	 * location path.
	 */
	public static File getTempPath(String docbaseName, String loginUserName,
			String loginDomainName) throws Exception {
		IDfSession s = SessionManagerManager.getSession(docbaseName,
				loginUserName, loginDomainName);
		try {
			IDfTypedObject serverConfig = s.getServerConfig();
			String tLocName = serverConfig.getString("temp_location");
			if (tLocName == null)
				return null;

			IDfPersistentObject loc = s
					.getObjectByQualification(
							"dm_location where object_name = '" + tLocName
									+ "'");
			String logLocPath = loc.getString("file_system_path");
			if (logLocPath == null)
				return null;

			String mountPointName = loc.getString("mount_point_name");
			String mountPointPath = null;
			if (mountPointName != null) {
				IDfPersistentObject mountPoint = s
						.getObjectByQualification(
								"dm_mount_point where object_name = '"
										+ mountPointName + "'");
				if (mountPoint != null) {
					mountPointPath = mountPoint.getString("file_system_path");
				}

			}

			File localFile = new File(mountPointPath, logLocPath);	
			return localFile;
		} finally {
			SessionManagerManager.release(s);
		}
	}

	private void setDmclTrace(File dmclTraceFile) throws Exception {
		IDfSession s = SessionManagerManager.getSession(this.m_docbaseName,
				this.m_loginUserName, this.m_loginDomainName);
		try {
			// Tracing is first set to level 0 on the same path and only then raised to the
			// requested level.
			s.traceDMCL(0, dmclTraceFile.getPath());
			s.traceDMCL(this.m_methodTraceLevel, dmclTraceFile.getPath());
		} finally {
			SessionManagerManager.release(s);
		}
	}

	public void close(PrintWriter writer, boolean deleteTraceFile)
			throws Exception {
		if (!(this.m_iEnabledTracing))
			return;

		closeDmclTrace();

		// The trace file stays on disk unless deleteTraceFile is true; after deletion m_traceFile
		// is null, so a later no-argument close does nothing.
		Utility.copy(this.m_traceFile.getPath(), writer);
		if (deleteTraceFile) {
			this.m_traceFile.delete();
			this.m_traceFile = null;
		}
	}

	public boolean isTracingEnabled() {
		return this.m_iEnabledTracing;
	}

	private void closeDmclTrace() throws Exception {
		// Without a user or docbase name no session can be requested, so tracing is left as it is.
		if ((this.m_loginUserName == null) || (this.m_docbaseName == null))
			return;

		IDfSession s = SessionManagerManager.getSession(this.m_docbaseName,
				this.m_loginUserName, this.m_loginDomainName);
		try {
			// Level 0 with an empty file name stops the trace started by setDmclTrace.
			s.traceDMCL(0, "");	
		} finally {
			SessionManagerManager.release(s);
		}
	}
}
