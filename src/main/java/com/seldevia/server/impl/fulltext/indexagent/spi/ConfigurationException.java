package com.seldevia.server.impl.fulltext.indexagent.spi;

/**
 * The plug-in's configuration is missing or wrong.
 */
public class ConfigurationException extends FTIndexerException
{
    public ConfigurationException(String message)
    {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
