/*
 * Completes an automatic workflow task by choosing between two sets of next activities: one that
 * leads to QA verification and one that skips it. execute reads the method arguments into fields,
 * logs in with the ticket, acquires the task if it is dormant, calls selectNextAct and then
 * completes the task. selectNextAct reads the activity's custom parameters, turns both
 * comma-separated destination lists into output port names, and asks needQA which list to use.
 * needQA finds the finished workitem of the named previous activity, reads its work queue policy's
 * quality-check percentage and, if asked, the performer's skill level, and otherwise falls back to
 * a random draw. initWorkflowParams must run first, because login and every lookup read the fields
 * it fills.
 */
package com.seldevia.server.impl.method.workflow.qm;

import com.seldevia.bpm.rtutil.ActivityParameter;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfProcess;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.fc.common.IDfLoginInfo;
import com.seldevia.fc.common.IDfProperties;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.server.impl.method.workflow.WorkflowUtil;
import com.seldevia.services.workflow.inbox.IInbox;
import com.seldevia.services.workflow.inbox.IWorkflowTask;
import com.seldevia.services.workqueue.IWorkQueue;
import com.seldevia.services.workqueue.IWorkQueueMgmt;
import com.seldevia.services.workqueue.IWorkQueuePolicy;
import com.seldevia.services.workqueue.IWorkQueueUserProfile;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

public class CheckVerificationThreshold implements IDfMethod {

	protected IDfSessionManager m_sessionMgr = null;

	protected String m_docbase = null;

	protected String m_userName = null;

	protected String m_workitemId = null;

	protected String m_ticket = null;

	/**
	 * Filled by Integer.parseInt in initWorkflowParams, so a non-numeric mode argument throws
	 * NumberFormatException before login.
	 */
	protected int m_mode = 0;

	private static final String USER_KEY = "user";

	private static final String DOCBASE_KEY = "docbase_name";

	/**
	 * The argument named packageId carries the id of the workitem that this method completes and
	 * whose workflow it inspects.
	 */
	private static final String WORKITEM_KEY = "packageId";

	private static final String TICKET_KEY = "ticket";

	private static final String MODE_KEY = "mode";

	/**
	 * These keys name the activity's custom parameters read in selectNextAct; both next-acts
	 * values are comma-separated destination activity names.
	 */
	private static final String PREVIOUS_ACT = "previous_act";

	private static final String REQUIRED_SKILL_LEVEL = "required_skill_level";

	private static final String NO_QA_NEXT_ACTS = "no_qa_next_acts";

	private static final String QA_NEXT_ACTS = "qa_next_acts";

	private PrintWriter m_printWriter = null;

	/**
	 * Returns -1 only when the inbox service finds no task for the id; a DfException is printed
	 * and rethrown; otherwise 0 is returned after the task completes.
	 */
	public int execute(Map args, PrintWriter writer) throws Exception {
		initWorkflowParams(args);
		if (writer == null) {
			m_printWriter = new PrintWriter(System.out, true);
		}
		else {
			m_printWriter = writer;
		}

		// login yields null when the docbase, user or ticket argument was absent or no local
		// client exists.
		IDfSessionManager sessionManager = login();
		IDfSession s = null;
		try {
			s = sessionManager.getSession(m_docbase);
			IInbox inboxmgr = (IInbox) DfClient.getLocalClient().newService(IInbox.class.getName(), sessionManager);
			inboxmgr.setDocbase(m_docbase);

			IDfId workitemID = new DfId(m_workitemId);
			IWorkflowTask task;
			task = inboxmgr.getWorkflowTask(workitemID, true);
			if (task == null) {
				m_printWriter.println("Failed to retrieve the dmi_workitem object with id " + m_workitemId);
				return -1;
			}

			// runtime state 0: dormant
			if (task.getRuntimeState() == IDfWorkitem.DF_WI_STATE_DORMANT) {
				m_printWriter.println("Acquiring the task...");
				task.acquire();
			}

			m_printWriter.println("Selecting next activities for the task...");
			// The next activities are set before completeTask so that the completed task carries
			// the chosen ports.
			selectNextAct(sessionManager, s, task);

			m_printWriter.println("Completing the task...");
			task.completeTask();

		}
		catch (DfException e) {
			m_printWriter.println(e.getMessage());
			e.printStackTrace();
			throw e;
		}
		finally {
			// Identities are cleared only when a session was obtained, and the session goes back
			// to the manager that issued it.
			if (s != null) {
				sessionManager.release(s);
				sessionManager.clearIdentities();
			}
		}

		return 0;
	}

