package com.seldevia.server.impl.fulltext.indexagent.spi;

/**
 * The logger interface used by Index Agent for diagnostics output. It takes <code>source</code>
 * argument indicating the subsystem source of the log record.
 */
public interface IFTIndexLogger
{
   /**
    * Outputs the message and exception
    * @param source
    * @param message
    * @param ex
    */
   void debug(Object source, String message, Throwable ex);

   /**
    * Outputs the message
    * @param source
    * @param message
    */
   void debug(Object source, String message);

   /**
    * Returns whether the debug is turned on
    * @param source
    */
   boolean isDebugEnabled(Object source);


   /**
    * Outputs the message and exception
    * @param source
    * @param message
    * @param ex
    */
   void error(Object source, String message, Throwable ex);

   /**
    * Returns whether the error level is turned on
    * @param source
    */
   boolean isErrorEnabled(Object source);


   /**
    * Outputs the message and exception
    * @param source
    * @param message
    * @param ex
    */
   void fatal(Object source, String message, Throwable ex);

   /**
    * Returns whether fatal error level is turned on
    * @param source
    */
   boolean isFatalEnabled(Object source);


   /**
    * Outputs the message
    * @param source
    * @param message
    */
   void info(Object source, String message);

   /**
    * Returns whether the info level is turned on
    * @param source
    */
   boolean isInfoEnabled(Object source);



   /**
    * Outputs the warning message without exception
    * @param source
    * @param message
    */
   void warn(Object source, String message);

   /**
    * Outputs the warning message and exception
    * @param source
    * @param message
    * @param ex
    */
   void warn(Object source, String message, Throwable ex);

   /**
    * Returns whether the warning level is on
    * @param source
    */
   boolean isWarnEnabled(Object source);

}
