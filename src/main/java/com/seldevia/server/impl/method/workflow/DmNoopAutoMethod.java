package com.seldevia.server.impl.method.workflow;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.fc.methodserver.IDfMethod;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class Name: 	DmNoopAutoMethod Description: Automatic workflow method
 * that completes its workitem without doing any other work.
 */

public class DmNoopAutoMethod implements IDfMethod {

	// ///////////////////////////////////////////////////////////////////
	// Define the constants for keys used to load parameters
	// from the Map object passed in to the Method.
	// ///////////////////////////////////////////////////////////////////
	private   String m_docbase = null;
	private   String m_userName = null;
	private   String m_workItemId = null;
	private   String m_loginTicket = null;

	private static final String USER_KEY 		= "user";
	private static final String DOCBASE_KEY 	= "docbase_name";
	private static final String WORKITEM_KEY_2 	= "workitemId";
	private static final String TICKET_KEY 		= "ticket";
	private static final String WORKITEM_KEY 	= "packageId";

	/**
	   * Method triggered to execute a workflow automatic activity.
	   * Quick overview of what we're doing:
	   * - Get the parmeters from the Map object; & init
	   * - Login into the specified docbase
	   * - Load this workitem
	   * - Acquire the workitem if it is dormant
	   * - Finish/complete the workitem
	   * - Cleanup
      */

	public int execute (Map parMap, PrintWriter ostream) throws Exception
	{
		String msg = "";
		IDfWorkitem 		wi = null; 
		IDfSession 			session = null;
		initWorkflowParams(parMap);

		IDfSessionManager sessionMgr = null;
		try {
			sessionMgr = login();
			if (sessionMgr == null)
				return -1;
			session = sessionMgr.getSession(m_docbase);
			wi = (IDfWorkitem) session.getObject(new DfId(m_workItemId));
      		// Only a dormant workitem is acquired here; one that is already acquired goes straight
      		// to complete.
      		if (wi.getRuntimeState() == IDfWorkitem.DF_WI_STATE_DORMANT)
        		wi.acquire();

			wi.complete();

			return 0;
		}
		catch (DfException ex) {
			// Only DfException maps to -1; any other exception propagates out of execute. A normal
			// completion returns 0.
			msg = "Exception in DmNoopAutoMethod::execute() for WorkitemID: " + m_workItemId;
			System.err.println (msg + " - " + ex.getMessage());
			return -1;
		}
		finally {
			if (session != null)
	          sessionMgr.release(session);
			// Identities are cleared after the session is released, so the manager keeps no
			// credentials once the method ends.
			if (sessionMgr != null)
				sessionMgr.clearIdentities();
		}
	}

	// Reads the method parameters passed in the Map; each value is a String array
	protected void initWorkflowParams(Map theArgs)
	{
		Set paramList = theArgs.keySet();
		Iterator argIter = paramList.iterator();

		while (argIter.hasNext()) {
			String nextKey = (String)argIter.next();
			if ((nextKey == null) || (nextKey.length() == 0))
				continue;
			// Each value must be a String[]; an empty array stores "" rather than leaving the
			// field null. Keys match ignoring case.
			String[] nextVal = (String[])theArgs.get(nextKey);

			if (nextKey.equalsIgnoreCase(USER_KEY))
				m_userName = (nextVal.length > 0) ? nextVal[0] : "";
			else if (nextKey.equalsIgnoreCase(DOCBASE_KEY))
				m_docbase = (nextVal.length > 0) ? nextVal[0] : "";
			else if (nextKey.equalsIgnoreCase(WORKITEM_KEY_2))
				m_workItemId = (nextVal.length > 0) ? nextVal[0] : "";
			else if (nextKey.equalsIgnoreCase(WORKITEM_KEY))
				m_workItemId = (nextVal.length > 0) ? nextVal[0] : "";
			else if (nextKey.equalsIgnoreCase(TICKET_KEY))
				m_loginTicket = (nextVal.length > 0) ? nextVal[0] : "";
		}
	}

	// Load our session manager with our docbase identity
	protected IDfSessionManager login() throws DfException 
	{
		// Returns null when docbase, user or ticket is absent; execute then has no session manager
		// to use.
		if ((m_docbase == null) || (m_userName == null) || (m_loginTicket == null)) {
			return null;
		}

    	IDfClientX         clientx = new DfClientX ();
    	IDfLoginInfo       li = clientx.getLoginInfo();

    	li.setUser(m_userName);
    	// The login ticket is passed in the password slot.
    	li.setPassword(m_loginTicket);
    	li.setDomain(null);
    	IDfSessionManager sessionMgr = DfClient.getLocalClient().newSessionManager();
		sessionMgr.setIdentity(m_docbase, li);

		return sessionMgr;
	}
}
