/*
 * Holds one error-handling rule: an error code, an action, a time threshold and an error-count
 * threshold, all set in the constructor and read through getters.
 */
package com.seldevia.server.impl.fulltext.indexagent.context;

public class ErrorHandlerConfig
{

	private String m_errorCode;
	private String m_action;
	private long m_timeThreshold;
	private int m_erroThreshold;

	public ErrorHandlerConfig(String errorCode, String action, long timeThreshold, int erroThreshold)
	{
		m_errorCode = errorCode;
		m_action = action;
		m_timeThreshold = timeThreshold;
		m_erroThreshold = erroThreshold;
	}

	public String getErrorCode()
	{
		return m_errorCode;
	}

	public String getAction()
	{
		return m_action;
	}

	public long getTimeThreshold()
	{
		return m_timeThreshold;
	}

	public int getErroThreshold()
	{
		return m_erroThreshold;
	}
}