	private void selectNextAct(IDfSessionManager sessionManager, IDfSession s, IWorkflowTask task) throws DfException, Exception {

		m_printWriter.println("Retreving custom parameters...");

		String previous_act = null;
		int required_skill_level = 0;
		String qa_next_acts_str = null;
		String no_qa_next_acts_str = null;

		IDfList qa_next_output_ports = null;
		IDfList no_qa_next_output_ports = null;

		ActivityParameter actParams = new ActivityParameter();
		actParams.init(sessionManager, m_docbase);

		IDfProperties activityProps = null;
		try {
			// The custom parameters are looked up by the current workitem id, and any failure is
			// rethrown as a DfException.
			activityProps = actParams.getParameters(new DfId(m_workitemId));
		}
		catch (Exception e) {
			throw new DfException("Failed to retrieve custom parameters. Error:" + e.getMessage());
		}

		if (activityProps == null) {
			throw new DfException("Got a null when retrieving custom parameters.");
		}

		previous_act = activityProps.getString(PREVIOUS_ACT);
		// A required level of zero or less makes needQA skip the performer's skill check.
		required_skill_level = activityProps.getInt(REQUIRED_SKILL_LEVEL);
		qa_next_acts_str = activityProps.getString(QA_NEXT_ACTS);
		no_qa_next_acts_str = activityProps.getString(NO_QA_NEXT_ACTS);

		m_printWriter.println(PREVIOUS_ACT + ": " + previous_act);
		m_printWriter.println(REQUIRED_SKILL_LEVEL + ": " + required_skill_level);
		m_printWriter.println(QA_NEXT_ACTS + ": " + qa_next_acts_str);
		m_printWriter.println(NO_QA_NEXT_ACTS + ": " + no_qa_next_acts_str);

		if (WorkflowUtil.isNull(previous_act)) {
			throw new DfException("The " + PREVIOUS_ACT + " is missing.");
		}

		// Both lists are resolved before the decision, so a bad name in either list fails the
		// method even if that branch would not be taken.
		qa_next_output_ports = getOutputPortsByDestActNames(s, qa_next_acts_str);
		no_qa_next_output_ports = getOutputPortsByDestActNames(s, no_qa_next_acts_str);

		if (needQA(s, previous_act, required_skill_level)) {
			m_printWriter.println("The method has decided that QA verification is required");
			task.setNextActivitiesByPortNames(qa_next_output_ports);
		}
		else {
			m_printWriter.println("The method has decided that QA verification is NOT required");
			task.setNextActivitiesByPortNames(no_qa_next_output_ports);
		}
	}

