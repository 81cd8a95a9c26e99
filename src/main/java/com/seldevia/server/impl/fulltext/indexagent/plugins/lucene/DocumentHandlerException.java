package com.seldevia.server.impl.fulltext.indexagent.plugins.lucene;

/**
 * A document handler could not index a content file.
 */
public class DocumentHandlerException extends Exception
{
    public DocumentHandlerException(String message)
    {
        super(message);
    }

    public DocumentHandlerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
