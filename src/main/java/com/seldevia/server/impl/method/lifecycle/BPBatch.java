/*
 * Moves each listed object to the next normal state of its lifecycle, from the command line or the
 * method server. execute fills fields through initialize, then run processes the object IDs in
 * order and stops at the first failure. For each ID, run begins a transaction, gets a session and
 * calls doStateChange. doStateChange finds the target state on the policy object and runs entry
 * criteria, system action and user action in that order. It then commits the state change and runs
 * post-processing. Errors collect in one shared StringBuffer, which becomes the message of the
 * thrown exception.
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class BPBatch extends BPCommon implements IDfMethod, IDfModule {
	/**
	 * The order of this array fixes the indexes read from the arguments array in initialize; for
	 * example, arguments[4] is user_ticket.
	 */
	private static final String[] REQUIRED_ARG_NAMES = { "id_list",
			"docbase_name", "server_config_name", "user_name", "user_ticket",
			"login_as", "original_sess_id" };
	private static final int REQUIRED_ARG_COUNT = REQUIRED_ARG_NAMES.length;

	private Vector m_sysIDs;
	private String m_docbaseName;
	private String m_serverConfigName;
	private String m_userName;
	private String m_userTicket;
	private String m_loginAs;

	private void initialize(Map parameters) throws Exception {
		// Get the required arguments from the parameter list.
		String[] arguments = new String[REQUIRED_ARG_COUNT];
		for (int idx = 0; idx < REQUIRED_ARG_COUNT; idx++) {
			// Each parameter maps to a String array and only the first value is used. A missing or
			// empty array aborts before any field is set.
			String[] values = (String[]) parameters.get(REQUIRED_ARG_NAMES[idx]);
			if ((values == null) || (values.length < 1)) {
				String errorMessage = "Required argument '"
						+ REQUIRED_ARG_NAMES[idx] + "' is missing.";
				throw new Exception(errorMessage);
			}
			arguments[idx] = values[0];
		}

		IDfClientX clientx = new DfClientX();

		// Split the comma-separated object Id list.
		StringTokenizer tokenizer = new StringTokenizer(arguments[0], ",");
		// StringTokenizer skips empty tokens and does not trim, so "a,,b" gives two IDs and " b"
		// keeps its leading space.
		int tokenCount = tokenizer.countTokens();

		m_sysIDs = new Vector();
		for (int index = 0; index < tokenCount; index++) {
			m_sysIDs.add(tokenizer.nextToken());
		}

		m_docbaseName = arguments[1];
		m_serverConfigName = arguments[2];
		m_userName = arguments[3];
		m_userTicket = arguments[4];
		m_loginAs = arguments[5];
		// The session ID goes into a field inherited from the superclass.
		m_originalSessionID = clientx.getId(arguments[6]);
	}

	public boolean doStateChange(IDfSysObject sysObj, StringBuffer errorStack) {
		IDfSession session = sysObj.getSession();

		if (!setApplicationCode(session, errorStack)) {
			return false;
		}

		String errorMessage = "";
		IDfSysObject policyObj = null;
		IDfId policyID = DfId.DF_NULLID;
		String targetStateName = "";
		int targetState = -1;
		String currentState = "";
		int nextStateIndex = -1;

		// Find the lifecycle and target state for the indicated object.
		try {
			policyID = sysObj.getPolicyId();
			policyObj = (IDfSysObject) session.getObject(policyID);
			currentState = sysObj.getString("r_current_state");

			// Get the next state after the current state and pull its
			// properties.
			int stateCount = policyObj.getValueCount("i_state_no");
			// If the current state is not listed, findString returns -1 and the search starts at
			// index 0.
			int currentStateIndex = policyObj.findString("i_state_no",
					currentState);
			nextStateIndex = currentStateIndex + 1;

			int nextStateClass = policyObj.getRepeatingInt("state_class",
					nextStateIndex);

			// Skip forward to the next state whose state class is 0.
			while ((nextStateClass != 0) && (nextStateIndex < stateCount - 1)) {
				nextStateIndex++;
				nextStateClass = policyObj.getRepeatingInt("state_class",
						nextStateIndex);
			}

			// If no class-0 state is found, targetStateName stays empty and the check below
			// reports error 1900.
			if (nextStateClass == 0) {
				targetState = policyObj
						.getRepeatingInt("i_state_no", nextStateIndex);
				targetStateName = policyObj.getRepeatingString("state_name",
						nextStateIndex);
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
		}

		// An empty name also covers an exception from the lookup above, whose message is appended
		// here.
		if (targetStateName.length() == 0) {
			errorStack
					.append("[ErrorCode] 1900 [ServerError] Error getting document lifecycle information: "
							+ errorMessage);
			printToLog(errorStack.toString());
			return false;
		}

		// No alias set.
		IDfId aliasID = DfId.DF_NULLID;

		// No resume state.
		int resumeState = -1;

		boolean runEntry = true;
		boolean runActions = true;

		String userEntryService = "";
		String userActionService = "";
		String userPostProcessingService = "";
		IDfId systemActionState = DfId.DF_NULLID;

		// Pull required attributes for the next state.
		try {
			// A repeating service attribute may hold fewer values than there are states. An index
			// past its end keeps the empty string or null ID default, and that step is skipped
			// later.
			if (nextStateIndex < policyObj
					.getValueCount("user_criteria_service")) {
				userEntryService = policyObj.getRepeatingString(
						"user_criteria_service", nextStateIndex);
			}

			if (nextStateIndex < policyObj
					.getValueCount("user_action_service")) {
				userActionService = policyObj.getRepeatingString(
						"user_action_service", nextStateIndex);
			}

			if (nextStateIndex < policyObj
					.getValueCount("user_postprocessing_service")) {
				userPostProcessingService = policyObj.getRepeatingString(
						"user_postprocessing_service", nextStateIndex);
			}

			if (nextStateIndex < policyObj.getValueCount("system_actions")) {
				systemActionState = policyObj.getRepeatingId("system_actions",
						nextStateIndex);
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
			errorStack
					.append("[ErrorCode] 1900 [ServerError] Error getting document lifecycle information: "
							+ errorMessage);
			printToLog(errorStack.toString());
			return false;
		}

		if (m_debug) {
			printToLog("Lifecycle ID is " + policyID.toString());
			printToLog("current state is " + currentState);
			printToLog("targetStateNo is " + targetState);
			printToLog("targetState is " + targetStateName);
			printToLog("userEntryService is " + userEntryService);
			printToLog("userActionService is " + userActionService);
			printToLog("userPostProcessingService is "
					+ userPostProcessingService);
			printToLog("");
		}

		boolean result = true;

		// Run the userEntryCriteria.
		if (result && runEntry && (userEntryService.length() > 0)) {
			result = invokeUserEntryCriteria(userEntryService, sysObj,
					m_userName, targetStateName, errorStack);
		}

		// Run the system action.
		if (result && runActions && !systemActionState.isNull()) {
			result = invokeSystemAction(systemActionState, sysObj, m_userName,
					targetStateName, errorStack);
		}

		// Run the userActionService.
		if (result && runActions && (userActionService.length() > 0)) {
			result = invokeUserAction(userActionService, sysObj, m_userName,
					targetStateName, errorStack);
		}

		if (!result) {
			printToLog(errorStack.toString());
		}

		// Commit the state change and run post-processing if all went well.
		if (result) {
			boolean attachFlag = true;
			result = commitStateChange(sysObj, policyID, aliasID, targetState,
					resumeState, attachFlag, errorStack);
			if (!result) {
				printToLog(errorStack.toString());
			} else if (userPostProcessingService.length() > 0) {
				result = invokeUserPostProcessing(userPostProcessingService,
						sysObj, m_userName, targetStateName, errorStack);
				if (!result) {
					printToLog(errorStack.toString());
				}
			}
		}

		return result;
	}

	public int run(StringBuffer errorStack) {
		IDfSessionManager sessionManager = null;
		IDfSession session = null;
		IDfClientX clientx = new DfClientX();
		boolean result = true;
		int status = UNSUCCESSFUL;
		String fullDocbaseName = m_docbaseName + "." + m_serverConfigName;

		try {
			sessionManager = createSessionManager(fullDocbaseName, m_loginAs,
					m_userTicket);

			Enumeration idEnum = m_sysIDs.elements();
			// The loop ends after the first object whose change fails, so status is SUCCESSFUL
			// only if every object succeeded. An empty ID list leaves status UNSUCCESSFUL.
			while (idEnum.hasMoreElements() && result) {
				IDfId sysID = clientx.getId((String) idEnum.nextElement());

				// Status is set before each step, and the catch block below sets UNSUCCESSFUL for
				// any exception.
				status = OPEN_TRAN_ERROR;
				sessionManager.beginTransaction();

				status = CONNECTION_ERROR;
				session = sessionManager.getSession(fullDocbaseName);
				initializeLogName(session, "transition");

				status = UNSUCCESSFUL;
				IDfSysObject sysObj = (IDfSysObject) session.getObject(sysID);
				result = doStateChange(sysObj, errorStack);
				if (result) {
					status = SUCCESSFUL;
				}

				sessionManager.release(session);
				session = null;
			}
		} catch (Exception e) {
			status = UNSUCCESSFUL;
			errorStack.append(e.getMessage());
		} finally {
			// Cleanup runs on success and on failure. Any transaction still active is aborted, an
			// unreleased session is released, identities are cleared and the log is closed.
			if ((sessionManager != null) && sessionManager.isTransactionActive()) {
				abortTransaction(sessionManager, errorStack);
			}
			if (session != null) {
				sessionManager.release(session);
			}
			if (sessionManager != null) {
				sessionManager.clearIdentities();
			}

			closeLog();
		}

		return status;
	}

	public int execute(Map parameters, PrintWriter writer) throws Exception {
		StringBuffer errorStack = new StringBuffer();
		int status = CONNECTION_ERROR;

		try {
			// A debug parameter turns on debug logging just by being present; its value is
			// ignored.
			String[] values = (String[]) parameters.get("debug");
			if (values != null) {
				m_debug = true;
			}

			initialize(parameters);
			status = run(errorStack);
		} catch (Exception e) {
			status = UNSUCCESSFUL;
			errorStack.append(e.getMessage());
			throw new Exception("Exception while trying to initialize parameters");
		} finally {
			// Any status other than SUCCESSFUL makes the finally block throw with the collected
			// error text. In Java that exception replaces one thrown from the catch block, so the
			// method returns only SUCCESSFUL.
			if (status != SUCCESSFUL) {
				throw new Exception(errorStack.toString());
			}
		}

		return status;
	}

	public static void main(String[] args) {
		Map parameters = new HashMap();

		// Arguments are read as "-name value" pairs. A pair whose name is shorter than two
		// characters or lacks the leading - is skipped together with its value, and a trailing
		// unpaired argument is ignored.
		for (int idx = 0; (idx + 1) < args.length; idx += 2) {
			if ((args[idx].length() >= 2) && args[idx].startsWith("-")) {
				String argName = args[idx].substring(1);

				String[] argValue = new String[1];
				argValue[0] = args[idx + 1];

				parameters.put(argName, argValue);
			}
		}

		try {
			BPBatch bpHandler = new BPBatch();
			// The status from execute becomes the process exit code, and any exception exits with
			// UNSUCCESSFUL.
			System.exit(bpHandler.execute(parameters, null));
		} catch (Exception e) {
			System.exit(UNSUCCESSFUL);
		}
	}
}
