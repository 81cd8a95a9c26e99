/*
 * Console implementation of the index logger, used by FdsReadInputXML.main. Each call prints a
 * level prefix and the message to standard output and does not use the source object. The
 * throwable variants also print the stack trace of a non-null throwable to standard error. Every
 * isXxxEnabled check returns true, so guarded log calls are never skipped.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.fast;

import com.seldevia.server.impl.fulltext.indexagent.spi.IFTIndexLogger;

/**
 *
 * TFTIndexLogger.java Test logger
 */
public class TFTIndexLogger 
	implements IFTIndexLogger
{

	/**
	 * @see IFTIndexLogger#debug(Object, String)
	 */
	public void debug(Object from, String message)
	{
		// The two-argument variants never print a stack trace, only the prefixed message line.
		System.out.println("debug - " + message);
	}

	/**
	 * @see IFTIndexLogger#debug(Object, String, Throwable)
	 */
	public void debug(Object from, String message, Throwable t)
	{
		System.out.println("debug - " + message);
		// A null throwable prints only the message line, so callers may pass null when they have
		// no exception.
		if (t != null)
		{
			t.printStackTrace();
		}
	}

	/**
	 * @see IFTIndexLogger#isDebugEnabled(Object)
	 */
	public boolean isDebugEnabled(Object from)
	{
		// Always true, so debug output guarded by this check is always printed.
		return true;
	}

	/**
	 * @see IFTIndexLogger#error(Object, String, Throwable)
	 */
	public void error(Object from, String message, Throwable t)
	{
		System.out.println("error - " + message);
		if (t != null)
		{
			t.printStackTrace();
		}
	}

	/**
	 * @see IFTIndexLogger#isErrorEnabled(Object)
	 */
	public boolean isErrorEnabled(Object from)
	{
		return true;
	}

	/**
	 * @see IFTIndexLogger#fatal(Object, String, Throwable)
	 */
	public void fatal(Object from, String message, Throwable t)
	{
		System.out.println("fatal - " + message);
		if (t != null)
		{
			t.printStackTrace();
		}
	}

	/**
	 * @see IFTIndexLogger#isFatalEnabled(Object)
	 */
	public boolean isFatalEnabled(Object from)
	{
		return true;
	}

	/**
	 * @see IFTIndexLogger#info(Object, String)
	 */
	public void info(Object from, String message)
	{
		System.out.println("info - " + message);
	}

	/**
	 * @see IFTIndexLogger#isInfoEnabled(Object)
	 */
	public boolean isInfoEnabled(Object from)
	{
		return true;
	}

	/**
	 * @see IFTIndexLogger#warn(Object, String)
	 */
	public void warn(Object from, String message)
	{
		System.out.println("warn - " + message);
	}

	/**
	 * @see IFTIndexLogger#warn(Object, String, Throwable)
	 */
	public void warn(Object from, String message, Throwable t)
	{
		System.out.println("warn - " + message);
		if (t != null)
		{
			t.printStackTrace();
		}
	}

	/**
	 * @see IFTIndexLogger#isWarnEnabled(Object)
	 */
	public boolean isWarnEnabled(Object from)
	{
		return true;
	}

}
