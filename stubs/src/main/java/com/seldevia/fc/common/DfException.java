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

    public DfException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
