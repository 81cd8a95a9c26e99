package com.seldevia.server.impl.fulltext.indexagent.plugins.lucene;

/**
 * A content file could not be handled.
 */
public class FileHandlerException extends Exception
{
    public FileHandlerException(String message)
    {
        super(message);
    }

    public FileHandlerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
