package com.seldevia.server.impl.fulltext.indexagent.spi;

/**
 * Indicates an invalid format of the document data processed by <code>IFTIndexer</code>
 */
public class BadDftxmlException extends FTIndexerException
{

    /**
     * Being a subclass of FTIndexerException, it is also caught by handlers written for the base
     * type.
     */
    public BadDftxmlException()
    {
    }

    public BadDftxmlException(String message)
    {
        super(message);
    }

    public BadDftxmlException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public BadDftxmlException(Throwable cause)
    {
        super(cause);
    }
}
