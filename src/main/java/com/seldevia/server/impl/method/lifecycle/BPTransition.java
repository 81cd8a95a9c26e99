/*
 * Runs one lifecycle state transition for a single repository object, as a server method called
 * through execute with a parameter map or from the command line through main. execute sets debug
 * mode, has initialize copy the sixteen required arguments into fields, and then calls run. run
 * opens a session manager for the login-as user, begins a transaction, loads the object and hands
 * it to doStateChange. doStateChange reads the target state's services from the policy and runs
 * alias preset, entry criteria, system and user actions, then either commits with post-processing
 * or aborts. Every later step reads the fields that initialize sets, so initialize must run first.
 */
package com.seldevia.server.impl.method.lifecycle;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.client.internal.ISysObjectInternal;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.methodserver.IDfMethod;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class BPTransition extends BPCommon
  implements IDfMethod, IDfModule
{
  /**
   * Order matters: initialize reads the values by position, so index 4 must stay sysobj_id and
   * index 15 original_sess_id. Inserting a name here shifts every later index used there.
   */
  private static final String[] REQUIRED_ARG_NAMES = {
    "docbase_name", "server_config_name", "user_name", "user_ticket",
    "sysobj_id", "policy_id", "alias_id",
    "target_state", "target_state_no", "resume_state_no",
    "run_entry", "run_actions", "commit_flag", "attach_flag",
    "login_as", "original_sess_id"
  };

  private static final int REQUIRED_ARG_COUNT = REQUIRED_ARG_NAMES.length;
  private String m_docbaseName;
  private String m_serverConfigName;
  private String m_userName;
  private String m_userTicket;
  private IDfId m_sysID;
  private IDfId m_policyID;
  private IDfId m_aliasID;
  private String m_targetStateName;
  private int m_targetState;
  private int m_resumeState;
  private boolean m_runEntry;
  private boolean m_runActions;
  private String m_commitFlag;
  private boolean m_attachFlag;
  private String m_loginAs;

  /**
   * Fetches each required name from the map and keeps only the first element of its String array.
   * It throws, naming the first argument that is absent or has an empty array, before any field is
   * assigned. An empty id string leaves DF_NULLID, and a non-numeric state number makes
   * Integer.parseInt throw. Each flag becomes true only for exactly "T", so "t" or "true" count as
   * false.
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
      // Values after the first in an argument's array are ignored.
      arguments[idx] = values[0];
    }

    IDfClientX clientx = new DfClientX();

    this.m_docbaseName = arguments[0];
    this.m_serverConfigName = arguments[1];
    this.m_userName = arguments[2];
    this.m_userTicket = arguments[3];

    this.m_sysID = DfId.DF_NULLID;
    if (arguments[4].length() > 0) {
      this.m_sysID = clientx.getId(arguments[4]);
    }
    this.m_policyID = DfId.DF_NULLID;
    if (arguments[5].length() > 0) {
      this.m_policyID = clientx.getId(arguments[5]);
    }
    this.m_aliasID = DfId.DF_NULLID;
    if (arguments[6].length() > 0) {
      this.m_aliasID = clientx.getId(arguments[6]);
    }
    this.m_targetStateName = arguments[7];
    this.m_targetState = Integer.parseInt(arguments[8]);
    this.m_resumeState = Integer.parseInt(arguments[9]);

    this.m_runEntry = false;
    if (arguments[10].compareTo("T") == 0) {
      this.m_runEntry = true;
    }
    this.m_runActions = false;
    if (arguments[11].compareTo("T") == 0) {
      this.m_runActions = true;
    }
    // Kept as a string because doStateChange treats "T" (commit) and "D" (report a deadlock)
    // differently from any other value.
    this.m_commitFlag = arguments[12];
    this.m_attachFlag = false;
    if (arguments[13].compareTo("T") == 0) {
      this.m_attachFlag = true;
    }
    this.m_loginAs = arguments[14];
    // This id is inherited rather than declared here, and unlike the other ids it is converted
    // even when its string is empty.
    this.m_originalSessionID = clientx.getId(arguments[15]);
  }

  /**
   * The finally block runs on every path, including the early return in the catch. It aborts a
   * transaction that is still active, releases the session, clears the manager's identities and
   * closes the log, in that order.
   */
  public int run(StringBuffer errorStack)
  {
    IDfSessionManager sessionManager = null;
    IDfSession session = null;
    IDfSysObject sysObj = null;

    // status tracks how far the setup got, so a failure reports the failing step
    int status = UNSUCCESSFUL;
    try {
      // The session manager and session are keyed by the docbase name and the server config name
      // joined with a dot, so "repo" and "srv1" give "repo.srv1".
      String fullDocbaseName = this.m_docbaseName + "." + this.m_serverConfigName;

      // Connects as m_loginAs, not m_userName; the session user is only passed on to the invoked
      // services.
      sessionManager = createSessionManager(fullDocbaseName, this.m_loginAs, this.m_userTicket);
      status = OPEN_TRAN_ERROR;
      sessionManager.beginTransaction();
      status = CONNECTION_ERROR;
      session = sessionManager.getSession(fullDocbaseName);
      // If the id does not name a sysobject, the cast throws, and that lands in the catch with
      // status still CONNECTION_ERROR, as does any load failure.
      sysObj = (IDfSysObject)session.getObject(this.m_sysID);

      initializeLogName(session, "transition");

      status = UNSUCCESSFUL;
      if (doStateChange(sysObj, errorStack)) {
        status = SUCCESSFUL;
        if (this.m_debug)
          printToLog("Successfully finished BPTransition.");
      }
    }
    catch (Exception e)
    {
      // The code returned here is the status reached before the throw; the finally cleanup still
      // runs before the method returns.
      errorStack.append("[ErrorCode] 0010 [ServerError] " + e.getMessage());

      return status;
    } finally {
      if ((sessionManager != null) && (sessionManager.isTransactionActive()))
        abortTransaction(sessionManager, errorStack);
      if (session != null)
      {
        sessionManager.release(session);
      }
      if (sessionManager != null)
        sessionManager.clearIdentities();
      closeLog();
    }

    return status;
  }

  /**
   * Returns true only if every enabled step succeeded. Each step is guarded by result, so the
   * first failure skips the rest, and the failing step's text is already in errorStack. Steps run
   * in a fixed order: alias preset (attach flag), entry criteria (run_entry), system action and
   * then user action (both run_actions), then either commit with post-processing or the abort
   * branch. A step whose service string is empty, or whose system action id is null, is skipped
   * and leaves result true.
   */
  public boolean doStateChange(IDfSysObject sysObj, StringBuffer errorStack)
  {
    IDfSession session = sysObj.getSession();
    IDfSessionManager sessionManager = session.getSessionManager();

    // On failure this returns false before any policy lookup and adds nothing to the log here.
    if (!setApplicationCode(session, errorStack))
    {
      return false;
    }

    String userEntryService = "";
    String userActionService = "";
    String userPostProcessingService = "";
    IDfId systemActionState = DfId.DF_NULLID;
    IDfSysObject policyObj = null;

    try
    {
      policyObj = (IDfSysObject)session.getObject(this.m_policyID);

      // Finds the position of the target state number in the policy's repeating i_state_no, and
      // that same index picks the state's entry in each service attribute. A negative index, or an
      // attribute with index or fewer values, leaves the default empty string or null id, which
      // disables that step.
      int index = policyObj.findInt("i_state_no", this.m_targetState);

      if ((index >= 0) && (index < policyObj.getValueCount("user_criteria_service")))
      {
        userEntryService = policyObj.getRepeatingString("user_criteria_service", index);
      }
      if ((index >= 0) && (index < policyObj.getValueCount("user_action_service")))
      {
        userActionService = policyObj.getRepeatingString("user_action_service", index);
      }
      if ((index >= 0) && (index < policyObj.getValueCount("user_postprocessing_service")))
      {
        userPostProcessingService = policyObj.getRepeatingString("user_postprocessing_service", index);
      }
      if ((index >= 0) && (index < policyObj.getValueCount("system_actions")))
      {
        systemActionState = policyObj.getRepeatingId("system_actions", index);
      }

    }
    catch (Exception e)
    {
      String errorMessage = e.getMessage();

      // Any error while loading the policy or reading its attributes ends the transition before
      // any step runs, with code 1900.
      errorStack.append("[ErrorCode] 1900 [ServerError] Error getting document lifecycle information: " + errorMessage);

      printToLog(errorStack.toString());
      return false;
    }

    if (this.m_debug) {
      printToLog("Docbase           : " + this.m_docbaseName);
      printToLog("Session User      : " + this.m_userName);
      printToLog("Run Action User   : " + this.m_loginAs);
      printToLog("Lifecycle ID      : " + this.m_policyID.toString());
      printToLog("Sysobject ID      : " + this.m_sysID.toString());
      printToLog("Alias Set ID      : " + this.m_aliasID);
      printToLog("targetState       : " + this.m_targetStateName);
      printToLog("Target State No   : " + this.m_targetState);
      printToLog("Resume State No   : " + this.m_resumeState);
      printToLog("userEntryService  : " + userEntryService);
      printToLog("userActionService : " + userActionService);
      printToLog("userPostProcessingService : " + userPostProcessingService);

      printToLog("******************************************");
    }

    boolean result = true;

    if (this.m_debug) {
      printToLog("Preset the document alias_set id.");
    }

    // The alias preset runs before the entry criteria and actions, so they are invoked with the
    // object and session already carrying the alias set.
    if ((result) && (this.m_attachFlag))
    {
      result = presetAliasId(session, sysObj, this.m_aliasID, errorStack);
      if (!result) {
        printToLog(errorStack.toString());
      }

    }

    if ((result) && (this.m_runEntry))
    {
      if (this.m_debug) {
        printToLog("Run user defined entry criteria.");
      }

      if (userEntryService.length() > 0) {
        result = invokeUserEntryCriteria(userEntryService, sysObj, this.m_userName, this.m_targetStateName, errorStack);
      }

    }

    // The system action always runs before the user action; both are controlled by run_actions
    // alone, and there is no separate flag for each.
    if ((result) && (this.m_runActions))
    {
      if (this.m_debug) {
        printToLog("Run system defined action.");
      }

      if (!systemActionState.isNull()) {
        result = invokeSystemAction(systemActionState, sysObj, this.m_userName, this.m_targetStateName, errorStack);
      }

    }

    if ((result) && (this.m_runActions))
    {
      if (this.m_debug) {
        printToLog("Run user defined action.");
      }

      if (userActionService.length() > 0) {
        result = invokeUserAction(userActionService, sysObj, this.m_userName, this.m_targetStateName, errorStack);
      }

    }

    if (!result) {
      printToLog(errorStack.toString());
    }

    // Commits only when the flag is exactly "T" and nothing has failed. Post-processing runs only
    // after a successful commit, so if post-processing fails the method returns false after the
    // commit call.
    if ((result) && (this.m_commitFlag.compareTo("T") == 0))
    {
      if (this.m_debug) {
        printToLog("Commit the changes.");
      }

      result = commitStateChange(sysObj, this.m_policyID, this.m_aliasID, this.m_targetState, this.m_resumeState, this.m_attachFlag, errorStack);

      if (!result)
      {
        printToLog(errorStack.toString());
      }
      else
      {
        if (this.m_debug) {
          printToLog("Run post action.");
        }
        if (userPostProcessingService.length() > 0) {
          result = invokeUserPostProcessing(userPostProcessingService, sysObj, this.m_userName, this.m_targetStateName, errorStack);

          if (!result)
          {
            printToLog(errorStack.toString());
          }
        }
      }
    }
    else
    {
      // Reached after any failed step, or when the commit flag is not "T". In the second case the
      // result stays true after the abort unless a deadlock is reported, so every step runs and
      // nothing is kept. A failed abort always turns the result false.
      try {
        IDfTypedObject sessionConfig = session.getSessionConfig();
        boolean deadlockFlag = sessionConfig.getBoolean("_isdeadlocked");

        // "D" reports a deadlock even when the session config's _isdeadlocked is false. The result
        // becomes false either way, and the abort below still runs.
        if (this.m_commitFlag.compareTo("D") == 0 || deadlockFlag)
        {
          String errorMessage = session.getMessage(1);
          printErrorToLog("getting deadlock message", errorMessage);
          errorStack.append("[ErrorCode] 1400 [ServerError] Deadlock encountered: " + errorMessage);
          printToLog(errorStack.toString());
          result = false;
        }

        sessionManager.abortTransaction();
      }
      catch (Exception e)
      {
        String errorMessage = e.getMessage();

        errorStack.append("[ErrorCode] 0010 [ServerError] Error aborting a transaction: " + errorMessage);
        printToLog(errorStack.toString());
        result = false;
      }
    }

    return result;
  }

  /**
   * Returns true at once for a null alias id. Otherwise it records the policy on the object with
   * its current and resume state numbers unchanged and the given alias set. It then loads the
   * alias set and stores its object_name in the session config's alias_set. The two flags track
   * how far it got, so the error names the failing step: for example, when the alias object cannot
   * be loaded, policyInfoSet is true and retrievedAlias is false, giving "Error retrieving alias".
   */
  private boolean presetAliasId(IDfSession session, IDfPersistentObject sysObj, IDfId aliasID, StringBuffer errorStack)
  {
    boolean policyInfoSet = false;
    boolean retrievedAlias = false;

    if (aliasID.isNull()) {
      return true;
    }

    try
    {
      // Both state values are read as strings and parsed; a non-numeric value throws while
      // policyInfoSet is still false.
      String currentState = sysObj.getString("r_current_state");
      String resumeState = sysObj.getString("r_resume_state");
      ((ISysObjectInternal)sysObj).setPolicyInfo(this.m_policyID, Integer.parseInt(currentState), Integer.parseInt(resumeState), aliasID, true);

      policyInfoSet = true;

      IDfPersistentObject aliasObj = session.getObject(aliasID);

      String aliasSetName = aliasObj.getString("object_name");
      retrievedAlias = true;

      IDfTypedObject sessionConfig = session.getSessionConfig();

      sessionConfig.setString("alias_set", aliasSetName);

      return true;
    }
    catch (Exception e)
    {
      String errorMessage = e.getMessage();
      if (!policyInfoSet)
        errorStack.append("[ErrorCode] 0010 [ServerError] Error setting r_alias_set_id: " + errorMessage);
      else if (!retrievedAlias)
        errorStack.append("[ErrorCode] 0010 [ServerError] Error retrieving alias: " + errorMessage);
      else {
        errorStack.append("[ErrorCode] 0010 [ServerError] Error setting session alias_set: " + errorMessage);
      }

      return false;
    }
  }

  /**
   * A debug key with any value turns on logging. Whenever status is not SUCCESSFUL, the finally
   * block throws an exception carrying errorStack's text, and that replaces the one thrown in the
   * catch. A run that returns a non-success code also becomes an exception, so a normal return
   * always yields SUCCESSFUL.
   */
  public int execute(Map parameters, PrintWriter writer) throws Exception
  {
    StringBuffer errorStack = new StringBuffer();

    int status = SUCCESSFUL;
    String[] values;
    try
    {
      values = (String[])parameters.get("debug");
      if (values != null) {
        this.m_debug = true;
      }
      initialize(parameters);

      status = run(errorStack);
    }
    catch (Exception e)
    {
      status = UNSUCCESSFUL;
      errorStack.append(e.getMessage());

      throw new Exception("Exception while trying to initialize parameters");
    }
    finally
    {
      if (status != SUCCESSFUL) {
        throw new Exception(errorStack.toString());
      }
    }
    return status;
  }

  /**
   * Reads the arguments as "-name value" pairs and drops the leading dash. A token that is a lone
   * dash or lacks a dash is skipped together with the token after it, and an odd trailing token is
   * ignored, so -debug must still be followed by a value. The exit code is the returned status, or
   * UNSUCCESSFUL on any exception.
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
      BPTransition bpHandler = new BPTransition();
      System.exit(bpHandler.execute(parameters, null));
    }
    catch (Exception e)
    {
      System.exit(UNSUCCESSFUL);
    }
  }
}
