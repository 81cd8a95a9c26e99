/*
 * Holds the document key, operation name, result recorder and logger of one request, all fixed at
 * construction and offering no methods.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.enterprisesearch;

import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;
import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexResultRecorder;

public class ESSIndexingStatus
{
	private final String m_fdsKey;
	private final String m_operation;
	private final IFTIndexResultRecorder m_resultRecorder;
	private final IFTIndexLogger m_logger;

	/**
	 * Arguments are stored exactly as passed.
	 */
	public ESSIndexingStatus(String fdsKey, String operation, IFTIndexResultRecorder irr, IFTIndexLogger logger)
	{
		m_operation = operation;
		m_fdsKey = fdsKey;
		m_resultRecorder = irr;
		m_logger = logger;
	}

}
