/*
 * Holds the message id that selects the exception's text template.
 */
package com.seldevia.server.impl.utils.runWithDMCLIniFromDFCProperties;

public final class MessageCodes
{
   private MessageCodes()
   {}
   public static String SERVER_METHOD_FAILED = "SERVER_METHOD_RUN_FAILED";
}
