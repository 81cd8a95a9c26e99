/*
 * Runs the lifecycle steps that scheduled lifecycle operations build on. It opens a session
 * manager from a login ticket and loads user services for validation, entry criteria, actions and
 * post-processing, then calls them. It runs system actions as task chains looked up in an activity
 * registry, saves the policy state and commits the open transaction, or aborts that transaction on
 * request. Each step reports failure by returning false and appending a coded message to the
 * caller's StringBuffer. A per-session log file is named from the server's log location and the
 * original session id, opened on first write and closed by closeLog.
 */
package com.seldevia.server.impl.method.lifecycle;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.client.IDfModuleDescriptor;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.client.internal.ISysObjectInternal;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.fc.lifecycle.IDfLifecycleUserAction;
import com.seldevia.fc.lifecycle.IDfLifecycleUserEntryCriteria;
import com.seldevia.fc.lifecycle.IDfLifecycleUserPostProcessing;
import com.seldevia.fc.lifecycle.IDfLifecycleValidate;
import com.seldevia.tcf.EngineFactory;
import com.seldevia.tcf.activity.Activity;
import com.seldevia.tcf.activity.ActivityChain;
import com.seldevia.tcf.activity.registry.ActivityDAO;
import com.seldevia.tcf.activity.registry.ActivityDAODocbase;
import com.seldevia.tcf.activity.registry.ActivityTemplateDAO;
import com.seldevia.tcf.activity.registry.ActivityTemplateDAOModule;
import com.seldevia.tcf.activity.registry.DocbaseConnectionParameters;
import com.seldevia.tcf.activity.registry.ModuleTaskFactory;
import com.seldevia.tcf.activity.registry.StaticDocbaseConnectionParameters;
import com.seldevia.tcf.content.ContentImpl;
import com.seldevia.tcf.content.TaskInputImpl;
import com.seldevia.tcf.task.Task;
import com.seldevia.tcf.task.TaskChain;
import com.seldevia.tcf.task.io.ByteArrayTaskOutput;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 *  Common base class for internal DFC business policy class.
 **/
public class BPCommon {
	/**
	 * Status codes returned by method entry points such as BPSchedule.execute and passed to
	 * System.exit by its main.
	 */
	public static final int CONNECTION_ERROR = 33, OPEN_TRAN_ERROR = 34,
			UNSUCCESSFUL = 35, SUCCESSFUL = 36;
	
	/**
	 * Set by the subclass before initializeLogName runs; its string form supplies both the log
	 * directory and the log file name.
	 */
	IDfId m_originalSessionID = DfId.DF_NULLID;
	static final String OPTIONAL_DEBUG_ARG = "debug";
	String m_logPath = "";
	String m_logName = "";
	private BufferedWriter m_logFile;
	boolean m_debug = false;
	/**
	 * Compared with a module descriptor's category name to choose newService over newModule.
	 */
	static final String SBO_MODULE_TYPE = new String("SBO");
    private EngineFactory m_engineFactory = null;
	
	/**
	 * The ticket is passed as the password, and the new manager is also kept in m_sessionManager,
	 * so each call replaces the previous one. BPSchedule passes a null ticket for the repository
	 * owner.
	 */
	public IDfSessionManager createSessionManager(String docbaseName, String userName, String userTicket) throws DfException
	{
		//Initialize a set of login credentials based on a Documentum ticket.
        IDfClientX clientx = new DfClientX();
        IDfClient client = DfClient.getLocalClient();
        m_sessionManager = client.newSessionManager();
        IDfLoginInfo loginInfo = clientx.getLoginInfo();
        loginInfo.setUser(userName);
        loginInfo.setPassword(userTicket);
        loginInfo.setDomain(null);
        m_sessionManager.setIdentity(docbaseName, loginInfo);
        return m_sessionManager;
	}

	private IDfSessionManager m_sessionManager = null;
	
