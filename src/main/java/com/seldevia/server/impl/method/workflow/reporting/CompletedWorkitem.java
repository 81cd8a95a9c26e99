package com.seldevia.server.impl.method.workflow.reporting;

import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfProcess;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.server.impl.method.workflow.WorkflowUtil;

/**
 * An instance of class <code>CompletedWorkitem</code> represents the
 * information of a completed task instance.
 **/
public class CompletedWorkitem {

    /** Document type name */
    public static final String COMPLETED_WORKITEM_TYPENAME = "dmc_completed_workitem";

    /** workitem runtime states */
    private final static int WISTA_NOOP = -1;
    /**
     * The states are row indexes into RUNTIME_STATE, so they must stay 0 to 6 in this order.
     * WISTA_NOOP (-1) means "no state change".
     */
    private final static int WISTA_DORMANT = 0;
    private final static int WISTA_ACQUIRED = 1;	// acquired from group
    private final static int WISTA_FINISHED = 2;	// completed or pseudocompleted
    private final static int WISTA_PAUSED = 3;
    private final static int WISTA_DHALTED = 4;		// dormant halted
    private final static int WISTA_AHALTED = 5;		// acquired halted
    private final static int WISTA_PHALTED = 6;		// paused halted

    /** workitem actions */
    public final static int WIACT_ACQUIRE = 0;
    /**
     * The actions are column indexes into RUNTIME_STATE, so they must stay 0 to 7 in the order of
     * the table columns.
     */
    public final static int WIACT_COMPLETE = 1;
    public final static int WIACT_PAUSE = 2;
    public final static int WIACT_REASSIGN = 3;
    public final static int WIACT_RESUME = 4;
    public final static int WIACT_HALT = 5;
    public final static int WIACT_START = 6;
    public final static int WIACT_PSEUDOCOMPLETE = 7;

    /** state transition table */
    private final static int[][] RUNTIME_STATE = {
        {WISTA_ACQUIRED, WISTA_NOOP, WISTA_PAUSED, WISTA_NOOP, WISTA_NOOP, 
		 WISTA_DHALTED, WISTA_NOOP, WISTA_FINISHED},          // WISTA_DORMANT
        {WISTA_NOOP, WISTA_FINISHED, WISTA_NOOP, WISTA_DORMANT, WISTA_NOOP, 
		 WISTA_AHALTED, WISTA_NOOP, WISTA_FINISHED},          // WISTA_ACQUIRED
        {WISTA_NOOP, WISTA_NOOP, WISTA_NOOP, WISTA_NOOP, WISTA_NOOP, 
		 WISTA_NOOP, WISTA_NOOP, WISTA_NOOP},                 // WISTA_FINISHED
        {WISTA_NOOP, WISTA_NOOP, WISTA_NOOP, WISTA_NOOP, WISTA_DORMANT, 
		 WISTA_PHALTED, WISTA_NOOP, WISTA_FINISHED},          // WISTA_PAUSED
        {WISTA_NOOP, WISTA_NOOP, WISTA_NOOP, WISTA_NOOP, WISTA_NOOP, 
		 WISTA_NOOP, WISTA_DORMANT, WISTA_NOOP},              // WISTA_DHALTED
        {WISTA_NOOP, WISTA_NOOP, WISTA_NOOP, WISTA_NOOP, WISTA_NOOP, 
		 WISTA_NOOP, WISTA_ACQUIRED, WISTA_NOOP},             // WISTA_AHALTED
        {WISTA_NOOP, WISTA_NOOP, WISTA_NOOP, WISTA_NOOP, WISTA_NOOP, 
         WISTA_NOOP, WISTA_PAUSED, WISTA_NOOP}                // WISTA_PHALTED
    };

    /** How the workitem ended */
    private final static int FORWARD = 0;	// forward to downstream activities
    private final static int REJECT  = 1;	// pass back to upstream activity
    private final static int UNKNOWN = -1;

    // Below are dmc_completed_workitem objects attribute values
    private IDfId m_processId;
    private String m_processName;
    private IDfId m_workflowId;
    private IDfId m_workitemId;
    private String m_actName;
    private int m_actSeqno;
    private String m_performerName;
    private IDfTime m_creationDateUTC;
    private IDfTime m_completeDateUTC;
    private int m_taskPriority;
    private int m_userTime;
    private double m_userCost;
    private int m_wqFlag;
    private String m_wqName;
    private String m_wqDocProfile;
    private int m_totalDuration;	 // total duration of workitem
    private int m_dormantDuration; // dormant duration of workitem
    private int m_activeDuration; // active duration of workitem
    private int m_pausedDuration; // paused duration of workitem
    private int m_completeState;  // state when ended 
    private int m_completeAction; // action when ended 

