package com.seldevia.server.impl.utils.runWithDMCLIniFromDFCProperties;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class RunWithDMCLIniFromDFCPropertiesException extends Exception
{

   public static RunWithDMCLIniFromDFCPropertiesException newServerMethodFailedException(Throwable cause)
   {
      return new RunWithDMCLIniFromDFCPropertiesException(MessageCodes.SERVER_METHOD_FAILED, new String[0], cause);
   }

   private RunWithDMCLIniFromDFCPropertiesException(String messageId, Object[] arguments, Throwable cause)
   {
      super(MessageFormat.format(getMessageTemplate(messageId), arguments), cause);
   }

   private static String getMessageTemplate(String messageId)
   {
      // An id with no template throws IllegalArgumentException from inside the constructor, so the
      // caller gets that exception instead of this one.
      String result = s_messageTemplates.get(messageId);
      if (result == null)
      {
         throw new IllegalArgumentException("Invalid message id '" + messageId + "'");
      }
      return result;
   }

   private static final Map<String,String> s_messageTemplates;
   static
   {
      s_messageTemplates = new HashMap<String, String>();
      s_messageTemplates.put(MessageCodes.SERVER_METHOD_FAILED, "Failed to invoke method.");
   }

}
