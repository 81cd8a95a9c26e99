/*
 * Builds the product banner for the logs and the opening of a simple HTML page. displayVersion
 * writes a fixed block of info lines, ending with the agent instance name and the client library
 * version from getDFCVersion. displayInfo and getProductName supply the title and message text for
 * the servlet methods' shutdown notice.
 */
package com.seldevia.server.impl.fulltext.indexagentui;

import com.seldevia.com.DfClientX;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgent;

public class ServletVersion
{
  private static final String BR = "<br>";
  private static final String VERSION = "VersionData";
  private static final String VERSION_STRING  = "(" + VERSION + " Beta)";
  private static final String PRODUCT_SHORT_NAME = "Index Agent";
  private static final String PRODUCT_NAME_STRING =
    "Documentum Index Agent " + VERSION_STRING;
  private static final String COPYRIGHT_1 =
    "(c) Copyright Documentum Inc., 2004";
  private static final String COPYRIGHT_2 = "All rights reserved.";
  private static final String NAME = "Name";
  private static final String DFC = "DFC";
  private static final String SPACE = " ";

  /**
   * Opens html, title, body and font tags, then appends the product name, a blank line and the
   * message, each followed by a break. The returned buffer leaves these tags open.
   */
  static StringBuffer displayInfo(String message)
  {
      StringBuffer sb = new StringBuffer();

      sb.append("<html>"
                        +"<title>"+getProductName()+"</title>");
      sb.append("<body>");
      sb.append("<font face=\"Verdana, Arial\" "
                        +"size=\"-1\">");

      sb.append(getProductName()+BR);
      sb.append(BR);
      sb.append(message+BR);
    return sb;
  }

  /**
   * Logs seven info lines under the IndexAgent class, each starting with a space. agentObjectName
   * is concatenated as is, so a null name is logged as the text null.
   */
  static void displayVersion(String agentObjectName)
  {
    DfLogger.info(IndexAgent.class, SPACE, null, null);
    DfLogger.info(IndexAgent.class,
                  SPACE + PRODUCT_NAME_STRING,
                  null,
                  null);
    DfLogger.info(IndexAgent.class,
                  SPACE + COPYRIGHT_1,
                  null,
                  null);
    DfLogger.info(IndexAgent.class,
                  SPACE + COPYRIGHT_2,
                  null,
                  null);
    DfLogger.info(IndexAgent.class,
                  SPACE,
                  null,
                  null);
    DfLogger.info(IndexAgent.class,
                  SPACE + PRODUCT_SHORT_NAME+SPACE+NAME+SPACE+agentObjectName,
                  null,
                  null);
    DfLogger.info(IndexAgent.class,
                  getDFCVersion(),
                  null,
                  null);

  }

  static String getProductName()
  {
    return PRODUCT_NAME_STRING;
  }

  /**
   * Creates a new client object on each call to read its version, prefixed by the DFC label and
   * the version constant.
   */
  static String getDFCVersion()
  {
    DfClientX client = new DfClientX();
    return SPACE+DFC+SPACE+VERSION+SPACE+client.getDFCVersion();
  }


}
