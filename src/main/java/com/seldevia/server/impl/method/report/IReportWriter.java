/*
 * Contract for writing a job's run log and its separate report, closing them with an outcome, and
 * finding the job's report directory.
 */
package com.seldevia.server.impl.method.report;

import com.seldevia.fc.client.IDfSession;

public abstract interface IReportWriter {
	public abstract void emitLine(String line);

	public abstract void emitLineToReport(String line);

	public abstract void closeOut(boolean ranOk) throws Exception;

	public abstract void closeOut(int ranOk) throws Exception;

	public abstract void close();

	public abstract String getJobDir(IDfSession session)
			throws Exception;
}
