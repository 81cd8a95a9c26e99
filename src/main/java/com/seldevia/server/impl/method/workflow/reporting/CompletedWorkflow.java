package com.seldevia.server.impl.method.workflow.reporting;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.server.impl.method.report.IReportWriter;
import com.seldevia.server.impl.method.workflow.WorkflowUtil;

import java.util.HashMap;
import java.util.Iterator;

/*
 * An instance of class <code>CompletedWorkflow</code> represents the
 * process/workflow information of a completed workflow instance. This 
 * instance also contains a set of dmc_completed_workitem objects for
 * the completed workflow instance.
 **/
public class CompletedWorkflow {    

    /** Document type name */
    public static final String COMPLETED_WORKFLOW_TYPENAME = "dmc_completed_workflow";
    
    /** Indicate the workflow has been finished */
    private final static int WORKFLOW_FINISHED = 0;
	
    /** Indicate the workflow has been aborted */
    private final static int WORKFLOW_ABORTED = 1;
	
    /** Perform the halt workitem action */
    private final static int ACT_HALT = 0;

    /** Perform the resume workitem action */
    private final static int ACT_RESUME = 1;  
    
    /** Which process this workflow came from */
    private IDfId m_processId;
    
    /** Which process this workflow came from */
    private String m_processName; 
    
    /** Corresponding workflow */
    private IDfId m_workflowId;

    /** Corresponding workflow */
    private String m_workflowName; 
    
    /** Who started the workflow */
    private String m_creatorName;
    
    /** Who owns the workflow */
    private String m_supervisorName;
    
    /** When the workflow started  */
    private IDfTime m_startDateUTC;
    
    /** When the workflow ended */
    private IDfTime m_completeDateUTC;
    
    /** How the workflow ended [finished/aborted] */
    private int m_completeType;
    
    /** The total duration of the workflow performance */
    private int m_totalDuration;
    
    /** The active duration of the workflow performance */
    private int m_activeDuration;
    
    /** The paused duration of the workflow performance */
    private int m_pausedDuration;
    
    /** The DocApp component id */
    private IDfId m_componentId;
    
    /** The DocApp component name */
    private String m_componentName;
    
    /** Whether to continue processing a workflow */
    private boolean m_isValid;
    
    /** A hash map containing dmc_completed_workitem objects of a workflow, key is workitem id */
    private HashMap m_compWitems;
	
    /** When the workflow last changed to active status */
    private IDfTime m_activeStartTime;

    /** Report writer */
    private IReportWriter m_reportWriter;

    /**
     * Constructor
     */
    public CompletedWorkflow(IReportWriter reportWriter) {
        // The map is created only here and reused for every workflow this instance handles.
        // endProcessing clears it rather than replacing it.
        m_reportWriter = reportWriter;
    	init();
    	m_compWitems = new HashMap();
    }

    /**
     * Keep track of the number of completed workflow objects
     * created based on audit trails processed at each execution
     * of the job.
     */
    private int m_count = 0;
    /**
     * The count grows with every workflow saved through this instance and is never reset, so it
     * covers one whole job run.
     */
    public int getCount() {
        return m_count;
    }
    private void incrementCount() {
        m_count++;
    }

    /**
     * Called before processing audit trails of a workflow
	 *
     * @param s session
     * @param workflowId workflow id
     */
    public void beginProcessing(IDfSession s, IDfId workflowId) throws DfException {
        // Always call this before any process() call for a workflow. If the lookup throws a
        // DfException, the valid flag is cleared and the exception is passed on.
        try {
            // Check whether to process audit trails of this workflow
            // If the completed_workflow object of this workflow already
            // exists, skip processing its audit trails 
            IDfPersistentObject w = s.getObjectByQualification(
  		                    COMPLETED_WORKFLOW_TYPENAME + " where workflow_id = '" +
            	            workflowId + "'");
            // A null result means no dmc_completed_workflow exists yet for this workflow id.
            // Otherwise every process() and endProcessing() call does nothing until the next
            // beginProcessing, so a re-run cannot save the same workflow twice.
            if (w == null) {
	            m_reportWriter.emitLineToReport("-- Begin processing audit trails of workflow " +
	      	                workflowId.getId());
	            setValid(true);
            } else {
	            m_reportWriter.emitLineToReport("\n-- Skip processing " + workflowId.getId() 
	      		        + " because the " + COMPLETED_WORKFLOW_TYPENAME + " object already exists.\n");
	            setValid(false);
            }
        } catch (DfException e) {
            setValid(false);
            throw e;
        }
    }