    private IDfTime m_activeStartTime;  // when the workitem last changed to active status
    private IDfTime m_dormantStartTime; // when the workitem last changed to dormant status
  
    public CompletedWorkitem() {
        m_processId        = DfId.DF_NULLID;
        m_processName      = "";
        m_workflowId       = DfId.DF_NULLID;
        m_workitemId       = DfId.DF_NULLID;
        m_actName          = "";
        // -1 never equals a sequence number of 0 or more, so activity-level changes skip a
        // workitem that has not been started.
        m_actSeqno         = -1;
        m_performerName    = "";
        m_creationDateUTC  = DfTime.DF_NULLDATE;
        m_completeDateUTC  = DfTime.DF_NULLDATE;
        m_taskPriority     = 0;
        m_userTime         = 0;
        m_userCost         = 0.0;
        m_wqFlag           = 0;
        m_wqName           = "";
        m_wqDocProfile     = "";
        m_totalDuration    = 0;
        m_dormantDuration  = 0;
        m_activeDuration   = 0;
        m_pausedDuration   = 0;
        // -1 is not a valid row index. dm_startedworkitem must set WISTA_DORMANT before
        // changeWorkitemState is called.
        m_completeState    = -1;
        m_completeAction   = -1;
  
        m_activeStartTime  = DfTime.DF_NULLDATE;
        m_dormantStartTime = DfTime.DF_NULLDATE;
    }

    public int getActSeqno() {
        return m_actSeqno;
    }

    public IDfId getWorkitemId() {
        return m_workitemId;
    }
  
    public int getUserTime() {
        return m_userTime;
    }

    public double getUserCost() {
        return m_userCost;
    }

    /**
     * Update workitem duration based on its previous state and the new state,
     * then change its current state to new state according to the state transition
     * table.
     *
     * @param action  workitem action (one of the WIACT_ values)
     * @param workflow_completed true if its workflow has finished
     * @param change_time_utc the workitem action time in UTC
     * @param s IDfSession
     */
    public void changeWorkitemState(int action, boolean workflow_completed, 
                IDfTime change_time_utc, IDfSession s) throws DfException {
        // The current state must be 0 to 6 and the action 0 to 7. Any other value goes outside the
        // table.
        int old_state = m_completeState;
        // The workitem was finished already, no state change required.
        if (old_state == WISTA_FINISHED) {
            return;
        }
    
        // Get the new workitem state
        int new_state = RUNTIME_STATE[old_state][action];
        // state changed
        if (new_state != WISTA_NOOP) {
            m_completeState = new_state;
        }
    
        // Example: dormant since 10 and acquired at 30. Dormant gains 20 and the active interval
        // starts at 30.
        if (old_state == WISTA_DORMANT) {
            m_dormantDuration += WorkflowUtil.timeDiff(m_dormantStartTime, change_time_utc);
            m_dormantStartTime = change_time_utc;
        }
        if (new_state == WISTA_DORMANT) {
            m_dormantStartTime = change_time_utc;
        }
  
        // record the active duration
        if (old_state == WISTA_ACQUIRED) {
            m_activeDuration += WorkflowUtil.timeDiff(m_activeStartTime, change_time_utc);
            m_activeStartTime = change_time_utc;
        }
        if (new_state == WISTA_ACQUIRED) {
            m_activeStartTime = change_time_utc;
        }
  
        // final state change, workitem finished
        if ((new_state == WISTA_FINISHED) || workflow_completed) {
            m_completeDateUTC = change_time_utc;
            m_totalDuration   = WorkflowUtil.timeDiff(m_creationDateUTC, m_completeDateUTC); 
            m_pausedDuration  = m_totalDuration - m_activeDuration - m_dormantDuration;
        }
    }
    
