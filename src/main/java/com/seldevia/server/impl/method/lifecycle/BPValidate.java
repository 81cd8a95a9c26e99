/*
 * Runs the user validation service configured on a lifecycle policy, as a server method. execute
 * reads the debug flag, has initialize fill the six required arguments, opens a session as the
 * named user and calls run. run reads user_validation_service from the policy object and invokes
 * it when the value is non-empty. No transaction is begun; the session is released in finally, and
 * any status other than SUCCESSFUL is turned into an exception carrying errorStack.
 */
package com.seldevia.server.impl.method.lifecycle;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.methodserver.IDfMethod;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class BPValidate extends BPCommon
  implements IDfMethod, IDfModule
{
  /**
   * initialize reads these by position: index 4 is policy_id and index 5 is original_sess_id.
   */
  private static final String[] REQUIRED_ARG_NAMES = {
    "docbase_name", "server_config_name", "user_name", "user_ticket",
    "policy_id", "original_sess_id"
  };
  private static final int REQUIRED_ARG_COUNT = REQUIRED_ARG_NAMES.length;
  private String m_docbaseName;
  private String m_serverConfigName;
  private String m_userName;
  private String m_userTicket;
  private IDfId m_policyID;

  /**
   * Takes the first element of each array and throws on a missing argument or an empty array; an
   * empty policy id leaves DF_NULLID.
   */
  private void initialize(Map parameters) throws Exception
  {
    String[] arguments = new String[REQUIRED_ARG_COUNT];

    for (int idx = 0; idx < REQUIRED_ARG_COUNT; ++idx) {
      String[] values = (String[])parameters.get(REQUIRED_ARG_NAMES[idx]);

      if ((values == null) || (values.length < 1)) {
        String errorMessage = "Required argument '" + REQUIRED_ARG_NAMES[idx] + "' is missing.";

        throw new Exception(errorMessage);
      }
      arguments[idx] = values[0];
    }

    IDfClientX clientx = new DfClientX();

    this.m_docbaseName = arguments[0];
    this.m_serverConfigName = arguments[1];
    this.m_userName = arguments[2];
    this.m_userTicket = arguments[3];

    this.m_policyID = DfId.DF_NULLID;
    if (arguments[4].length() > 0) {
      this.m_policyID = clientx.getId(arguments[4]);
    }

    this.m_originalSessionID = clientx.getId(arguments[5]);
  }

  /**
   * If the policy lookup fails, result becomes false but userValidationService stays empty, so no
   * service runs and the failure is logged and returned as UNSUCCESSFUL. With a policy loaded and
   * a non-empty service, the service's outcome decides the result.
   */
  public int run(IDfSession session, StringBuffer errorStack) {
    boolean result = true;

    if (!setApplicationCode(session, errorStack))
    {
      return UNSUCCESSFUL;
    }

    IDfSysObject policyObj = null;
    String userValidationService = "";

    try
    {
      policyObj = (IDfSysObject)session.getObject(this.m_policyID);
      userValidationService = policyObj.getString("user_validation_service");
    }
    catch (Exception e)
    {
      String errorMessage = e.getMessage();

      errorStack.append("[ErrorCode] 1900 [ServerError] Error getting document lifecycle information: " + errorMessage);
      printToLog(errorStack.toString());
      result = false;
    }

    if (this.m_debug) {
      printToLog("Docbase is " + this.m_docbaseName);
      printToLog("Session User is " + this.m_userName);
      printToLog("Lifecycle ID is " + this.m_policyID);
      printToLog("Validation Service is " + userValidationService);
      printToLog("******************************************");
    }

    if ((result) && (this.m_debug)) {
      printToLog("Run application defined procedure.");
    }

    if (userValidationService.length() > 0) {
      // The service receives the policy object itself, not a document.
      result = invokeUserValidation(userValidationService, policyObj, this.m_userName, errorStack);
    }

    if (!result) {
      printToLog(errorStack.toString());
    }

    if (result) {
      if (this.m_debug) {
        printToLog("Successfully finished BP_Validate.");
      }

      return SUCCESSFUL;
    }

    return UNSUCCESSFUL;
  }

  /**
   * status starts at CONNECTION_ERROR so that a null session manager returns it directly. The
   * finally block still runs on that return and throws errorStack's text unless status is
   * SUCCESSFUL, keeping any caught exception as the cause. closeLog is reached only when run
   * returns normally.
   */
  public int execute(Map parameters, PrintWriter writer)
    throws Exception
  {
    StringBuffer errorStack = new StringBuffer();
    int status = CONNECTION_ERROR;
    IDfSessionManager sessionManager = null;
    IDfSession session = null;
    Exception failure = null;

    String[] values;
    try { values = (String[])parameters.get("debug");
      if (values != null) {
        this.m_debug = true;
      }
      initialize(parameters);

      String fullDocbaseName = this.m_docbaseName + "." + this.m_serverConfigName;
      // Connects as m_userName, and initializeLogName below uses the same "transition" log name as
      // the transition method.
      sessionManager = createSessionManager(fullDocbaseName, this.m_userName, this.m_userTicket);

      if (sessionManager == null)
      {
        return CONNECTION_ERROR;
      }

      session = sessionManager.getSession(fullDocbaseName);

      initializeLogName(session, "transition");

      status = UNSUCCESSFUL;

      status = run(session, errorStack);
      closeLog();
    }
    catch (Exception e)
    {
      status = UNSUCCESSFUL;
      failure = e;
      errorStack.append(e.getMessage());

      throw new Exception("Exception while trying to initialize parameters", e);
    }
    finally
    {
      if (session != null) {
        sessionManager.release(session);
      }
      if (status != SUCCESSFUL) {
        throw new Exception(errorStack.toString(), failure);
      }
    }
    return status;
  }

  /**
   * Uses the same "-name value" pairing as the transition method's main, with unpaired or undashed
   * tokens skipped.
   */
  public static void main(String[] args)
  {
    Map parameters = new HashMap();

    for (int idx = 0; idx + 1 < args.length; idx += 2)
    {
      if ((args[idx].length() >= 2) && (args[idx].startsWith("-")))
      {
        String argName = args[idx].substring(1);
        String[] argValue = { args[idx + 1] };
        parameters.put(argName, argValue);
      }
    }

    try {
      BPValidate bpHandler = new BPValidate();
      System.exit(bpHandler.execute(parameters, null));
    }
    catch (Exception e)
    {
      System.exit(UNSUCCESSFUL);
    }
  }
}
