/*
 * Implements the servlet-side commands for an index agent. executeAction turns a map of request
 * parameters into an Args record through parseArguments and validateArguments, then dispatches to
 * the start, shutdown or status handler. A start, or a shutdown that completes, ends in
 * indexAgentStatus, which fetches the agent's status DOM. serializeDom then renders that DOM as
 * HTML through the XSL file set by init or setStatusXSLPath, or as XML when XML was asked for or
 * the transform fails. The lazily created IndexAgent, the session manager and the m_shuttingDown
 * flag are per-instance state, and getInstance caches one instance in a static field.
 */
package com.seldevia.server.impl.fulltext.indexagentui;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgent;
import com.seldevia.server.impl.fulltext.indexagent.IndexAgentException;
import com.seldevia.server.impl.fulltext.indexagent.core.DOMSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.PropertyResourceBundle;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class ServletMethodsImpl implements IServletMethods
{
  /**
   * Cached instance handed out by getInstance; null until the first call creates it.
   */
  private static IServletMethods s_ourInstance = null;
  /**
   * Created lazily by initAgent, which parseArguments and getStatus call before using it;
   * getStatusHTML works on the agent passed to it instead.
   */
  private IndexAgent m_indexAgent;

  public static IServletMethods getInstance()
  {
    if(s_ourInstance == null)
      s_ourInstance = new ServletMethodsImpl();
    return s_ourInstance;
  }




  /**
   * Registers the resource bundle holding the message keys used by the logger calls in this class,
   * then stores the stylesheet path that generateHtml opens.
   */
  public void init(String xslPath) {
    DfLogger.registerResourceBundle(PropertyResourceBundle.getBundle(DEFAULT_ERROR_BUNDLE));
    s_xslPath = xslPath;
  }

  /**
   * @param xslPath The physical path to the xsl file used to
   *            transform the status XML document into html.
   */
  public void setStatusXSLPath(String xslPath)
  {
    s_xslPath = xslPath;
  }

  /**
   * Put the servlet arguments into the member variables.
   * @param parameters the name value pairs for the servlet args
   * @return the parsed arguments
   */
  private Args parseArguments(Map parameters)
      throws IndexAgentServletException
  {
    initAgent();
    DfLogger.debug(this, "Parsing arguments",null, null);
    Args args = new Args();

    // Each map value is cast to a String array; only its first element is echoed into the log
    // line.
    Iterator i = parameters.keySet().iterator();
    // reconstitute the args for the log
    String allArgs = "";  // string containing all the arguments
    while(i.hasNext())
    {
      String key = (String)i.next();
      String[] values = (String[]) parameters.get(key);
      // Keys that are null or empty, or that have no values, are skipped entirely: they are not
      // logged, stored or warned about.
      if(key == null || key.length() == 0 || values == null || values.length < 1)
      {
        continue;
      }

      // the ticket value is masked in the log
      if(!key.equalsIgnoreCase("ticket"))
        allArgs += ("-" + key + " " + values[0]) + " ";
      else
        allArgs += ("-" + key + " " + "*****" + " ");

      // Keys match ignoring case, so if the map held both "User" and "user", whichever is iterated
      // last overwrites the field.
      if(key.equalsIgnoreCase(CommandDescriptor.LABEL))
      {
        args.m_postCommand = Utils.getStringParam(values);
      }

      else if(key.equalsIgnoreCase(ArgDescriptor.DOCBASE))
      {
        args.m_docbaseName = Utils.getStringParam(values);
      }

      else if(key.equalsIgnoreCase(ArgDescriptor.USER))
      {
        args.m_docbaseUser = Utils.getStringParam(values);
      }

      else if(key.equalsIgnoreCase(ArgDescriptor.TICKET))
      {
        args.m_docbasePassword = Utils.getStringParam(values);
      }

      else if(key.equalsIgnoreCase(ArgDescriptor.DOMAIN))
      {
        args.m_docbaseDomain = Utils.getStringParam(values);
      }

      else if(key.equalsIgnoreCase(ArgDescriptor.INSTANCE))
      {
        args.m_instanceName = Utils.getStringParam(values);
      }

      else if(key.equalsIgnoreCase(ArgDescriptor.DETAILS))
      {
        // A details or xmloutput key overrides the defaults in Args, which are details true and
        // XML false.
        args.m_details = Utils.extractBooleanParam(values);
      }

      else if(key.equalsIgnoreCase(ArgDescriptor.OUTPUT_XML))
      {
        args.m_resultInXML = Utils.extractBooleanParam(values);
      }

      else if(key.equalsIgnoreCase(ArgDescriptor.SUBMIT)){}

      else
      {
        // Unrecognised keys only cause a warning and do not stop the request; the submit key is
        // accepted silently by the empty branch above.
        DfLogger.warn(this,
              "DM_INDEX_AGENT_E_SERVLET_INVALID_ARGUMENT",
              new String[] {key}, null);
      }
    }

    // The assembled argument line is logged once, with the ticket value shown as asterisks, before
    // validation, so rejected requests are still recorded.
    DfLogger.info(this,
      "DM_INDEX_AGENT_I_SERVLET_ARGUMENTS",
      new String[] { allArgs }, null);
    // Throws on a missing field, so executeAction never receives an Args without a command.
    validateArguments(args);
    return args;

  }


  /**
   * Dispatches on the command, compared ignoring case. A start request against an agent that is
   * already running returns the status instead of starting it again. Any other command raises an
   * invalid-value exception that lists the three accepted ones.
   */
  public ResponseObject executeAction(Map parameters)
      throws IndexAgentServletException
  {
    Args args = parseArguments(parameters);

    // now execute the command
    if (args.m_postCommand.equalsIgnoreCase(CommandDescriptor.START))
    {
      try
      {
        if(m_indexAgent.isStarted())
          return indexAgentStatus(args);
        else
          return indexAgentStart(args);
      }
      catch (IndexAgentException e)
      {
        throw IndexAgentServletException.makeStartupException(e);
      }
    }
    else if (args.m_postCommand.equalsIgnoreCase(CommandDescriptor.SHUTDOWN))
    {
      return indexAgentShutdown(args);
    }
    else if (args.m_postCommand.equalsIgnoreCase(CommandDescriptor.STATUS))
    {
      return indexAgentStatus(args);
    }
    else
    {
      throw IndexAgentServletException.makeInvalidArgValue(
              CommandDescriptor.LABEL,
              args.m_postCommand,
              CommandDescriptor.START + ", " +
              CommandDescriptor.SHUTDOWN + ", " +
              CommandDescriptor.STATUS);
    }
  }

  /**
   * Reads no request arguments. Returns the inactive code when the agent is not started, the
   * shutting-down code while indexAgentShutdown has m_shuttingDown set, and the active code
   * otherwise.
   */
  public String getStatus() throws IndexAgentServletException {
    initAgent();
    try
    {
      if (!m_indexAgent.isStarted())
      {
        return AGENT_INACTIVE_STATUS;
      }
      else if (!m_shuttingDown)
      {
        return AGENT_ACTIVE_STATUS;
      }
      else
      {
        return AGENT_SHUTTING_DOWN_STATUS;
      }
    }
    catch (IndexAgentException e)
    {
      throw IndexAgentServletException.makeStartupException(e);
    }
  }

  /**
   * Get the Status of the Index Agent in HTML format.
   * @param indexAgent The agent object for which the status is requested.
   * @return  The status as an HTML string.
   */
  public String getStatusHTML(IndexAgent indexAgent) {

    // The result stays a single space when the agent is not started or its status cannot be
    // fetched, because streamRes is still null then.
    ByteArrayOutputStream byteArrayOutputStream = null;
    StreamResult streamRes = null;
    // returned when no status could be rendered
    String result = " ";

    try
    {
      if( indexAgent.isStarted()) {
        Document dom = indexAgent.status();

        byteArrayOutputStream =
          new ByteArrayOutputStream();
        streamRes = new StreamResult(byteArrayOutputStream);
        String contentType = null;
        contentType = generateHtml(dom, streamRes, contentType);
      }
    }
    catch (TransformerException e)
    {
      // The transform failure is logged and not rethrown; since streamRes is already set, the
      // method still decodes whatever bytes the buffer holds at that point.
      DfLogger.warn(this,
        "DM_INDEX_AGENT_SERVLET_HTML_GENERATION_FAILED",
        new String[] { e.getMessage() }, null);
    }
    catch (IndexAgentException e)
    {
      // if we cannot get the status then do not give html.
    }

    if (streamRes != null) {
      result = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
    }
    return result;
  }



  /**
   * Logs the version banner, then builds a session manager from the docbase, user, ticket and
   * domain arguments and keeps it in m_sessionManager. It starts the agent with the instance name
   * when one was given, and without it otherwise, then reports status. A DfException from this
   * block is wrapped as a connection exception, logged and thrown; agent failures become startup
   * exceptions.
   */
  private ResponseObject indexAgentStart(Args args)
      throws IndexAgentServletException
  {
    DfLogger.info(IndexAgentServlet.class,
      "DM_INDEX_AGENT_I_SERVLET_START",null, null);
    ServletVersion.displayVersion(args.m_instanceName);
    // try to start the agent and report if it started ok
    try
    {
      m_sessionManager =
        Utils.createSessionManager(args.m_docbaseName,
                                   args.m_docbaseUser,
                                   args.m_docbasePassword,
                                   args.m_docbaseDomain);

      if (Utils.isNull(args.m_instanceName)) {
        m_indexAgent.start(m_sessionManager, args.m_docbaseName);
      } else {
        m_indexAgent.start(m_sessionManager, args.m_docbaseName,
          args.m_instanceName);
      }

    }
    catch (DfException dfe)
    {
      IndexAgentServletException indexAgentEx =
        IndexAgentServletException.makeDocbaseConnectionException(
          args.m_docbaseDomain, args.m_docbaseUser, dfe);
      DfLogger.error(IndexAgentServlet.class,
        indexAgentEx.getMessage(),null, dfe);
      throw indexAgentEx;
    }
    catch (IndexAgentException e)
    {
      throw IndexAgentServletException.makeStartupException(e);
    }
        return indexAgentStatus(args);
  }

  /**
   * Synchronized so that two shutdown requests on this instance cannot both pass the
   * m_shuttingDown check. When the agent is not started or a shutdown is already under way, it
   * returns an HTML notice from ServletVersion.displayInfo instead of the status. Otherwise
   * m_shuttingDown stays set for the length of the shutdown call, and getStatus reads it.
   */
  private synchronized ResponseObject indexAgentShutdown(Args args)
    throws IndexAgentServletException
  {
    boolean started = false;
    try
    {
      started = m_indexAgent.isStarted();
    }
    catch (IndexAgentException e)
    {
      throw IndexAgentServletException.makeStartupException(e);
    }
    // Equivalent to the agent not being started or a shutdown already being in progress.
    if ((started && m_shuttingDown) || !started)
    {
      StringBuffer info = ServletVersion.displayInfo(
        DfLogger.getFullMessage("DM_INDEX_AGENT_W_SERVLET_SHUTDOWN",
                           new String[] { ServletVersion.getProductName() }));
      return new ResponseObject(info, "text/html; charset=UTF-8");
    }
    else // started == true && m_shuttingdown == false
    {
      m_shuttingDown = true;
      DfLogger.info(this,
        "DM_INDEX_AGENT_I_SERVLET_SHUTDOWN",null, null);

      try
      {
        m_indexAgent.shutdown();
      }
      catch (IndexAgentException e)
      {
        // Cleared before rethrowing, so a later shutdown request tries again instead of getting
        // the notice.
        m_shuttingDown = false;
        throw IndexAgentServletException.makeShutdown(e);
      }
      m_shuttingDown = false; // shutdown is finished successfully
      return indexAgentStatus(args);
  }
}



  /**
   * With details parsed as false, the reply is an empty body labelled as XML. Otherwise the
   * agent's status DOM is fetched and serialized, and a null DOM raises an exception that names
   * the agent's class.
   */
  private ResponseObject indexAgentStatus(Args args)
  throws IndexAgentServletException
  {
    DfLogger.info(this,
      "DM_INDEX_AGENT_I_SERVLET_STATUS", null, null);
    boolean resultInXML = args.m_resultInXML;
    StringBuffer sb = new StringBuffer();
    Document dom = null;

    // without details an empty response is returned
    if (!args.m_details)
    {
      return new ResponseObject(sb, "text/xml; charset=UTF-8");
    }

    try
    {
      dom = m_indexAgent.status();
    }
    catch (IndexAgentException e)
    {
      throw IndexAgentServletException.makeStatusException(e);
    }


    if (dom != null) {
      return serializeDom(resultInXML, dom, sb);
    } else {
      throw IndexAgentServletException.makeUnexpectedNullStatus(
        m_indexAgent.getClass().getName());
    }
  }

  /**
   * Tries HTML first unless XML was requested. If the XSL transform fails, it logs a warning,
   * clears the buffer and flips the flag, so the XML block below produces XML output instead of an
   * error. The buffer's bytes are decoded as UTF-8 and appended to sb.
   */
  private ResponseObject serializeDom(boolean resultInXML,
                                      Document dom,
                                      StringBuffer sb)
      throws IndexAgentServletException {
    ByteArrayOutputStream byteArrayOutputStream =
      new ByteArrayOutputStream();
    StreamResult streamRes = new StreamResult(byteArrayOutputStream);
    String contentType = null;

    if(!resultInXML) {
      try
      {
        contentType = generateHtml(dom, streamRes, contentType);
      }
      catch (TransformerException e)
      {
        DfLogger.warn(this,
          "DM_INDEX_AGENT_SERVLET_HTML_GENERATION_FAILED",
               new String[] { e.getMessage() }, null);
        resultInXML = true;
        // Without this reset, any partial HTML written before the failure would come before the
        // XML.
        byteArrayOutputStream.reset();
        // fall through to next block
      }
    }
    if (resultInXML)
    {
      try
      {
        DOMSerializer.domToStream(dom, byteArrayOutputStream);
        contentType = "text/xml; charset=UTF-8";
      }
      catch (IOException e)
      {
        throw IndexAgentServletException.makeIOExceptionWhenSerializing(e);
      }
    }

    sb.append(new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8));

    return new ResponseObject(sb, contentType);
  }

  /**
   * Opens the stylesheet at s_xslPath as a file and builds a new Transformer on every call, then
   * writes the transformed DOM into streamRes. On success it returns the HTML content type,
   * whatever contentType was passed in.
   */
  private String generateHtml(Document dom, StreamResult streamRes, String
                              contentType)
        throws TransformerException {
    TransformerFactory tFactory = TransformerFactory.newInstance();

    DOMSource domSource = new DOMSource(dom);
    Source stylesheet = new StreamSource(new File(s_xslPath));

    Transformer transformer = tFactory.newTransformer(stylesheet);

    transformer.transform(domSource, streamRes);
    contentType = "text/html; charset=UTF-8";
    return contentType;
  }


  /**
   * Every request must carry a command. Start and shutdown also need docbase, user and ticket,
   * checked in that order, so only the first missing one is reported. Status needs none of them,
   * and domain and instance are always optional.
   */
  private void validateArguments(Args args) throws IndexAgentServletException {
    // check for missing arguments

    if (Utils.isNull(args.m_postCommand)) {
      throw
        IndexAgentServletException.makeMissingArgumentException(
          CommandDescriptor.LABEL);
    }

    if( args.m_postCommand.equalsIgnoreCase(CommandDescriptor.START)  ||
      args.m_postCommand.equalsIgnoreCase(CommandDescriptor.SHUTDOWN)) {

      if (Utils.isNull(args.m_docbaseName))
      {
        throw
          IndexAgentServletException.makeMissingArgumentException(
            ArgDescriptor.DOCBASE);
      }

      if (Utils.isNull(args.m_docbaseUser))
      {
        throw
          IndexAgentServletException.makeMissingArgumentException(
            ArgDescriptor.USER);
      }

      if (Utils.isNull(args.m_docbasePassword))
      {
        throw
          IndexAgentServletException.makeMissingArgumentException(
            ArgDescriptor.TICKET);
      }
  }
  }

  /**
   * Runs on every parseArguments and getStatus call, so the agent is created once and then reused.
   */
  private void initAgent() {
    if(m_indexAgent == null)
    {
      m_indexAgent = new IndexAgent();
    }
  }

  private static class CommandDescriptor
  {
    public static final String LABEL = "command";
    public static final String START = "start";
    public static final String SHUTDOWN = "shutdown";
    public static final String STATUS = "status";
  }

  private static class ArgDescriptor
  {
    public static final String DETAILS = "details";
    public static final String INSTANCE = "instance";
    public static final String DOCBASE = "docbase";
    public static final String USER = "user";
    public static final String TICKET = "ticket";
    public static final String DOMAIN = "domain";
    public static final String SUBMIT = "submit";
    public static final String OUTPUT_XML = "xmloutput";

  }


  /**
   * Holds the parsed request values; each string field stays null when its parameter is absent.
   * Because details defaults to true, a status reply carries the full DOM unless details is turned
   * off.
   */
  private class Args
  {
    public String m_postCommand = null;
    public String m_docbaseName = null;
    public String m_docbaseUser = null;
    public String m_docbasePassword = null;
    public String m_docbaseDomain = null;
    public String m_instanceName = null;
    public boolean m_details = true;
    public boolean m_resultInXML = false; // set to false if absent
  }

  private static class ContentTypes{
    public static final String TEXT_HTML = "text/html; charset=UTF-8";
    public static final String TEXT_XML = "text/xml; charset=UTF-8";
  }

  /**
   * Set only around the agent's shutdown call in indexAgentShutdown and cleared whether that call
   * succeeds or fails.
   */
  private boolean m_shuttingDown = false;
  /**
   * Replaced by each session creation in indexAgentStart.
   */
  private IDfSessionManager m_sessionManager = null;
  /**
   * Set by init or setStatusXSLPath; generateHtml reads it as a file path.
   */
  private String s_xslPath;

  /**
   * Base name of the resource bundle that init registers with the logger.
   */
  private static final String DEFAULT_ERROR_BUNDLE =
    "com.seldevia.server.impl.fulltext.indexagentui" +
    ".IndexAgentServlet";

  /**
   * Codes that getStatus returns for an active, an inactive and a shutting-down agent.
   */
  private static final String AGENT_ACTIVE_STATUS = "0";
  private static final String AGENT_INACTIVE_STATUS = "100";
  private static final String AGENT_SHUTTING_DOWN_STATUS = "101";



}