	/**
	 * Decision rules: a percentage of zero or less gives false; a required level above zero with a
	 * lower performer skill gives true; anything else goes to the random draw. Example: percentage
	 * 30, required 3, skill 2 gives true; skill 4 gives true with a chance of 30 in 100.
	 */
	private boolean needQA(IDfSession s, String previous_act, int required_skill_level) throws DfException {

		m_printWriter.println("Determining whether need to check verification...");

		IDfWorkitem previous_task = getPreviousTask(s, previous_act);
		if (previous_task == null) {
			throw new DfException("Failed to retrieve task of activity '" + previous_act + "'.");
		}

		// Note: Major assumption here is that the previous task is
		// bound to a work queue.
		//
		String wq_name = previous_task.getString("a_wq_name");
		// The queue name and doc profile are both passed to findSkillLevel, so the skill is
		// specific to that queue and profile.
		String doc_profile = previous_task.getString("a_wq_doc_profile");
		String performer = previous_task.getPerformerName();

		m_printWriter.println("Retrieved task of activity '" + previous_act + "' (" + //$NON-NLS-1$ //$NON-NLS-2$
				"r_object_id=" + previous_task.getObjectId().getId() + //$NON-NLS-1$ 
				"," + "r_performer=" + performer + "," + "a_wq_name" + "=" + wq_name + "," + //$NON-NLS-1$ 
				"a_wq_doc_profile" + "=" + doc_profile + ")"); //$NON-NLS-1$ 

		// The work queue service uses the user name and ticket from the arguments, not the session
		// manager created in execute.
		IWorkQueueMgmt mgr = QmUtil.getWorkQueueService(m_docbase, m_userName, m_ticket);

		IWorkQueue wq = mgr.getWorkQueue(wq_name);
		if (wq == null) {
			throw new DfException("Get null value when retrieving the work queue of the task.");
		}

		IDfId policyId = wq.getWQPolicyId();
		if (policyId == null) {
			throw new DfException("Get null value when retrieving the work queue policy id from the work queue.");
		}

		IWorkQueuePolicy wqp = (IWorkQueuePolicy) s.getObject(policyId);
		if (wqp == null) {
			throw new DfException("Get null value when retrieving the work queue policy object.");
		}

		m_printWriter.println("Retrieved the work queue policy object of the previous task.");

		int percentQA = wqp.getPercentQualityCheck();
		m_printWriter.println("The percent_quality_check of the work queue policy is:" + percentQA);

		// With no quality-check percentage, QA is never chosen, even for a performer below the
		// required skill level.
		if (percentQA <= 0) {
			return false;
		}

		if (required_skill_level > 0) {
			// single quotes are doubled so the user name stays a DQL string literal
			String performerLiteral = performer == null ? null : performer.replace("'", "''");
			// The profile is found by the previous task's performer name through a qualification
			// that returns a single object.
			IWorkQueueUserProfile wqup = (IWorkQueueUserProfile) s.getObjectByQualification("dmc_workqueue_user_profile where user_name = '" + performerLiteral + "'");

			if (wqup == null) {
				throw new DfException("Get null value when retrieving the work queue user profile object of user '" + performer + "'");
			}

			int skill_level = wqup.findSkillLevel(wq_name, doc_profile);

			m_printWriter.println("Retrieved the dmc_workqueue_user_profile object for user '" + performer + "'");
			m_printWriter.println("The skill level is:" + skill_level);

			// Equal skill counts as enough: required 3 and skill 3 falls through to the random
			// draw.
			if (skill_level < required_skill_level) {
				return true;
			}
		}

		return checkQAPercentageGreaterThanRandomNumber(percentQA);
	}

	/**
	 * nextInt(100) yields 0 to 99 and the result is true when the percentage exceeds it, so a
	 * percentage p succeeds p times in 100; with p = 30 the draws 0 to 29 give true, and any p of
	 * 100 or more always gives true.
	 */
	private boolean checkQAPercentageGreaterThanRandomNumber(int piQueuePercentage) {
		boolean result = false;
		//generate the number ranging from [0-99]
		Random random = new Random();
		int i = random.nextInt(100);

		m_printWriter.println("Generated random number:" + i);

		if (piQueuePercentage > i)
			result = true;

		return result;
	}

	/**
	 * Walks workitem, then workflow, then process to turn the activity name into its definition
	 * id, then queries this workflow's finished workitems for that activity.
	 */
	private IDfWorkitem getPreviousTask(IDfSession s, String previousActName) throws DfException {

		m_printWriter.println("Retrieving task of the previous act '" + previousActName + "'...");

		IDfWorkitem workitem = (IDfWorkitem) s.getObject(new DfId(m_workitemId));
		IDfWorkflow workflow = (IDfWorkflow) s.getObject(workitem.getWorkflowId());
		IDfProcess process = (IDfProcess) s.getObject(workflow.getProcessId());

		// The index of the first r_act_name value equal to the name; negative when the process has
		// no such activity.
		int actIndex = process.findString("r_act_name", previousActName);

		if (actIndex < 0) {
			throw new DfException("The workflow tempalte " + process.getObjectId().getId() + " does not contain activity '" + previousActName + "'.");
		}

		IDfId actId = process.getActivityDefId(actIndex);

		// runtime state 2: finished; the most recent one is taken
		IDfWorkitem previousTask = (IDfWorkitem) s.getObjectByQualification("dmi_workitem where r_workflow_id = '" + workflow.getObjectId().getId() + "' and r_act_def_id = '" + actId.getId()
				+ "' and r_runtime_state = 2 order by r_act_seqno desc");

		return previousTask;
	}

