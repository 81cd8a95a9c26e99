/*
 * A checked exception for a failed text extraction, carrying a message and optionally the
 * underlying cause.
 */
package com.seldevia.server.impl.fulltext.indexagent.plugins.lucene;

/**
 * The text extractor failed.
 */
public class TextExtractorException extends Exception
{
    public TextExtractorException(String message)
    {
        super(message);
    }

    public TextExtractorException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
