/*
 * Stand-in for the repository client library: the connection broker cannot be reached.
 */
package com.seldevia.fc.client;

public class DfDocbrokerException extends DfServiceException
{
    public DfDocbrokerException(String message)
    {
        super(message);
    }
}
