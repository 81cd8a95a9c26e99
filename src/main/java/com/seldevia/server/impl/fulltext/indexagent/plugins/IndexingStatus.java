/*
 * Carries the identity of one index request (collection, document key, operation) and turns its
 * outcome into calls on a result recorder plus a log line. Done and feed outcomes use the fixed
 * code "INDEX_OPERATION" with the operation as the only argument. Error and warning outcomes use a
 * code that FdsMessageCodes derives from the message text, and pass the message itself as the
 * argument. Errors are logged at error level, while warnings, done and feed go to debug.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins;

import com.seldevia.server.impl.fulltext.indexagent.plugins.fast.FdsMessageCodes;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexResultRecorder;

public class IndexingStatus
{
	private final String m_collName;
	/**
	 * Appears only in log text; the recorder never receives it.
	 */
	private final String m_fdsKey;
	private final String m_operation;
	private final IFTIndexResultRecorder m_resultRecorder;
	private final IFTIndexLogger m_logger;

	public IndexingStatus(String collName, String fdsKey, String operation, IFTIndexResultRecorder irr, IFTIndexLogger logger)
	{
		m_operation = operation;
		m_fdsKey = fdsKey;
		m_collName = collName;
		m_resultRecorder = irr;
		m_logger = logger;
	}

	public void reportDone()
	{
		// The collection name shows only in this log line, not in the recorder call.
		m_logger.debug(this, "Key :" + m_fdsKey + " operation :" + m_operation + " into " + m_collName);
		m_resultRecorder.setStatusDone("INDEX_OPERATION",
			new String[] { m_operation });
	}

	public void reportError(String errorMsg)
	{
		m_logger.error(this, "Document represented by key " + m_fdsKey + " failed to index into " + m_collName + ", error:" + errorMsg,
			null);
		// The code comes from the message text, so two different messages can map to different
		// codes for the same document.
		m_resultRecorder.setStatusError(FdsMessageCodes.getErrorCode(errorMsg, m_logger), new String[] { errorMsg });
	}

	public void reportFeed()
	{
		m_logger.debug(this, "Feed document " + m_fdsKey + " operation: " + m_operation);
		m_resultRecorder.setStatusIndex("INDEX_OPERATION", new String[] { m_operation });
	}

	public void reportWarning(String warningMsg)
	{
		m_logger.debug(this, "WARNING: Content error for id: [" + m_fdsKey + "] msg :" + warningMsg);
		m_resultRecorder.addWarning(FdsMessageCodes.getWarningCode(warningMsg, m_logger), new String[] { warningMsg });
	}

	public String getOperation()
	{
		return m_operation;
	}
}