    /**
     * Process a row of dm_event/workflow_stats collection of a workitem
     * instance.
     *
     * @param s IDfSession
     * @param c DfCollection
     * @param event dm_event event name
     */
    public void processAuditTrail(IDfSession s, IDfCollection c, String event) throws Exception {
        
	    if (event.equals("dm_startedworkitem")) {
            // Process workitem, activity and process Id, name
            m_processId        = c.getId("audited_obj_id");
            m_processName      = c.getString("object_name");
            m_workflowId       = c.getId("id_1");
            m_workitemId       = c.getId("id_2");
            m_actName          = c.getString("string_2");
            m_actSeqno         = c.getInt("string_1");
            m_creationDateUTC  = c.getTime("time_stamp_utc");
            // The first dormant interval begins when the workitem is created.
            m_dormantStartTime = m_creationDateUTC;
            m_completeState    = WISTA_DORMANT;
            parseString3ForStartedWorkitem(c.getString("string_3"));

        } else if (event.equals("dm_selectedworkitem")) {
            m_performerName = c.getString("user_name");
            changeWorkitemState(WIACT_ACQUIRE, false, c.getTime("time_stamp_utc"), s);
        
        } else if (event.equals("dm_delegatedworkitem")) {
            // The workitem was reassigned to someone else
            changeWorkitemState(WIACT_REASSIGN, false, c.getTime("time_stamp_utc"), s);

        } else if (event.equals("dm_pauseworkitem")) {
            changeWorkitemState(WIACT_PAUSE, false, c.getTime("time_stamp_utc"), s);

        } else if (event.equals("dm_resumeworkitem")) {
            changeWorkitemState(WIACT_RESUME, false, c.getTime("time_stamp_utc"), s);

        } else if (event.equals("dm_changepriorityworkitem")) {
            m_taskPriority = c.getInt("string_5");

        } else if (event.equals("dm_setoutputport")) {
            // once rejected, the workitem complete action is kept
            if (m_completeAction == REJECT) 
                return;
            String actName    = c.getString("string_2");
            String outputPort = c.getString("string_3");
            m_completeAction = getCompleteAction(s, m_processId, actName, outputPort);

        } else if (event.equals("dm_completedworkitem")) {
            changeWorkitemState(WIACT_COMPLETE, false, c.getTime("time_stamp_utc"), s);
            // This parse runs after the state change, so its values are applied whether or not the
            // state moved.
            parseString3ForCompletedWorkitem(c.getString("string_3"));

        } else if (event.equals("dm_pseudocompletedworkitem")) {
            changeWorkitemState(WIACT_PSEUDOCOMPLETE, false, 
                                    c.getTime("time_stamp_utc"), s);
        }

    }

    /** get attribute values out of the dm_event.string_3 attribute 
        when the dm_startedworkitem event happens */
    private void parseString3ForStartedWorkitem(String string3) {
        // A null or blank string leaves the constructor defaults in place.
        if (string3 == null) {
            return;
        }
        string3 = string3.trim();
        if (string3.length() <= 0) {
            return;
        }

        try {
            // Get workitem task priority, workitem (work)queue name, 
            // workitem document profile name
            // Arg string string3 sample:
            //  r_priority=%d,a_wq_name="%s",a_wq_doc_profile="%s"
            for ( ; ; ) {
                // r_priority
                String temp = "r_priority=";
                // The prefix is skipped by its length and is not checked. Example:
                // r_priority=5,a_wq_name="Q",a_wq_doc_profile="P" gives priority 5, queue Q and
                // profile P. The last character, the closing quote, is dropped.
                int pos1 = temp.length();
                temp = ",a_wq_name=\"";
                int pos2 = string3.indexOf(temp);
                m_taskPriority = Integer.parseInt(string3.substring(pos1, pos2));
                pos1 = pos2 + temp.length();
                // a_wq_name
                temp = "\",a_wq_doc_profile=\"";
                pos2 = string3.indexOf(temp);
                m_wqName = string3.substring(pos1, pos2);
                pos1 = pos2 + temp.length();
                // a_wq_doc_profile
                pos2 = string3.length() - 1;
                m_wqDocProfile = string3.substring(pos1, pos2);
                break;
            }
        } catch (Exception e) {}
    }

    /** get attribute values out of the dm_event.string_3 attribute 
        when the dm_completedworkitem event happens */
    private void parseString3ForCompletedWorkitem(String string3) {
        if (string3 == null) {
            return;
        }

        string3 = string3.trim();
        if (string3.length() <= 0) {
            return;
        }

        try {
            // string sample: 
            //  user_time=%d,user_cost=%f,a_wq_name="%s",a_wq_flag=%d,a_wq_doc_profile="%s"
            for ( ; ; ) {
                // user_time
                String temp = "user_time=";
                // Example:
                // user_time=12,user_cost=3.5,a_wq_name="Q",a_wq_flag=1,a_wq_doc_profile="P" gives
                // time 12, cost 3.5, queue Q, flag 1 and profile P. A failure part way through
                // keeps the fields already set.
                int pos1 = temp.length();
                temp = ",user_cost=";
                int pos2 = string3.indexOf(temp);
                m_userTime = Integer.parseInt(string3.substring(pos1, pos2));
                pos1 = pos2 + temp.length();
                // user_cost
                temp = ",a_wq_name=\"";
                pos2 = string3.indexOf(temp);
                m_userCost = Double.parseDouble(string3.substring(pos1, pos2));
                pos1 = pos2 + temp.length();
                // a_wq_name
                temp = "\",a_wq_flag=";
                pos2 = string3.indexOf(temp);
                m_wqName = string3.substring(pos1, pos2);
                pos1 = pos2 + temp.length();
                // a_wq_flag
                temp = ",a_wq_doc_profile=\"";
                pos2 = string3.indexOf(temp);
                m_wqFlag = Integer.parseInt(string3.substring(pos1, pos2));
                pos1 = pos2 + temp.length();
                // a_wq_doc_profile
                pos2 = string3.length() - 1;
                m_wqDocProfile = string3.substring(pos1, pos2);
                break;
            }
        } catch (Exception e) {}
    }
  
