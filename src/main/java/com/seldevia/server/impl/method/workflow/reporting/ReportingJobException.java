/*
 * Checked exception that ReportingJobArgs throws when window_interval is missing or outside 0 to
 * 123456.
 */
package com.seldevia.server.impl.method.workflow.reporting;

public class ReportingJobException extends Exception
{
	/**
	 * Package-private, so only code in this package can construct it.
	 */
	ReportingJobException(final String msg)
	{
	   super(msg);
	}
}
