/*
 * Stand-in for the repository client library: its logger, on log4j. The logger is named after the source (a class,
 * a name, or the class of an object); {n} in a message is replaced by params[n]. getFullMessage looks the key up in
 * the registered resource bundles.
 */
package com.seldevia.fc.common;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DfLogger
{
    private static final List s_bundles = new ArrayList();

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

    public static void error(Object source, String message, String[] params, Throwable t)
    {
        log(Level.ERROR, source, message, params, t);
    }

    public static void fatal(Object source, String message, String[] params, Throwable t)
    {
        log(Level.FATAL, source, message, params, t);
    }

    public static boolean isDebugEnabled(Object source)
    {
        return getLogger(source).isEnabledFor(Level.DEBUG);
    }

    public static boolean isInfoEnabled(Object source)
    {
        return getLogger(source).isEnabledFor(Level.INFO);
    }

    public static boolean isWarnEnabled(Object source)
    {
        return getLogger(source).isEnabledFor(Level.WARN);
    }

    public static boolean isErrorEnabled(Object source)
    {
        return getLogger(source).isEnabledFor(Level.ERROR);
    }

    public static boolean isFatalEnabled(Object source)
    {
        return getLogger(source).isEnabledFor(Level.FATAL);
    }

    public static Logger getRootLogger()
    {
        return Logger.getRootLogger();
    }

    public static synchronized void registerResourceBundle(ResourceBundle bundle)
    {
        if (!s_bundles.contains(bundle))
            s_bundles.add(bundle);
    }

    /** The bundle's text of the key with the parameters filled in; an unknown key gives the key and parameters. */
    public static synchronized String getFullMessage(String key, String[] params)
    {
        for (int i = 0; i < s_bundles.size(); i++)
            try
            {
                return format(((ResourceBundle) s_bundles.get(i)).getString(key), params);
            }
            catch (MissingResourceException e)
            {
                // try the next bundle
            }
        StringBuffer sb = new StringBuffer(key);
        for (int i = 0; params != null && i < params.length; i++)
            sb.append(i == 0 ? ": " : ", ").append(params[i]);
        return sb.toString();
    }

    private static String format(String message, String[] params)
    {
        return params == null || params.length == 0 ? message : MessageFormat.format(message, (Object[]) params);
    }

    private static void log(Level level, Object source, String message, String[] params, Throwable t)
    {
        Logger logger = getLogger(source);
        if (logger.isEnabledFor(level))
            logger.log(level, message != null && message.startsWith("DM_") ? getFullMessage(message, params)
                    : format(message, params), t);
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