    /*
     * Check whether a workitem moves downstream or upstream (re-do).
     * If the destination port of the matching link is an input port,
     * the workitem moved downstream; if it is a revert port, it moved
     * upstream.
     * @param processId id of a process object
     * @param sourceAct source activity name where workitem was performed
     * @param sourcePort output port selected on source activity
     * @return forward, reject (re-do) or unknown
     */
    private int getCompleteAction(IDfSession s, IDfId processId, 
                String sourceAct, String sourcePort) {
        int index = -1;
        try {
            IDfProcess processObj = (IDfProcess)s.getObjectByQualification(
                            "dm_process where r_object_id = '" + processId.getId() + "'");
            if (processObj == null) {
                return UNKNOWN;
            }
            
            // Check whether the process is a distribution process
            String specialAppStr = processObj.getSpecialApp();
            String processName   = processObj.getObjectName();
            // The initiator step of a matching distribution process always counts as forward,
            // without looking at its links.
            if (specialAppStr != null && specialAppStr.startsWith("distribution") &&
                    processName != null && processName.startsWith("dmSendToList3") && 
                    processName.indexOf("RI") >= 0 && sourceAct.startsWith("Start_") &&
                    sourceAct.endsWith("_initiator")) {
                // Distribution always moves downstream
                return FORWARD;
            }

            int linkCnt = processObj.getProcessLinkCount();
            for (int i = 0; i < linkCnt; i++) {
                // The first matching link whose destination port is INPUT or REVERT decides the
                // result. If no matching link resolves, the result is UNKNOWN.
                if (processObj.getLinkSrcActivity(i).equals(sourceAct) &&
                        processObj.getLinkSrcPort(i).equals(sourcePort)) {
                    // The source activity and port match, get
                    // the destination port on the destination activity
                    String destAct  = processObj.getLinkDestActivity(i);
                    String destPort = processObj.getLinkDestPort(i);

                    // Get the activity id
                    index = processObj.findString("r_act_name", destAct);
                    IDfId destActId = processObj.getActivityDefId(index); 

                    IDfActivity destActObj = (IDfActivity)s.getObjectByQualification(
                                    "dm_activity where r_object_id = '" + destActId.getId() + "'");
                    if (destActObj == null) {
                        return UNKNOWN;
                    }
                    index = destActObj.findString("r_port_name", destPort);
                    if (index < 0) {
                        return UNKNOWN;
                    } else if (destActObj.getPortType(index).equalsIgnoreCase("INPUT")) {
                        return FORWARD;
                    } else if (destActObj.getPortType(index).equalsIgnoreCase("REVERT")) {
                        return REJECT;
                    }
                }
            }
            return UNKNOWN;
        } catch (DfException e) {
            // Any repository error gives UNKNOWN instead of stopping the workflow's processing.
            return UNKNOWN;
        }            
    }
  
    public void saveObject(IDfSession sess) throws DfException {   
        if (sess == null) {
            throw new DfException("Null session");
        }
        IDfPersistentObject persistObj = sess.newObject(COMPLETED_WORKITEM_TYPENAME);
        persistObj.setId("process_id", m_processId);
        persistObj.setString("process_name", m_processName);
        persistObj.setId("workflow_id", m_workflowId);
        persistObj.setId("workitem_id", m_workitemId);
        persistObj.setString("act_name", m_actName);
        persistObj.setInt("act_seqno", m_actSeqno);
        persistObj.setString("performer_name", m_performerName);
        persistObj.setTime("creation_date_utc", m_creationDateUTC);
        persistObj.setTime("complete_date_utc", m_completeDateUTC);
        persistObj.setInt("task_priority", m_taskPriority);
        persistObj.setInt("user_time", m_userTime);
        persistObj.setDouble("user_cost", m_userCost);
        persistObj.setInt("wq_flag", m_wqFlag);
        persistObj.setString("wq_name", m_wqName);
        persistObj.setString("wq_doc_profile", m_wqDocProfile);
        persistObj.setInt("total_duration", m_totalDuration);
        persistObj.setInt("dormant_duration", m_dormantDuration);
        persistObj.setInt("active_duration", m_activeDuration);
        persistObj.setInt("paused_duration", m_pausedDuration);
        persistObj.setInt("complete_state", m_completeState);
        persistObj.setInt("complete_action", m_completeAction);
        persistObj.save();
    }
}
