/*
 * Stand-in for the repository client library: no server of the repository is known to the brokers.
 */
package com.seldevia.fc.client;

public class DfNoServersException extends DfServiceException
{
    public DfNoServersException(String message)
    {
        super(message);
    }
}
