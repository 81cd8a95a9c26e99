package com.seldevia.server.impl.fulltext.indexagent.spi;

/**
 * The index engine could not be reached.
 */
public class ConnectionException extends FTIndexerException
{
    public ConnectionException(String message)
    {
        super(message);
    }

    public ConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
