/*
 * Console result recorder. Each status or warning callback prints one line to standard output with
 * a label for the callback, the collection, object id and operation fixed at construction, the
 * message code and any parameters. Nothing else is recorded between calls.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.fast;

import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexResultRecorder;

/**
 *
 * TFtIndexResultRecorder.java
 */
public class TFtIndexResultRecorder 
	implements IFTIndexResultRecorder
{
	private final String m_collectionName;
	private final String m_objectId;
	private final String m_operation;
	
	/**
	 * Package-private, so only classes in this package can create a recorder. The three values
	 * stay fixed for its lifetime.
	 */
	TFtIndexResultRecorder(String collectionName, String objectId, String operation)
	{
		m_collectionName = collectionName;
		m_objectId = objectId; 
		m_operation = operation;
	}

	/**
	 * @see IFTIndexResultRecorder#setStatusIndex(String, String[])
	 */
	public void setStatusIndex(String messageCode, String[] params)
	{
		output("addStatusIndex", messageCode, params);
	}
	
	/**
	 * @see IFTIndexResultRecorder#addWarning(String, String[])
	 */
	public void addWarning(String messageCode, String[] params)
	{
		output("addWarning", messageCode, params);
	}
	
	/**
	 * @see IFTIndexResultRecorder#setStatusDone(String, String[])
	 */
	public void setStatusDone(String messageCode, String[] params)
	{
		output("setStatusDone", messageCode, params);
	}

	/**
	 * @see IFTIndexResultRecorder#setStatusError(String, String[])
	 */
	public void setStatusError(String messageCode, String[] params)
	{
		output("setStatusError", messageCode, params);
	}
	
	/**
	 * Parameters are numbered from zero. For example, code X with params {a, b} ends the line with
	 * messageCode=X param[0]=a param[1]=b. A null array adds nothing, and null values print as
	 * null.
	 */
	private void output(String caller, String messageCode, String[] params)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(caller);
		sb.append(" collectionName=");
		sb.append(m_collectionName);
		sb.append(" objectId=");
		sb.append(m_objectId);
		sb.append(" operation=");
		sb.append(m_operation);
		sb.append(" messageCode=");
		sb.append(messageCode);
		if (params != null)
		{
			for (int ix = 0; ix < params.length; ix++)
			{
				sb.append(" param[");
				sb.append(ix);
				sb.append("]=");
				sb.append(params[ix]);
			}
		}
		System.out.println(sb.toString());
	}

}