	/**
	 * Sets application_code on the session config to dm_all_applications. On failure it appends
	 * error code 2000, logs the whole error stack and returns false.
	 */
	public boolean setApplicationCode(IDfSession session, StringBuffer errorStack)
	{
		try
		{
			IDfTypedObject sessionConfig = session.getSessionConfig();
			sessionConfig.setString("application_code", "dm_all_applications");
			return true;
		}
		catch (Exception e)
		{
		    String errorMessage = e.getMessage();
			errorStack.append("[ErrorCode] 2000 [ServerError] Error setting application_code to 'dm_all_applications':"
			                  + errorMessage);
			printToLog(errorStack.toString());
			return false;
		}
	}
		
	/**
	 * Looks up the descriptor in the session's registry first and falls back to the client
	 * registry when that throws DfException. An SBO category gives a service; a null descriptor or
	 * any other category gives a module bound to "docbase.serverconfig", for example
	 * "repo.server1".
	 */
	private static IDfModule instantiateService(IDfSession session, String serviceName) throws Exception
    {
		IDfClient client = DfClient.getLocalClient();
		IDfTypedObject serverConfigObj = session.getServerConfig();
		IDfModuleDescriptor descriptor;
		String docbaseName = session.getDocbaseName() + "." + serverConfigObj.getString("object_name");
		try
		{
			descriptor = session.getModuleRegistry().getModuleDescriptor(serviceName);
		}
		catch (DfException en)
		{
			descriptor = client.getModuleRegistry().getServiceDescriptor(serviceName);
		}
		if (descriptor != null && SBO_MODULE_TYPE.equals(descriptor.getCategory().getName()))
			return client.newService(serviceName, session.getSessionManager());
		return client.newModule(docbaseName, serviceName, session.getSessionManager());
    }    
	
	public boolean invokeUserValidation(String serviceName, IDfSysObject policyObj, String userName, StringBuffer errorStack)
	{
		String errorMessage = "";
		boolean result = false;

		// A missing policy object or an empty service name leaves result false, so validation
		// fails with code 2100 and an empty message.
		if (policyObj != null && serviceName != null && serviceName.length() > 0)
		{
			try
			{
				IDfLifecycleValidate validateObj = (IDfLifecycleValidate) instantiateService(policyObj.getSession(),
						serviceName);
				result = validateObj.userValidate(policyObj, userName);
			}
			catch (Exception e)
			{
				errorMessage = e.getMessage();
				result = false;
			}
		}

		if (!result)
			errorStack.append("[ErrorCode] 2100 [ServerError] " + errorMessage);

		return result;
	}

	public boolean invokeUserEntryCriteria(String serviceName, IDfSysObject sysObj, String userName, String targetState,
			StringBuffer errorStack)
	{
		String errorMessage = "";
		boolean result = false;

		// As in invokeUserValidation, entry criteria fail by default: with no service configured,
		// the method returns false and appends code 1500.
		if (sysObj != null && serviceName != null && serviceName.length() > 0)
		{
			try
			{
				IDfLifecycleUserEntryCriteria entryObj = (IDfLifecycleUserEntryCriteria) instantiateService(sysObj.getSession(),
						serviceName);
				result = entryObj.userEntryCriteria(sysObj, userName, targetState);
			}
			catch (Exception e)
			{
				errorMessage = e.getMessage();
				result = false;
			}
		}

		if (!result)
			errorStack.append("[ErrorCode] 1500 [ServerError] " + errorMessage);

		return result;
	}

	public boolean invokeUserAction(String serviceName, IDfSysObject sysObj, String userName, String targetState,
			StringBuffer errorStack)
	{
		String errorMessage = "";
		// Unlike validation and entry criteria, result starts true, so an absent or empty service
		// name counts as success; only an exception yields false and code 1600.
		boolean result = true;

		if (sysObj != null && serviceName != null && serviceName.length() > 0)
		{
			try
			{
				IDfLifecycleUserAction actionObj = (IDfLifecycleUserAction) instantiateService(sysObj.getSession(),
						serviceName);
				actionObj.userAction(sysObj, userName, targetState);
			}
			catch (Exception e)
			{
				errorMessage = e.getMessage();
				result = false;
			}
		}

		if (!result)
			errorStack.append("[ErrorCode] 1600 [ServerError] " + errorMessage);

		return result;
	}

