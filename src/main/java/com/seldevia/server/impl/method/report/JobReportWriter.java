/*
 * Handles the bookkeeping around one administrative job run. It writes progress lines to the
 * caller's log writer, a separate report text file under the server's log location, an optional
 * DMCL trace, and the job object's a_current_status. The constructor does all setup through init
 * (tool name, file paths, report document, report stream, tracer) and then writes the status and
 * log header, so emitLine and emitLineToReport work as soon as the object exists. A closeOut call
 * ends the run: it records the final status, closes the report file, uploads it to the repository
 * document, and appends both the report and the trace to the log.
 */
package com.seldevia.server.impl.method.report;

import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.server.impl.method.common.SessionManagerManager;
import com.seldevia.server.impl.method.workflow.WorkflowUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class JobReportWriter implements IReportWriter {
	private String m_docbaseName;
	private String m_loginUserName;
	private String m_loginDomainName;
	private IDfId m_jobId;
	private int m_methodTraceLevel = 0;
	/**
	 * Job object_name without a leading dm_; used in status text, in file names and as the report
	 * document's name.
	 */
	private String m_ToolName;
	private String m_reportFilename;
	private String m_dmclTraceFileName;
	/**
	 * Id of the report document found or created in /System/Sysadmin/Reports; saveJobReportObject
	 * loads it again to upload the report file.
	 */
	private IDfId m_reportObjId;
	private IDfTime m_startDate;
	private DMCLTracer m_dmclTracer;
	private PrintWriter m_reportWriter;
	private PrintWriter m_logWriter;

	public JobReportWriter(String docbaseName, String loginUserName,
			String loginDomainName, int methodTraceLevel, IDfId jobId,
			PrintWriter writer) throws Exception {
		this.m_docbaseName = docbaseName;
		this.m_loginUserName = loginUserName;
		this.m_loginDomainName = loginDomainName;
		this.m_methodTraceLevel = methodTraceLevel;
		this.m_jobId = jobId;
		if (writer == null) {
			throw new IllegalArgumentException("The outputStream is null");
		}
		// m_logWriter must be set before init, because init already writes "Connected To" through
		// emitLine.
		this.m_logWriter = writer;
		init();
		jobStarts();
	}

	/**
	 * Runs after init, once the start date and tool name exist. The "In Progress" status goes both
	 * to the job object and to the first log line, followed by a fixed header.
	 */
	private void jobStarts() throws Exception {
		String jobStatus = this.m_ToolName
				+ " Tool In Progress at "
				+ this.m_startDate.asString("yyyy/mm/dd hh:mi:ss");
		setJobStatus(jobStatus);
		emitLine(jobStatus);
		emitLine(
				"Job Log for System Administration Tool " + this.m_ToolName);
		emitLine("--------------------------------------------------------------");
		emitLine("");
		emitLine(
				"This job log consists of three distinct parts:");
		emitLine(
				"  1) All print statements from the execution of the job");
		emitLine(
				"  2) The report for the tool which is saved as a separate document ");
		emitLine(
				"     in the Docbase in /System/Sysadmin/Reports.");
		emitLine(
				"  3) The trace file results from the trace API.");
		emitLine(" ");
		emitLine(
				"Note: The report and trace file are also maintained under the Documentum ");
		emitLine(
				"      log location in:");
		emitLine(
				"      $DOCUMENTUM/dba/log/<docbase hex id>/sysadmin ");
		emitLine("");
		emitLine(
				"      They are overwritten each time the job executes.");
		emitLine(" ");
		emitLine("Start of log:");
		emitLine("-------------");
	}

	/**
	 * Order matters: the tool name feeds the file names and the document name, and the report
	 * stream and tracer need the file names chosen by initFileNames. The session is used only for
	 * these lookups and is released even when a step throws, which then fails the constructor.
	 */
	private void init() throws Exception {
		IDfSession s = SessionManagerManager.getSession(this.m_docbaseName,
				this.m_loginUserName, this.m_loginDomainName);

		emitLine("Connected To " + this.m_docbaseName);
		try {
			this.m_startDate = new DfTime();
			this.m_ToolName = getJobNameNoDM_(s, this.m_jobId);
			initFileNames(s);
			initReportObj(s);
			initReportPrinteStream();
			initDMCLTracer();
		} finally {
			if (s != null)
				SessionManagerManager.release(s);
		}
	}

	/**
	 * Flushes after each line so the log shows progress even if the job stops partway.
	 */
	public void emitLine(String l) {
		if (this.m_logWriter != null) {
			this.m_logWriter.println(l);
			this.m_logWriter.flush();
		}
	}

	/**
	 * Does nothing once close has set m_reportWriter to null, so lines written after closeOut
	 * never reach the report.
	 */
	public void emitLineToReport(String l) {
		if (this.m_reportWriter != null) {
			this.m_reportWriter.println(l);
			this.m_reportWriter.flush();
		}
	}

	/**
	 * Maps 0 to completed, 1 to completed with warnings, -1 to completed with errors, and any
	 * other value to aborted. Duration is whole minutes by integer division; for example, 150
	 * seconds from timeDiff gives 2.
	 */
	public void closeOut(int ran_ok) throws Exception {
		IDfTime end_date = new DfTime();

		long min_duration = Utility.timeDiff(this.m_startDate, end_date) / 60L;

		String job_status = null;
		if (ran_ok == 0)
			job_status = this.m_ToolName
					+ " Tool Completed at "
					+ end_date.asString("yyyy/mm/dd hh:mi:ss") + ". "
					+ "Total duration was " + min_duration + " minutes.";
		else if (ran_ok == 1)
			job_status = this.m_ToolName
					+ " Tool Completed with WARNINGS at "
					+ end_date.asString("yyyy/mm/dd hh:mi:ss") + ". "
					+ "Total duration was " + min_duration + " minutes.";
		else if (ran_ok == -1) {
			job_status = this.m_ToolName
					+ " Tool Completed with ERRORS at "
					+ end_date.asString("yyyy/mm/dd hh:mi:ss") + ". "
					+ "Total duration was " + min_duration + " minutes.";
		} else {
			emitLine("There was a problem, and the program aborted...");
			job_status = this.m_ToolName
					+ " Tool was aborted at "
					+ end_date.asString("yyyy/mm/dd hh:mi:ss")
					+ ".  "
					+ "View the job's report for details.";
		}

		emitLine(job_status);
		emitLine("Calling SetJobStatus function...");

		// A failed status update is written to the report and log rather than thrown, so the
		// remaining closing steps still run.
		setJobStatus(job_status);

		emitLineToReport("Report End  "
				+ end_date.asString("yyyy/mm/dd hh:mi:ss"));

		// The report writer must be closed before saveJobReportObject reads the file, so
		// everything written is on disk when it is uploaded and then copied into the log.
		close();
		saveJobReportObject();

		emitLine("");
		emitLine("--- Start " + this.m_reportFilename
				+ " report output ----");
		Utility.copy(this.m_reportFilename, this.m_logWriter);
		emitLine("--- End " + this.m_reportFilename + " report output ---");

		// Passing false keeps the trace file on disk. A failure here is logged rather than thrown,
		// since the report is already saved.
		if (this.m_dmclTracer != null)
			try {
				if (this.m_dmclTracer.isTracingEnabled()) {
					emitLine(" ");
					emitLine("--- Start " + this.m_dmclTraceFileName
							+ " report output ---");
				}
				this.m_dmclTracer.close(this.m_logWriter, false);
				if (this.m_dmclTracer.isTracingEnabled())
					emitLine("--- End " + this.m_dmclTraceFileName
							+ " report output ---");
			} catch (Exception e) {
				emitLine("Error closing DMCL trace. Error:" + e.getMessage());
			}
	}

	/**
	 * Same steps as closeOut(int), with true meaning completed and false meaning aborted.
	 */
	public void closeOut(boolean ran_ok) throws Exception {
		IDfTime end_date = new DfTime();

		long min_duration = Utility.timeDiff(this.m_startDate, end_date) / 60L;

		String job_status = null;
		if (ran_ok)
			job_status = this.m_ToolName
					+ " Tool Completed at "
					+ end_date.asString("yyyy/mm/dd hh:mi:ss") + ". "
					+ "Total duration was " + min_duration + " minutes.";
		else {
			emitLine("There was a problem, and the program aborted...");
			job_status = this.m_ToolName
					+ " Tool was aborted at "
					+ end_date.asString("yyyy/mm/dd hh:mi:ss")
					+ ".  "
					+ "View the job's report for details.";
		}

		emitLine(job_status);
		emitLine("Calling SetJobStatus function...");

		setJobStatus(job_status);

		emitLineToReport("Report End  "
				+ end_date.asString("yyyy/mm/dd hh:mi:ss"));

		close();

		saveJobReportObject();

		emitLine("");
		emitLine("--- Start " + this.m_reportFilename
				+ " report output ----");
		Utility.copy(this.m_reportFilename, this.m_logWriter);
		emitLine("--- End " + this.m_reportFilename + " report output ---");

		if (this.m_dmclTracer != null)
			try {
				if (this.m_dmclTracer.isTracingEnabled()) {
					emitLine(" ");
					emitLine("--- Start " + this.m_dmclTraceFileName
							+ " report output ---");
				}
				this.m_dmclTracer.close(this.m_logWriter, false);
				if (this.m_dmclTracer.isTracingEnabled())
					emitLine("--- End " + this.m_dmclTraceFileName
							+ " report output ---");
			} catch (Exception e) {
				emitLine("Error closing DMCL trace. Error:" + e.getMessage());
			}
	}

	/**
	 * Closes only the report file; the log writer belongs to the caller and stays open.
	 */
	public void close() {
		if (this.m_reportWriter != null) {
			this.m_reportWriter.close();
			this.m_reportWriter = null;
		}
	}

	public String getJobDir(IDfSession s) throws Exception {
		return getReportDirNameForJob(s);
	}

	private void saveJobReportObject() throws Exception {
		IDfSession s = SessionManagerManager.getSession(this.m_docbaseName,
				this.m_loginUserName, this.m_loginDomainName);
		try {
			IDfSysObject reportObj = (IDfSysObject) s
					.getObject(this.m_reportObjId);
			if (reportObj == null) {
				throw new DfException("Failed to retrieve report object from id '"
						+ this.m_reportObjId.getId() + "'.");
			}

			String textFormat = "text";
			// Servers whose r_server_version contains "Win" get the crtext format; all others get
			// text.
			if (s.getServerConfig().getString("r_server_version")
					.indexOf("Win") != -1) {
				textFormat = "crtext";
			}

			reportObj.setFileEx(this.m_reportFilename, textFormat, 0, null);

			// An existing document was checked out by initReportObj and is checked in here, while
			// a new one was saved at creation and is saved again. Failures are written to the log,
			// not thrown.
			if (reportObj.isCheckedOut())
				reportObj.checkin(false, "");
			else
				reportObj.save();
		} catch (Exception e) {
			emitLine(e.getMessage());
		} finally {
			if (s != null)
				SessionManagerManager.release(s);
		}
	}

	/**
	 * When the job can't be loaded or saved, the error goes to the report and a short note goes to
	 * the log instead of an exception.
	 */
	private void setJobStatus(String job_status) throws Exception {
		IDfSession s = SessionManagerManager.getSession(this.m_docbaseName,
				this.m_loginUserName, this.m_loginDomainName);
		try {
			IDfPersistentObject j = s.getObject(this.m_jobId);
			if (j == null) {
				throw new DfException("Failed to retrieve dm_job object from id '"
						+ this.m_jobId.getId() + "'.");
			}

			j.setString("a_current_status", job_status);
			j.save();
		} catch (Exception e) {
			emitLineToReport("Unable to update the a_current_status attribute of dm_job for error:");

			emitLineToReport(e.getMessage());
			emitLine("There was a problem updating the job object for "
					+ this.m_ToolName + "...");
		} finally {
			if (s != null)
				SessionManagerManager.release(s);
		}
	}

	/**
	 * FileWriter truncates any existing file, and the title line carries the run's start date.
	 */
	private void initReportPrinteStream() throws DfException {
		try {
			this.m_reportWriter = new PrintWriter(new FileWriter(
					this.m_reportFilename));
			emitLineToReport(this.m_ToolName + " Report For DocBase "
					+ this.m_docbaseName + " As Of "
					+ this.m_startDate.asString("yyyy/mm/dd hh:mi:ss"));

			emitLineToReport("");
		} catch (IOException e) {
			throw new DfException("Failed to create job report file '"
					+ this.m_reportFilename + "'. Error: " + e.getMessage());
		}
	}

	private void initDMCLTracer() throws Exception {
		this.m_dmclTracer = new DMCLTracer(this.m_docbaseName,
				this.m_loginUserName, this.m_loginDomainName,
				this.m_methodTraceLevel, this.m_dmclTraceFileName);
	}

	/**
	 * Finds the document named after the tool inside /System/Sysadmin/Reports. A new one gets the
	 * dm_acl_superusers ACL when security_mode is acl, otherwise group and world permits, and is
	 * then linked and saved. An existing one is checked out so saveJobReportObject can check in
	 * the new content. A missing folder throws.
	 */
	private void initReportObj(IDfSession s) throws Exception {
		IDfId folderId = s
				.getIdByQualification("dm_folder where any r_folder_path = '/System/Sysadmin/Reports'");

		if ((folderId != null) && (!(folderId.isNull()))) {
			IDfDocument doc = (IDfDocument) s
					.getObjectByQualification("dm_document where object_name = '"
							+ this.m_ToolName
							+ "' and any i_folder_id = '"
							+ folderId.toString() + "'");
			if (doc == null) {
				IDfTypedObject docbaseConfig = s.getDocbaseConfig();
				String securityMode = docbaseConfig.getString("security_mode");
				doc = (IDfDocument) s.newObject("dm_document");
				doc.setObjectName(this.m_ToolName);
				if (securityMode.equals("acl")) {
					doc.setACLDomain("dm_dbo");
					doc.setACLName("dm_acl_superusers");
				} else {
					doc.setGroupName("admingroup");
					doc.setGroupPermit(IDfACL.DF_PERMIT_DELETE);
					doc.setWorldPermit(IDfACL.DF_PERMIT_NONE);
				}

				doc.link("/System/Sysadmin/Reports");
				doc.setFullText(false);
				doc.save();
			} else {
				doc.checkout();
				doc.setFullText(false);
			}

			if (doc == null) {
				throw new DfException("Unable to create report object for job '"
						+ this.m_ToolName + "'.");
			}

			this.m_reportObjId = doc.getObjectId();
		} else {
			throw new DfException("Unable to retrieve folder '/System/Sysadmin/Reports'.");
		}
	}

	/**
	 * Both files are deleted here so each run starts without the previous run's report or trace.
	 */
	private void initFileNames(IDfSession s) throws Exception {
		String reportDirName = getReportDirNameForJob(s);

		this.m_reportFilename = getReportFileNameForJob(reportDirName,
				this.m_ToolName);

		File file = new File(this.m_reportFilename);
		if (file.exists()) {
			file.delete();
		}

		this.m_dmclTraceFileName = getDMCLTraceFileNameForJob(reportDirName,
				this.m_ToolName);

		file = new File(this.m_dmclTraceFileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Builds <log location>/00<six chars>/sysadmin, where the six chars are positions 2 to 7 of
	 * the server config id; for example, an id starting "aabbccdd" gives "00bbccdd". The directory
	 * is created if missing.
	 */
	private static String getReportDirNameForJob(IDfSession s) throws Exception {
		IDfTypedObject serverConfig = s.getServerConfig();
		if (serverConfig == null) {
			throw new DfException("Unable to retrieve server config object...");
		}

		String locName = serverConfig.getString("log_location");

		StringBuffer sb = new StringBuffer();

		sb.append(getLocation(s, locName));

		sb.append(File.separatorChar);

		// docbase hex id, taken from the server config object id
		sb.append("00");
		sb.append(serverConfig.getId("r_object_id").getId().substring(2, 8));

		sb.append(File.separatorChar);

		sb.append("sysadmin");

		File dir = new File(sb.toString());
		createDirectoryIfNotExists(dir);

		return sb.toString();
	}

	/**
	 * For a tool named Cleanup this gives <dir>/CleanupDoc.txt; the trace name below gives
	 * <dir>/CleanupTrace.txt.
	 */
	private static String getReportFileNameForJob(String dirName,
			String jobNameNoDM_) throws Exception {
		return dirName + File.separatorChar + jobNameNoDM_ + "Doc.txt";
	}

	private static String getDMCLTraceFileNameForJob(String dirName,
			String jobNameNoDM_) throws Exception {
		return dirName + File.separatorChar + jobNameNoDM_ + "Trace.txt";
	}

	/**
	 * Strips one leading "dm_", so dm_Cleanup becomes Cleanup; other names are kept whole.
	 */
	private static String getJobNameNoDM_(IDfSession s, IDfId jobId)
			throws Exception {
		IDfPersistentObject j = s.getObject(jobId);

		String jobNameNoDM_ = j.getString("object_name");
		if (jobNameNoDM_.startsWith("dm_")) {
			jobNameNoDM_ = jobNameNoDM_.substring(3);
		}

		return jobNameNoDM_;
	}

	/**
	 * Unlike DMCLTracer.getTempPath, each missing piece throws: the location, its path, and, when
	 * a mount point is named, the mount point or its path. A mount point path is joined in front
	 * with the platform separator.
	 */
	private static String getLocation(IDfSession s, String locName)
			throws Exception {
		IDfPersistentObject loc = s
				.getObjectByQualification("dm_location where object_name = '"
						+ locName + "'");
		if (loc == null) {
			throw new DfException("Unable to retrieve '" + locName
					+ "' location object.");
		}

		String locPath = loc.getString("file_system_path");
		if (WorkflowUtil.isNull(locPath)) {
			throw new DfException("Unable to retrieve '" + locName
					+ "' location object file system path...");
		}

		String mountPointName = loc.getString("mount_point_name");
		String mountPointPath = null;
		if (!(WorkflowUtil.isNull(mountPointName))) {
			IDfPersistentObject mountPoint = s
					.getObjectByQualification("dm_mount_point where object_name = '"
							+ mountPointName + "'");
			if (mountPoint == null) {
				throw new DfException(
						"Unable to retrieve mount point id for '" + locName
								+ "' location.");
			}

			mountPointPath = mountPoint.getString("file_system_path");
			if (WorkflowUtil.isNull(mountPointPath)) {
				throw new DfException(
						"Unable to get mount point path for '" + locName
								+ "' location.");
			}
		}

		if (!(WorkflowUtil.isNull(mountPointPath))) {
			locPath = mountPointPath + File.separatorChar + locPath;
		}

		return locPath;
	}

	/**
	 * Rebuilds the trace path the constructor uses without needing an instance;
	 * getReportDirNameForJob also creates the directory as a side effect.
	 */
	public static File getDMCLTraceFileForJob(IDfSession s, IDfId jobId)
			throws Exception {
		String jobNameNoDM_ = getJobNameNoDM_(s, jobId);
		String reportDirName = getReportDirNameForJob(s);
		String dmclTraceFileName = getDMCLTraceFileNameForJob(reportDirName,
				jobNameNoDM_);

		File result = new File(dmclTraceFileName);
		return result;
	}

	/**
	 * Returns true at once for an existing readable and writable directory; otherwise, for a
	 * non-blank path, mkdirs is tried up to twice. Because mkdirs returns false for a directory
	 * that already exists, an existing directory without read or write permission gives false.
	 * Null gives false.
	 */
	public static boolean createDirectoryIfNotExists(File dirPath)
			throws Exception {
		boolean success = false;

		if ((dirPath != null) && (dirPath.isDirectory())
				&& (dirPath.getAbsoluteFile().exists())
				&& (dirPath.getAbsoluteFile().canRead())
				&& (dirPath.getAbsoluteFile().canWrite()))
			success = true;
		else if ((dirPath != null)
				&& (dirPath.getAbsolutePath().trim().length() > 0)) {
			success = dirPath.mkdirs();
			if (!success)
				success = dirPath.mkdirs();
		}

		return success;
	}
}
