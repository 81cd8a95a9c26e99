/*
 * Performs one scheduled lifecycle operation (promote, demote, suspend or resume) on a sysobject
 * on behalf of a user. main turns "-name value" pairs into the parameter map that execute expects.
 * execute validates the arguments, connects as the repository owner, fixes the log name from that
 * session's id, then calls run. run gets a login ticket for the named user, connects as that user
 * and applies the operation with the user's own permissions, returning 0 or a BPCommon status
 * code.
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
import com.seldevia.fc.common.IDfTime;
import com.seldevia.fc.methodserver.IDfMethod;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class BPSchedule extends BPCommon implements IDfMethod, IDfModule
{
    private static final String methodVersion = "1.1";
	/**
	 * Order matters: initialize reads these by position, so a new name must be added together with
	 * its index mapping.
	 */
	private static final String[] REQUIRED_ARG_NAMES = {"docbase_name",
														"server_config_name",
														"docbase_owner",
														"user_name",
														"operation",
														"sysobj_id",
														"state_name",
														"check_state",
														"override_flag",
														"base_flag",
														"date"};
	private static final int REQUIRED_ARG_COUNT = REQUIRED_ARG_NAMES.length;
														
	private String m_docbaseName;
	private String m_serverConfigName;
	private String m_docbaseOwner;
	private String m_userName;
	private String m_operation;
	private IDfId m_sysobjID;
	private String m_currentStateName;
	private String m_stateName;
	private boolean m_overrideFlag;
	private boolean m_baseFlag;
	private IDfTime m_date;
	
	/**
	*  Make sure the arguments are valid.
	**/
	private void initialize(Map parameters) throws Exception
	{
		String[] arguments = new String[REQUIRED_ARG_COUNT];
		String[] values;
		for (int idx = 0; idx < REQUIRED_ARG_COUNT; ++idx)
		{
			values = (String[]) parameters.get(REQUIRED_ARG_NAMES[idx]);
			// A name that is missing or has no values stops initialization with an exception
			// naming that argument.
			if (values == null || values.length < 1)
			{
				String errorMessage = "Required argument '" + REQUIRED_ARG_NAMES[idx] + "' is missing.";
				throw new Exception(errorMessage);
			}
			// Only the first value of each argument is used.
			arguments[idx] = values[0];
		}

		IDfClientX clientx = new DfClientX();
		m_docbaseName = arguments[0];
		m_serverConfigName = arguments[1];
		m_docbaseOwner = arguments[2];
		m_userName = arguments[3];
		m_operation = arguments[4];
		
	    //Parse the sysobject id
		m_sysobjID = DfId.DF_NULLID;
		// An empty sysobj_id leaves DF_NULLID.
		if (arguments[5].length() > 0)
			m_sysobjID = clientx.getId(arguments[5]);
		
		// By position, state_name fills m_currentStateName and check_state fills m_stateName; the
		// operations in run use m_stateName.
		m_currentStateName = arguments[6];
		m_stateName = arguments[7];

		m_overrideFlag = false;
		// Only the exact string "T" sets a flag; "t", "true" or "Y" all leave it false.
		if (arguments[8].compareTo("T") == 0)
			m_overrideFlag = true;
		
		m_baseFlag = false;
		if (arguments[9].compareTo("T") == 0)
			m_baseFlag = true;		
		
		// Parses the date with an empty pattern string.
		m_date = clientx.getTime(arguments[10], "");
	}
	
	/**
	*  Connect as the user and perform the scheduled lifecycle operation
	*  (promote, demote, suspend or resume) on the sysobject.
	**/
	public int run(IDfSession session, StringBuffer errorStack)
	{
		//Get a session for the user using their login ticket.
	    IDfSessionManager userSessionManager = null;
	    IDfSession userSession = null;
		String fullDocbaseName = m_docbaseName + "." + m_serverConfigName;

		try
        {
            //Initialize a set of login credentials based on a Documentum ticket.
	        String loginTicket = session.getLoginTicketForUser(m_userName);
            userSessionManager = createSessionManager(fullDocbaseName, m_userName, loginTicket);
		    if (userSessionManager == null)
		        return CONNECTION_ERROR;
    
		    //Connect to the docbase with a session for the user.
            userSession = userSessionManager.getSession(fullDocbaseName);
        }
		catch(Exception e)
        {
		    return CONNECTION_ERROR;
		}
		
		//Set the application_code to dm_all_applications.
		if (!setApplicationCode(userSession, errorStack))
		{
		    // Releases the user session before returning, as do both exits below.
		    userSessionManager.release(userSession);
			return UNSUCCESSFUL;
		}
		
		printToLog("Documentum BPSchedule version: v" + methodVersion);
						
		boolean result = true;
		try
		{
			IDfSysObject sysObj = (IDfSysObject) userSession.getObject(m_sysobjID);
			// An operation other than the four names does nothing and still reports success.
			// Promote and suspend use the override flag, demote uses the base flag, and resume
			// uses both.
			if (m_operation.compareTo("promote") == 0)
			    sysObj.promote(m_stateName, m_overrideFlag, false);
			else if(m_operation.compareTo("demote") == 0)
				sysObj.demote(m_stateName, m_baseFlag);
			else if(m_operation.compareTo("suspend") == 0)
				sysObj.suspend(m_stateName, m_overrideFlag, false);
			else if(m_operation.compareTo("resume") == 0)
			    sysObj.resume(m_stateName, m_baseFlag, m_overrideFlag, false);				
		}
		catch (Exception e)
		{
			errorStack.append(e.getMessage());
			printToLog(errorStack.toString());
			result = false;
		}

		if (result)
		{
			printToLog("Successfully finished BPSchedule.");
            userSessionManager.release(userSession);
			// Success is reported as 0; failures return the BPCommon constants.
			return 0;
		}
		else
		{
			printToLog("Failed to finish BPSchedule.");
            userSessionManager.release(userSession);
			return UNSUCCESSFUL;
		}
	}
	
	/**
	*  Execute the method.
	**/
	public int execute (Map parameters, PrintWriter writer) throws Exception
	{
		StringBuffer errorStack = new StringBuffer();
        int status = CONNECTION_ERROR;
        IDfSessionManager sessionManager = null;
		IDfSession session = null;
		
		try
		{
		   	//Initialize and validate the parameters 
	    	String[] values = (String[]) parameters.get("debug");
	    	// The presence of a "debug" key turns debugging on, whatever its value.
	    	if(values != null)
	    		m_debug = true;

    	    initialize(parameters);

			String fullDocbaseName = m_docbaseName + "." + m_serverConfigName;
            sessionManager = createSessionManager(fullDocbaseName, m_docbaseOwner, null);
            if (sessionManager == null)
                return CONNECTION_ERROR;
            
			//Connect to the docbase with a session for the docbase owner.
		    session = sessionManager.getSession(fullDocbaseName);
		    
            // The session id must be set before initializeLogName, which builds the log path and
            // name from it.
            m_originalSessionID = session.getSessionConfig().getId("session_id");            
	        initializeLogName(session, "schedule");

		    //Run the rest of the BP
			status = UNSUCCESSFUL;
			status = run(session, errorStack);
						
			//close the log file
			closeLog();
		}
		catch (Exception e)
		{
		    status = UNSUCCESSFUL;
			e.printStackTrace();
		}
		finally
		{
	        // The owner session is released only if one was obtained.
	        if(session != null)
	            sessionManager.release(session);
		}		

	    return status;
	}
	
	/**
	*  Main routine.
	**/
	public static void main(String[] args)
	{
		//Convert the args list into the parameters map.
		Map parameters = new HashMap();
		// Reads arguments in pairs; an odd trailing argument is ignored. A pair whose name lacks a
		// leading "-" or is only "-" is skipped whole. For example, "-user_name bob" becomes
		// user_name mapped to {"bob"}.
		for (int idx = 0; idx+1 < args.length; idx += 2)
		{
			if (args[idx].length() < 2 || !args[idx].startsWith("-"))
				continue;
			String argName = args[idx].substring(1);
			String[] argValue = new String[1];
			argValue[0] = args[idx+1];
			parameters.put(argName, argValue);
		}
		
		try
		{
			BPSchedule bpHandler = new BPSchedule();
			// The status from execute becomes the process exit code, and any exception exits with
			// UNSUCCESSFUL.
			System.exit(bpHandler.execute(parameters, null));
		}
		catch (Exception e)
		{
			System.exit(UNSUCCESSFUL);
		}
	}
}
