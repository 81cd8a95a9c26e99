/*
 * Stand-in for the DSearch engine's client: the engine cannot be used.
 */
package com.emc.documentum.core.fulltext.client;

public class DSearchClientException extends Exception
{
    public DSearchClientException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