	public boolean invokeUserPostProcessing(String serviceName, IDfSysObject sysObj, String userName, String targetState,
			StringBuffer errorStack)
	{
		String errorMessage = "";
		// Also starts true: no post-processing service means success, and only a thrown exception
		// yields code 1700.
		boolean result = true;

		if (sysObj != null && serviceName != null && serviceName.length() > 0)
		{
			try
			{
				IDfLifecycleUserPostProcessing postObj = (IDfLifecycleUserPostProcessing) instantiateService(sysObj.getSession(),
						serviceName);
				postObj.userPostProcessing(sysObj, userName, targetState);
			}
			catch (Exception e)
			{
				errorMessage = e.getMessage();
				result = false;
			}
		}

		if (!result)
			errorStack.append("[ErrorCode] 1700 [ServerError] " + errorMessage);

		return result;
	}
	
	/**
	 * Loads the task chain object, reads its act_identifier, and resolves that activity from the
	 * registry under /System/Applications/TCF. It wraps sysObj, userName and targetState as the
	 * "object" input and runs the task, using a TaskChain when the activity is an ActivityChain.
	 * Any exception anywhere returns false with code 1800.
	 */
	public boolean invokeSystemAction(IDfId taskChain, IDfSysObject sysObj, String userName, String targetState,
	                                  StringBuffer errorStack)
	{
	    boolean status = true;
	    
	    try
        {
	        IDfSession session = sysObj.getSession();
			IDfTypedObject serverConfigObj = session.getServerConfig();
			String docbaseName = session.getDocbaseName() + "." + serverConfigObj.getString("object_name");
			
			IDfSessionManager sessionManager = session.getSessionManager();
	        IDfSysObject taskObj = (IDfSysObject) session.getObject(taskChain);
	        String activityId = taskObj.getString("act_identifier");
	               
	        //Create task content and argument content objects.
	        ContentImpl taskContent = new ContentImpl();
	        taskContent.setObject(sysObj);
	        // The user name and target state travel to the task in the content's user data map,
	        // not as separate inputs.
	        taskContent.getUserData().put("userName", userName);
	        taskContent.getUserData().put("targetState", targetState);
	        
	        TaskInputImpl taskInput = new TaskInputImpl();
	        taskInput.add("object", taskContent);	        	       	
	        ByteArrayTaskOutput taskOutput = new ByteArrayTaskOutput();
	        DocbaseConnectionParameters connectionParameters;
	        connectionParameters = new StaticDocbaseConnectionParameters(sessionManager, docbaseName);
		    ActivityTemplateDAO activityTemplateDAO = new ActivityTemplateDAOModule(connectionParameters);
			ActivityDAO activityDAO = new ActivityDAODocbase(activityTemplateDAO, connectionParameters, "/System/Applications/TCF", false);
	        Activity activity = activityDAO.get(activityId);
	        ModuleTaskFactory taskFactory = new ModuleTaskFactory(connectionParameters);
	        Task task;
	        // A chain activity needs a TaskChain built on the factory; any other activity gets a
	        // task created directly by the factory.
	        if (activity instanceof ActivityChain)
	        {
	            task = new TaskChain(taskFactory);
	        }
	        else
	        {
		        task = taskFactory.newTask(activity);
	        }
       
	        task.init(activity);
	        task.execute(taskInput, taskOutput);
	        task.destroy();
        }	    
	    catch (Exception e)
		{
		    String errorMessage = e.getMessage();
		    errorStack.append("[ErrorCode] 1800 [ServerError] " + errorMessage);
		    status = false;
		}
	    return status;
	}
	
	/**
	 * Sets the policy attributes, saves and commits the session manager's transaction, so a
	 * transaction must already be open. The two flags record how far it got, and each failure
	 * appends code 0010 with text naming the failed step. This method does not roll back;
	 * abortTransaction is separate.
	 */
	public boolean commitStateChange(IDfPersistentObject sysObj, IDfId policyId, IDfId aliasId, 
	                                 int targetState, int resumeState, boolean attachFlag,
	                                 StringBuffer errorStack)
	{
		IDfSession session = sysObj.getSession();

		boolean policyInfoSet = false;
		boolean objectSaved = false;
		try
		{
			((ISysObjectInternal) sysObj).setPolicyInfo(policyId, targetState, resumeState, aliasId, attachFlag);
			policyInfoSet = true;
			sysObj.save();
			objectSaved = true;
			session.getSessionManager().commitTransaction();
			return true;
		}
		catch (Exception e)
		{
		    String errorMessage = e.getMessage();
			if (!policyInfoSet)
				errorStack.append("[ErrorCode] 0010 [ServerError] "
						+ "Error setting policy attrs: " + errorMessage);
			else if (!objectSaved)
				errorStack.append("[ErrorCode] 0010 [ServerError] "
						+ "Error saving the sysobject: " + errorMessage);
			else
				errorStack.append("[ErrorCode] 0010 [ServerError] "
						+ "Error committing the transaction: " + errorMessage);
			return false;
		}
	}
	
