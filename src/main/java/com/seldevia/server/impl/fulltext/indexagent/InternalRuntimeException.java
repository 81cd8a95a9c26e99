package com.seldevia.server.impl.fulltext.indexagent;

/**
 * An unexpected internal failure, such as a configuration class that cannot be loaded.
 */
public class InternalRuntimeException extends RuntimeException
{
    public InternalRuntimeException(Throwable cause)
    {
        super(cause);
    }
}
