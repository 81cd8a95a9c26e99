package com.seldevia.server.impl.method.workflow.qm;

import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.server.impl.method.workflow.WorkflowUtil;
import com.seldevia.services.workqueue.IWorkQueueMgmt;

import java.util.StringTokenizer;

/**
 * Helper methods shared by the work queue notification jobs.
 */
public class QmUtil 
{
    /**
     * Returns one wq_name column per work queue; both jobs read that column by name.
     */
    public static final String WORKQUEUE_QUERY = "select wq_name from dmc_workqueue";

    /**
     * Builds a work queue management service on a new local session manager, separate from the
     * job's session.
     */
    public static IWorkQueueMgmt getWorkQueueService(String docbase, String user, String password)
            throws DfException
    {
        IDfClientX clientX = new DfClientX();
        IDfClient client = clientX.getLocalClient();
        IDfSessionManager smgr = client.newSessionManager();
        IDfLoginInfo loginInfo = clientX.getLoginInfo();

        loginInfo.setUser(user);
        loginInfo.setPassword(password);

        // Only the part before the first dot is used: "repo1.host" becomes "repo1". A name
        // starting with a dot is kept whole, since the index must be above 0.
        int doc_pos = docbase.indexOf(".");
        if(doc_pos>0)
        	docbase = docbase.substring(0,doc_pos);
        smgr.setIdentity(docbase, loginInfo);
        
        IWorkQueueMgmt wqmgr = (IWorkQueueMgmt) DfClient.getLocalClient().newService(IWorkQueueMgmt.class.getName(), smgr);
        wqmgr.setDocbase(docbase);
        return wqmgr;
    }
    
    
	/**
	 * Sends a notification to the specified user
	 * @param s session
	 * @param sysObjId object id for queueing notification
	 * @param queuePerson user who will receive the notification
	 * @param event description of the notification
	 * @param priority priority assigned to notification
	 * @param sendMail indicates if a mail should be sent
	 * @param dueDate due date of notification
	 * @param message effectively the message sent to the user
	 * @throws DfException if the object cannot be retrieved or the notification cannot be queued
	 */
    public static void sendNotification(IDfSession s, IDfId sysObjId, String queuePerson, String event,
			int priority, boolean sendMail, IDfTime dueDate, String message) throws DfException
	{

		IDfSysObject sysObj = (IDfSysObject) s.getObject(sysObjId);

		// A missing object is reported as DfException, so callers handle it like a queueing
		// failure.
		if (sysObj == null)
			throw new DfException("Failed to retrieve object from id " +
			sysObjId.getId());


		sysObj.queue(queuePerson, event, priority, sendMail, dueDate, message);
	}
    
	/**
	 * Returns a list of tokens split by the given delimiters
	 * @param values delimited values
	 * @param delimiters tokens used to delimited the values
	 * @param returnDelims determines whether the delimiters should be returned
	 * @return a list of values, or null if there are none
	 * @throws DfException
	 */
	public static IDfList getTokens(String values, String delimiters, boolean returnDelims)
			throws DfException
	{
		if (WorkflowUtil.isNull(values))
			return null;

		// Example: "a,b" with "," gives [a, b]; with returnDelims true it gives [a, ",", b].
		StringTokenizer strTokenizer = new StringTokenizer(values, delimiters, returnDelims);
		IDfList tokens = null;
		int count = strTokenizer.countTokens();

		// Null is returned both for empty input and when no tokens remain, such as ",," with
		// returnDelims false.
		if (count > 0)
		{
			// list of string elements
			tokens = new DfList(2, count);

			for (int i = 0; i < count; ++i)
			{
				tokens.appendString(strTokenizer.nextToken());
			}
		}

		return tokens;
	}

    /**
     * Returns an empty list whose element type is set to type.
     */
    public static IDfList getList(int type)
	{
		IDfClientX cx = new DfClientX();
		IDfList rv = cx.getList();
		rv.setElementType(type);
		return rv;
	}
}
