/*
 * Stand-in for the repository client library: the repository cannot be reached.
 */
package com.seldevia.fc.client;

public class DfDocbaseUnreachableException extends DfServiceException
{
    public DfDocbaseUnreachableException(String message)
    {
        super(message);
    }
}