    /**
     * Called after processing audit trails of a workflow.
	 *
     * @param s session
     */
    public void endProcessing(IDfSession s) throws DfException {
        // A skipped workflow saves nothing and leaves the collected state as it is.
        if (!isValid()) {
            return;
        }
 
        // Save the completed_workflow and completed_workitem
        // objects to repository
        saveObjects(s);

        // This must stay after saveObjects and before init(). Saving reads the fields and the map,
        // and init() resets m_workflowId to DF_NULLID.
        m_reportWriter.emitLineToReport("-- Finish processing audit trails of workflow " + 
               m_workflowId.getId());
        m_reportWriter.emitLineToReport("");

        // Reset attributes of this instance of completed_workflow
        init();

        // Delete all completed_workitem objects of this completed_workflow
        // Those objects have been saved to repository. 
        m_compWitems.clear();
        
        // Set task status to invalid when finish processing the task
        setValid(false);
    }

    /**
     * Process a row of dm_event/workflow_stats collection
     * of a workflow instance. 
	 *
     * @param s IDfSession
     * @param c DfCollection
     */
    public void process(IDfSession s, IDfCollection c) throws Exception {

        if (!isValid()) {
            return;
        }
        // Rows are handled in the order the collection returns them. Start, halt and resume times
        // are only correct if that order follows time_stamp_utc.
        String event = c.getString("event_name");

        if (event.equals("dm_createworkflow")) {
            m_processId = c.getId("audited_obj_id");
            m_processName = c.getString("object_name");
            m_workflowId = c.getId("id_1");
            m_workflowName = c.getString("string_5");
            m_creatorName = c.getString("user_name");
            m_supervisorName = c.getString("string_4");
            
        } else if (event.equals("dm_changeworkflowsupervisor")) {
            m_supervisorName = c.getString("string_4");

        } else if (event.equals("dm_addpackage")) {
        	// The first DocApp package added to a workflow 
        	// is the workflow component package
            if (m_componentId.compareTo(DfId.DF_NULLID) == 0) {
                m_componentId = c.getId("id_5");
                m_componentName = c.getString("string_3");
            }
          
        } else if (event.equals("dm_startworkflow")) {
            // The start time also opens the first active interval.
            m_startDateUTC = m_activeStartTime = 
                    c.getTime("time_stamp_utc");
                    
        } else if (event.equals("dm_finishworkflow") || event.equals("dm_abortworkflow")) {
            m_completeDateUTC = c.getTime("time_stamp_utc");
            m_completeType = event.equals("dm_finishworkflow") ? WORKFLOW_FINISHED 
                : WORKFLOW_ABORTED;

            // Example: started at 0, halted at 100 (active 100), resumed at 160, aborted at 200.
            // Active adds 40 to reach 140, total is 200 and paused is 60, all in timeDiff units.
            m_totalDuration   = WorkflowUtil.timeDiff(m_startDateUTC, m_completeDateUTC);	
            m_activeDuration += WorkflowUtil.timeDiff(m_activeStartTime, m_completeDateUTC);
            m_pausedDuration  =  m_totalDuration - m_activeDuration;
			
            // If the workflow was aborted, halt all its workitems
            // and close them out.
            if (event.equals("dm_abortworkflow")) {
                // Aborted workitems are closed at the abort time. Finished workflows close theirs
                // later, in saveObjects, at the complete date.
                changeActState(ACT_HALT, -1, true, c.getTime("time_stamp_utc"), s);
            }

        } else if (event.equals("dm_changestateworkflow")) {
	        String prev_state = c.getString("string_3");
	        String new_state  = c.getString("string_4");
	        IDfTime time_stamp_utc = c.getTime("time_stamp_utc");
	        if (prev_state.equals("running") && new_state.equals("halted")) {
		        // Halting closes the open active interval. DF_NULLDATE marks that no active
		        // interval is open.
		        m_activeDuration += WorkflowUtil.timeDiff(m_activeStartTime, time_stamp_utc);
		        m_activeStartTime = DfTime.DF_NULLDATE;
		        // If the workflow was halted, halt all its workitems.
		        changeActState(ACT_HALT, -1, false, c.getTime("time_stamp_utc"), s);
	        } else if (prev_state.equals("halted") && new_state.equals("running")) {
		        m_activeStartTime = time_stamp_utc;
		        // If the workflow was resumed, resume its halted workitems.
		        changeActState(ACT_RESUME, -1, false, c.getTime("time_stamp_utc"), s);		
            } else if (prev_state.equals("running") && new_state.equals("running")) {
                // Restart workflow event is handled like a create workflow event
                // In that case, reset the objects, and start again.
                m_reportWriter.emitLineToReport("The workflow was restarted, reset" +  
			    	            " its attributes and clear up its workitems...");
    	        // A restart starts every duration again from the restart time. Workitems gathered
    	        // before it are dropped. Rows for their ids are then ignored unless a new
    	        // dm_startedworkitem arrives.
    	        m_activeStartTime = time_stamp_utc;
    	        m_startDateUTC = time_stamp_utc;
    	        m_activeDuration = 0;
    	        m_componentId = DfId.DF_NULLID;
    	        m_componentName = "";
    	        m_compWitems.clear();
            }
            
        } else if (event.equals("dm_changestateactivity")) {
	        String prev_state = c.getString("string_3");
	        String new_state  = c.getString("string_4");
	        // Only catch the interested activity state change event
	        int act_action = -1;
	        // Only these four transitions reach the workitems, and "failed" is handled like
	        // "halted". Any other activity state change leaves them as they are.
	        if (prev_state.equals("active") && new_state.equals("halted")) {
                act_action = ACT_HALT;
            } else if (prev_state.equals("halted") && new_state.equals("active")) {
                act_action = ACT_RESUME;
            } else if (prev_state.equals("active") && new_state.equals("failed")) {
                act_action = ACT_HALT;
            } else if (prev_state.equals("failed") && new_state.equals("active")) {
                act_action = ACT_RESUME;
            }
            if (act_action > -1) {
		        // If an activity was halted or resumed, need to change 
                // state of all its workitems. 
                changeActState(act_action, c.getInt("string_1"), false, 
                    	            c.getTime("time_stamp_utc"), s);
            }
            
        } else {
	        // Process the events of workitems 
	        IDfId witem_id = c.getId("id_2");
	        // Rows with no workitem id carry nothing for a workitem and are ignored.
	        if (witem_id.equals(DfId.DF_NULLID))
		        return;
		
            CompletedWorkitem compWitem = null;		
	        // dm_startedworkitem event records workitem creation information
	        if (event.equals("dm_startedworkitem")) {
    	        // Start a new workitem
    	        compWitem = new CompletedWorkitem();
	    	    // A repeated dm_startedworkitem for the same id replaces the earlier entry and
	    	    // discards what it had collected.
	    	    m_compWitems.put(witem_id, compWitem);
            } else {
	            compWitem = (CompletedWorkitem)m_compWitems.get(witem_id);
            }
	        // Rows for a workitem whose dm_startedworkitem was never seen (or was cleared by a
	        // restart) are dropped.
	        if (compWitem != null) {
	            // Process the event
			    compWitem.processAuditTrail(s, c, event);
        	}
        }
    }

