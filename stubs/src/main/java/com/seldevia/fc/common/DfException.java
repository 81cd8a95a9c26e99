/*
 * Stand-in for the repository client library: the base of its checked exceptions.
 */
package com.seldevia.fc.common;

public class DfException extends Exception
{
    public DfException(String message)
    {
        super(message);
    }

    public DfException(Throwable cause)
    {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public DfException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /** The exception that this one was raised for, when it is a DfException too. */
    public DfException getNextException()
    {
        return getCause() instanceof DfException ? (DfException) getCause() : null;
    }

    public String getStackTraceAsString()
    {
        java.io.StringWriter sw = new java.io.StringWriter();
        printStackTrace(new java.io.PrintWriter(sw));
        return sw.toString();
    }
}
