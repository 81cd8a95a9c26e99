package com.seldevia.server.impl.fulltext.indexagent.spi;

/**
 * The base of all exceptions which can be thrown by {@link IFTIndexer}.
 * </p><p>This exception can be thrown inside init(), add(), update(), delete(), deinit()
 */
public class FTIndexerException extends Exception
{

   /**
    * A checked exception, so every IFTIndexer method that declares it makes callers catch it or
    * pass it on.
    */
   public FTIndexerException(Throwable cause)
   {
      super(cause);
   }

   public FTIndexerException(String message, Throwable cause)
   {
      super(message, cause);
   }

   /**
    * Constructs an exception with the message.
    * @param message
    */
   public FTIndexerException(String message)
   {
      super(message);
   }

   public FTIndexerException()
   {
   }
}