    /**
     * Change state of workitems belonging to an activity or the 
     * whole workflow (act_seq = -1) when the activity/workflow 
     * gets halted or resumed.
     *
     * @param action  ACT_HALT or ACT_RESUME
     * @param act_seq the activity containing the workitems to be changed
     *        if it is -1, means that all workitems of the workflow 
     * @param workflow_completed the workflow was finished/aborted already
     * @param change_time_utc the workitem action time in UTC
     * @param s session
     */ 
    private void changeActState(int action, int act_seq,
                boolean workflow_completed, IDfTime change_time_utc, IDfSession s) throws DfException {
        // act_seq -1 selects every workitem. Workitems already finished are left unchanged,
        // because changeWorkitemState returns early for them.
        Iterator it = m_compWitems.values().iterator();
        while (it.hasNext()) {
            CompletedWorkitem cwi = (CompletedWorkitem)it.next();
            if (act_seq >= 0) {
                // only for completed workitems belong to this activity
                if (cwi.getActSeqno() != act_seq) 
                    continue;
            }
            if (action == ACT_HALT) { 
                cwi.changeWorkitemState(CompletedWorkitem.WIACT_HALT, 
                                workflow_completed, change_time_utc, s);
            } else if (action == ACT_RESUME) {
                // Resume is sent as WIACT_START. In the workitem table that is the only action
                // that takes a halted state back to the state it was halted from.
                cwi.changeWorkitemState(CompletedWorkitem.WIACT_START, 
                                workflow_completed, change_time_utc, s);
            }
        }
    }
    	
