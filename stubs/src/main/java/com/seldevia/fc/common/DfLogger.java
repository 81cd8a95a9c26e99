/*
 * Stand-in for the repository client library: its logger, on log4j. The logger is named after the class of the
 * source object; {n} in the message is replaced by params[n].
 */
package com.seldevia.fc.common;

import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DfLogger
{
    public static void debug(Object source, String message, String[] params, Throwable t)
    {
        log(Level.DEBUG, source, message, params, t);
    }

    public static void info(Object source, String message, String[] params, Throwable t)
    {
        log(Level.INFO, source, message, params, t);
    }

    public static void warn(Object source, String message, String[] params, Throwable t)
    {
        log(Level.WARN, source, message, params, t);
    }

    private static void log(Level level, Object source, String message, String[] params, Throwable t)
    {
        Logger logger = getLogger(source);
        if (logger.isEnabledFor(level))
            logger.log(level, params == null ? message : MessageFormat.format(message, (Object[]) params), t);
    }

    private static Logger getLogger(Object source)
    {
        if (source instanceof String)
            return Logger.getLogger((String) source);
        if (source instanceof Class)
            return Logger.getLogger((Class) source);
        return Logger.getLogger(source == null ? DfLogger.class : source.getClass());
    }
}
