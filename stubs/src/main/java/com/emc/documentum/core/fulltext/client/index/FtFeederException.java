/*
 * Stand-in for the DSearch engine's client: a request could not be fed.
 */
package com.emc.documentum.core.fulltext.client.index;

public class FtFeederException extends Exception
{
    public FtFeederException(String message)
    {
        super(message);
    }
}
