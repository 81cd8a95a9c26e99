/*
 * Maps an indexing message to a code by substring match against patterns loaded once from the
 * pattern reader. When no pattern occurs in the message, it falls back to the generic error code
 * or warning code, depending on which public method was called.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.fast;

import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public  class FdsMessageCodes
{

	/**
	 * 
	 *  Known Message patterns and codes for FDS
	 * 
	 */

	public static final String MISSING_DOCUMENT_CODE = "MISSING_DOCUMENT";
	public static final String DOCUMENT_ERROR_CODE = "DOCUMENT_ERROR";
	public static final String DOCUMENT_WARNING_CODE = "DOCUMENT_WARNING";
	public static final String UNSUPPORTED_DOCUMENT_CODE = "UNSUPPORTED_DOCUMENT";
	public static final String DATA_NOT_AVAILABLE_CODE = "DATA_NOT_AVAILABLE";
	public static final String PASSWORD_PROTECTED_CODE = "PASSWORD_PROTECTED";
	public static final String INDEX_ENGINE_NOT_RUNNING = "INDEX_ENGINE_NOT_RUNNING";
	
	/**
	 * Pattern text mapped to code. It is filled on the first lookup and shared by all callers
	 * afterwards.
	 */
	private static HashMap m_patterns = null;
	
	public static String getErrorCode(String message, IFTIndexLogger logger)
	{
		String code = getMessageCode(message, logger);
		if (code == null)
		{
			code = FdsMessageCodes.DOCUMENT_ERROR_CODE;
		}
		return code;
	}
	
	public static String getWarningCode(String message, IFTIndexLogger logger)
	{
		String code = getMessageCode(message, logger);
		if (code == null)
		{
			code = FdsMessageCodes.DOCUMENT_WARNING_CODE;
		}
		return code;
	}
	
	/**
	 * The first map key found anywhere in the message decides the code, and HashMap iteration
	 * order decides which key is tried first when several could match. A message that contains no
	 * key returns null, which the public methods replace with their default code.
	 */
	private static String getMessageCode(String message, IFTIndexLogger logger)
	{
		String code = null;
		if (m_patterns == null)
		{
			m_patterns = FdsMessagePatternReader.getInstance(logger).getPatterns();
		}
		for(Iterator i = m_patterns.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry) i.next();
			String key = (String) e.getKey();
			if (message.indexOf(key) != -1)
			{
				code = (String) e.getValue();			
				break;
			}
		}
		return code;
	}

}
