/*
 * An FTIndexerException for failures inside the plug-in, built from a message and optionally the
 * underlying cause.
 */
package com.seldevia.server.impl.fulltext.indexagent.spi;

/**
 * The plug-in failed inside itself.
 */
public class PluginInternalException extends FTIndexerException
{
    public PluginInternalException(String message)
    {
        super(message);
    }

    public PluginInternalException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