	/**
	 * Aborts the session manager's transaction; on failure it appends code 0010, logs the error
	 * stack and returns false.
	 */
	public boolean abortTransaction(IDfSessionManager sessionManager, StringBuffer errorStack)
	{
	    //Abort the transaction
	    String errorMessage = null;
	    try
	    {
	        sessionManager.abortTransaction();
	        return true;
	    }
	    catch (Exception ae) 
		{
		    errorMessage = ae.getMessage();
	        errorStack.append("[ErrorCode] 0010 [ServerError] "
	                   + "Error aborting a transaction: " + errorMessage);
	        printToLog(errorStack.toString());
	        return false;
        }
	}
	
	public void printToLog(String message)
	{
		// Opens the log lazily on first write. If creation failed, m_logFile is still null, and
		// the handler below catches the resulting exception and prints the message to standard
		// output instead.
		if(m_logFile == null)
			createLog();
            
        try 
        {
		    m_logFile.write(message);
    		m_logFile.newLine();
		}
        catch (Exception e) 
        {
    		System.out.println("Failed to write " + message + " to bp log file");
        }            
	}
	
	/**
	 * For example, header "saving" and message "x" log "Error encountered while saving:x".
	 */
	public void printErrorToLog(String errorHeader, String errorMessage)
	{
	    String fullErrorMessage = "Error encountered while " + errorHeader + ":" + errorMessage;
	    printToLog(fullErrorMessage);
	}
	
	public void initializeLogName(IDfSession session, String tag)
	{
	    // Only the first call takes effect once both names are set; later calls, whatever their
	    // tag, keep the existing log.
	    if (m_logPath.length() > 0 && m_logName.length() > 0)
	        return;
	    
	    try
	    {
            IDfTypedObject serverConfig = session.getServerConfig();
            String logLocationName = serverConfig.getString("log_location");
            String qualification = "dm_location where object_name ='" + logLocationName + "'";
            IDfTypedObject logLocation = session.getObjectByQualification(qualification);
            String logLocationPath = logLocation.getString("file_system_path");
            // Characters 2 through 7 of the session id, after a "00" prefix, name the
            // subdirectory. For an id string "0112d68780000005" the path ends in "/0012d687/bp",
            // so the id string must have at least 8 characters.
            m_logPath = logLocationPath +"/" 
                        + "00"
                        + m_originalSessionID.toString().substring(2, 8)
                        + "/bp";
            
            //add the tag to log file name
            m_logName = "/bp_" + tag + "_" + m_originalSessionID.toString() + ".out";
	    }
	    catch (Exception e) 
        {
        }
	}
    
    private void createLog()
    {
        try 
        {
            //directory to log file        
            File bpLogPathDir = new File(m_logPath);
            // mkdir creates only the last directory level and fails silently if it exists or its
            // parent is missing; FileOutputStream then reports any real problem.
            bpLogPathDir.mkdir();
        
            FileOutputStream fileOutputStream = new FileOutputStream(m_logPath + "/" + m_logName);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            // Uses the platform default charset; output is buffered until close.
            m_logFile = new BufferedWriter(outputStreamWriter);
            
        }
        catch (Exception e) 
        {
    	    System.out.println("Failed to create BP log file.");
            }            
    }
    
    public void closeLog()
    {
        // Only a log that was actually opened is closed; closing flushes the buffered lines.
        if (m_logFile != null)
            try 
            {
                m_logFile.close();
            } 
            catch (Exception e) 
            {
                System.out.println("Failed to close BP log file.");
            }            
    } 
}