    /**
     * Set the processing status of the task. 
	 *
     * @param valid whether to process audit trails
     */
    private void setValid(boolean valid) {
        m_isValid = valid;
    }
	
    /**
     * Return the status of the task.
     * @return boolean true if the task should be processed
     */
    private boolean isValid() {
        return m_isValid;
    }

    /**
     * Reset the attributes of this instance
     */
    private void init() {
        m_workflowId      = DfId.DF_NULLID;
        m_workflowName    = "";
        m_creatorName     = "";
        m_supervisorName  = "";
        m_startDateUTC    = DfTime.DF_NULLDATE;
        m_completeDateUTC = DfTime.DF_NULLDATE;
        m_completeType    = -1;
        m_totalDuration   = 0;
        m_activeDuration  = 0;
        m_pausedDuration  = 0;
        m_componentId     = DfId.DF_NULLID; 
        m_componentName   = "";
        m_activeStartTime = DfTime.DF_NULLDATE;
    }

    /**
     * Save collected workflow/task performance statistics to repository.
	 *
     * @param sess IDfSession
     */
    private void saveObjects(IDfSession sess) throws DfException {
        
        // These totals are the sums over every workitem in the map and are stored on the workflow
        // object.
        int totalUserTime = 0; 
        double totalUserCost = 0.0;
  
        // Save dmc_completed_workitems objects, collecting their time 
        // and cost
        Iterator it = m_compWitems.values().iterator();
        while (it.hasNext()) {
            CompletedWorkitem cwi = (CompletedWorkitem)it.next();
            // If the workflow was finished, halt all its remaining
            // workitems and close them out
            if (m_completeType == WORKFLOW_FINISHED) {
                cwi.changeWorkitemState(CompletedWorkitem.WIACT_HALT, 
                                true, m_completeDateUTC, sess);
            }
            // Workitems are saved before the workflow object. If any save throws, no workflow
            // object is created and the count is not increased.
            cwi.saveObject(sess);
			totalUserTime += cwi.getUserTime();
			totalUserCost += cwi.getUserCost();
	        m_reportWriter.emitLineToReport("save dmc_completed_workitem (workitem_id:" + 
		        cwi.getWorkitemId().getId() + ")");
            cwi = null;
        } 

        // Save dmc_completed_workflow object of this workflow
        IDfPersistentObject persistObj = sess.newObject(COMPLETED_WORKFLOW_TYPENAME);
   
        persistObj.setId("process_id", m_processId);
        persistObj.setString("process_name", m_processName);
        persistObj.setId("workflow_id", m_workflowId);
        persistObj.setString("workflow_name", m_workflowName);
        persistObj.setString("creator_name", m_creatorName);
        persistObj.setString("supervisor_name", m_supervisorName);
        persistObj.setTime("start_date_utc", m_startDateUTC);
        persistObj.setTime("complete_date_utc", m_completeDateUTC);
        persistObj.setInt("complete_type", m_completeType);
        persistObj.setInt("total_duration", m_totalDuration);
        persistObj.setInt("active_duration", m_activeDuration);
        persistObj.setInt("paused_duration", m_pausedDuration);
        persistObj.setId("component_id", m_componentId);
        persistObj.setString("component_name", m_componentName);
       	persistObj.setInt("total_user_time", totalUserTime);
       	persistObj.setDouble("total_user_cost", totalUserCost);
        persistObj.save();
    
        // Keep track of the number of completed workflow objects
        // created during a job execution.
        incrementCount();
 
        m_reportWriter.emitLineToReport("Save " + COMPLETED_WORKFLOW_TYPENAME + 
	            " (workflow_id:" + m_workflowId.getId() + ")");
    }
}
