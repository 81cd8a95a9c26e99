/*
 * Creates the job report writer, which connects, prepares the files and report document, and marks
 * the job in progress before returning.
 */
package com.seldevia.server.impl.method.report;

import com.seldevia.fc.common.IDfId;

import java.io.PrintWriter;

public class ReportFactory {
	public IReportWriter getReport(String docbaseName, String loginUserName,
			String loginDomainName, int methodTraceLevel, IDfId jobId,
			PrintWriter writer) throws Exception {
		return new JobReportWriter(docbaseName, loginUserName,
				loginDomainName, methodTraceLevel, jobId, writer);
	}
}