	/**
	 * Keys are matched without regard to case, and each value is a String array whose first
	 * element is used; an empty array gives "" (or 0 for mode), unknown keys are ignored, and
	 * missing keys leave their fields as they were.
	 */
	protected void initWorkflowParams(Map params) {
		// read in the standard parameters from the method argument list
		Set keys = params.keySet();
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			if (key == null || key.length() == 0)
				continue;
			String[] value = (String[]) params.get(key);
			if (key.equalsIgnoreCase(USER_KEY))
				m_userName = value.length > 0 ? value[0] : "";
			else if (key.equalsIgnoreCase(DOCBASE_KEY))
				m_docbase = value.length > 0 ? value[0] : "";
			else if (key.equalsIgnoreCase(WORKITEM_KEY))
				m_workitemId = value.length > 0 ? value[0] : "";
			else if (key.equalsIgnoreCase(TICKET_KEY))
				m_ticket = value.length > 0 ? value[0] : "";
			else if (key.equalsIgnoreCase(MODE_KEY))
				m_mode = value.length > 0 ? Integer.parseInt(value[0]) : 0;

		}
	}

	/**
	 * Returns null when any of docbase, user or ticket is missing; the ticket is set as the
	 * password, and the identity is registered for this docbase only.
	 */
	protected IDfSessionManager login() throws DfException {

		if (m_docbase == null || m_userName == null || m_ticket == null)
			return null;

		IDfClient dfClient = DfClient.getLocalClient();
		if (dfClient != null) {
			IDfLoginInfo li = new DfLoginInfo();
			li.setUser(m_userName);
			li.setPassword(m_ticket);
			li.setDomain(null);

			IDfSessionManager sessionMgr = dfClient.newSessionManager();
			sessionMgr.setIdentity(m_docbase, li);

			return sessionMgr;
		}

		return null;
	}

	/**
	 * Maps destination activity names to the source ports of links leaving the current activity,
	 * in the order given. Example: current activity Review with "Verify,Archive" returns the port
	 * of the Review-to-Verify link, then that of the Review-to-Archive link; any name without such
	 * a link throws.
	 */
	protected IDfList getOutputPortsByDestActNames(IDfSession s, String actNames) throws DfException {

		m_printWriter.println("Converting destination activities '" + actNames + "' into list of output prots...");

		if (WorkflowUtil.isNull(actNames)) {
			throw new DfException("The act names string is null.");
		}

		// Tokens are not trimmed, so "A, B" yields " B", which does not match an activity named B;
		// consecutive commas produce no empty token.
		StringTokenizer strTokenizer = new StringTokenizer(actNames, ",", false);
		int count = strTokenizer.countTokens();

		// The count is zero when the string holds only commas.
		if (count <= 0) {
			throw new DfException("The act names string is not valid.");
		}

		IDfWorkitem workitem = (IDfWorkitem) s.getObject(new DfId(m_workitemId));
		IDfWorkflow workflow = (IDfWorkflow) s.getObject(workitem.getWorkflowId());
		IDfProcess process = (IDfProcess) s.getObject(workflow.getProcessId());

		// The current activity's name is found by locating the workitem's sequence number in the
		// workflow's r_act_seqno values and reading r_act_name at the same index.
		int seqno = workitem.getInt("r_act_seqno");

		int seqnoIndex = workflow.findInt("r_act_seqno", seqno);
		if (seqnoIndex < 0) {
			throw new DfException("Failed to get index for act seqno " + seqno + " in workflow " + workflow.getObjectId().getId());
		}

		String source_act = workflow.getRepeatingString("r_act_name", seqnoIndex);

		// list of string values
		IDfList outputPorts = new DfList(2, count);

		int j;
		int linkCnt = process.getValueCount("r_link_name");
		for (int i = 0; i < count; i++) {
			String dest_act = strTokenizer.nextToken();
			for (j = 0; j < linkCnt; j++) {
				// The first link matching both ends wins, and break leaves j below linkCnt.
				if (process.getLinkSrcActivity(j).equals(source_act) && process.getLinkDestActivity(j).equals(dest_act)) {
					outputPorts.appendString(process.getLinkSrcPort(j));
					break;
				}
			}
			// j reaches linkCnt only when the inner loop ran out without a matching link.
			if (j >= linkCnt) {
				throw new DfException("Failed to find the link in the workflow template that the source act is '" + source_act + " and the destination act is '" + dest_act + "'.");
			}
		}

		return outputPorts;
	}

	/**
     * * Main method for the installed work flow method. *
     *
     * @param args
     *            new parameters for the method
     * @throws Exception
     */
	public static void main(String args[]) throws Exception {
		// Lets the method run outside the method server by parsing command-line arguments into the
		// map form that execute expects.
		CheckVerificationThreshold jt = new CheckVerificationThreshold();
		jt.execute(DfMethodArgumentManager.getArgumentsFromCommandLine(args), new PrintWriter(System.out, true));
	}
}
