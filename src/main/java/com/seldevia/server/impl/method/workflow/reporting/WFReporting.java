package com.seldevia.server.impl.method.workflow.reporting;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.IDfMethod;
import com.seldevia.server.impl.method.common.SessionManagerManager;
import com.seldevia.server.impl.method.report.IReportWriter;
import com.seldevia.server.impl.method.report.ReportFactory;
import com.seldevia.server.impl.method.workflow.WorkflowUtil;

import java.io.PrintWriter;
import java.util.Map;

/**
 * Generate dmc_completed_workflow objects for completed workflows by scanning
 * the audit trails. Works in the following ways: 
 *  1. Retrieve the job (dm_job) arguments, including the cutoff_time_utc value.
 * 	2. Construct a query to retrieve all of the relevant audit trails of finished or aborted workflows.
 * 	3. Scan the audit trails grouped by workflow (id_1) and accumulate the data of each workflow
 * 	   into a CompletedWorkflow.
 * 	4. Continue until all of the audit trails have been processed.
 * 	5. If a dm_finishworkflow or dm_abortworkflow audit trail was processed during this run, update
 *     the dm_job.method_data with cutoff_time_utc (set to time_stamp_utc of the last such audit trail)
 *     so that the next run will only collect workflows whose finish or abort audit trail has a
 *     time_stamp_utc not earlier than this value.
 */
public class WFReporting implements IDfMethod {

	/**
	 * method_data is read as a cutoff only when it begins with exactly this text.
	 */
	private static final String CUTOFF_PREFIX="cutoff_time_utc=";
	private IReportWriter m_reportWriter;
	
	/**
	 * Execute the report job, called by DMS
	 */
	public int execute(Map args, PrintWriter writer) throws Exception{
		ReportingJobArgs jobArgs = new ReportingJobArgs(new DfMethodArgumentManager(args));
		String docbase = jobArgs.getDocbaseName();
		String user    = jobArgs.getUserName();
		int methodTraceLevel = jobArgs.getMethodTraceLevel();
		IDfId jobId = jobArgs.getJobId();
		
		// Get report writer
		try {
			ReportFactory reportFactory = new ReportFactory();
			m_reportWriter = reportFactory.getReport(docbase, user, "", methodTraceLevel , jobId, writer);
			m_reportWriter.emitLineToReport("---------------------------------------");
			m_reportWriter.emitLineToReport(jobArgs.toString());
			m_reportWriter.emitLineToReport("---------------------------------------");
		}
		catch (Exception e) {
			// The factory can fail before a writer exists, and then there is nowhere to report the
			// error.
			if (m_reportWriter != null) {
				m_reportWriter.emitLine("Failed to generate job report. Error: " + e.getMessage());
				m_reportWriter.close();
			}
			throw e;
		}
		
		// Get session
		IDfSession session = null;
		try {
			session = SessionManagerManager.getSession(docbase, user, null, null);
			process(session, jobId);
			m_reportWriter.closeOut(true);
		} catch (Exception e) {
			m_reportWriter.emitLineToReport("Error happened while processing job. Error: " + e.getMessage());
			m_reportWriter.closeOut(false);
		} finally {
			if (m_reportWriter != null) {
				m_reportWriter.close();
			}
			if (session != null) {
				SessionManagerManager.release(session);
			}
		}
		// Returns 0 even when processing failed; the outcome is recorded only through closeOut.
		return 0;
	}

	/**
	 * Processes workflow audit trails and saves the completion data into dmc_completed_workflow objects 
	 */
	public void process(IDfSession session, IDfId jobId) throws Exception {
        IDfId curId = null;
        IDfId newId = null;
        String event = null;
        CompletedWorkflow workflow = new CompletedWorkflow(m_reportWriter);
        
        m_reportWriter.emitLine("Retrieving cutoff_time_utc value from method_data of the dm_job object...");
        String oldCutoffTimeUTCStr = null;
        String newCutoffTimeUTCStr = null;
        try {
        	oldCutoffTimeUTCStr = getJobCutoffTimeUTC(session, jobId);
        	m_reportWriter.emitLineToReport("Current cutoff_time_utc of the job is: " + oldCutoffTimeUTCStr);
        } catch (DfException e) {
        	throw new DfException("Failed to retrieve cutoff_time_utc from dm_job.method_data.\n" + e.getMessage());
        }

        m_reportWriter.emitLine("Composing query to collect audit trails...");
        String query = null;
        try {
        	query = getQueryString(oldCutoffTimeUTCStr);
        	m_reportWriter.emitLineToReport("The query used to collect audit trails is:");
        	m_reportWriter.emitLineToReport(query);
        } catch (DfException e) {
        	throw new DfException("Failed to compose query to collect audit trails.\n" + e.getMessage());
        }

        m_reportWriter.emitLine("Executing query ...");
        IDfCollection collection = null;
        try {
        	collection = WorkflowUtil.execQuery(session, query, IDfQuery.DF_QUERY);
        } catch (DfException e) {
        	throw new DfException("Failed to execute query to collect audit trails.\n" + e.getMessage());
        }

        m_reportWriter.emitLine("Starting loop to process audit trails...");
        try {
            while ( collection.next() ) {
                event = collection.getString("event_name");
                newId = collection.getId("id_1");
                // A new group starts whenever id_1 differs from the previous row. One
                // CompletedWorkflow is reused, and each workflow is bracketed by beginProcessing
                // and endProcessing.
                if (curId == null || curId.compareTo(newId) != 0 )  {
                    if (curId != null) {
                        workflow.endProcessing(session);
                    }
                    curId = newId;
                    workflow.beginProcessing(session, curId);
                }
                if (event.equals("dm_finishworkflow")||event.equals("dm_abortworkflow")) {
                    // This pattern must match the one passed to DATE() in getQueryString, or the
                    // stored cutoff will not parse back on the next run.
                    newCutoffTimeUTCStr = collection.getTime("time_stamp_utc").asString("yyyy/mm/dd hh:mi:ss");
                }
                workflow.process(session, collection);
            }

            // Closes the final group, which has no following id change to close it.
            workflow.endProcessing(session);
            m_reportWriter.emitLine("Ending loop to process audit trails...");

        } finally {
        	if (collection != null) {
        		collection.close();
        	}
        	
        	m_reportWriter.emitLineToReport("------------------");
        	m_reportWriter.emitLineToReport("Total number of dmc_completed_workflow object created during this run: " + workflow.getCount());
        	m_reportWriter.emitLineToReport("The new cutoff_time_utc value is: " + newCutoffTimeUTCStr);
        	
            // When no finish or abort row was read, method_data is left as it was.
            
            // The cutoff is written even when the loop stopped on an exception, as long as a
            // finish or abort row was read first. An unchanged value is not saved again.
            if (newCutoffTimeUTCStr != null && (oldCutoffTimeUTCStr == null || !oldCutoffTimeUTCStr.equals(newCutoffTimeUTCStr))) {
            	m_reportWriter.emitLine("Updating 'method_data' of the dm_job object to: " + CUTOFF_PREFIX + newCutoffTimeUTCStr);
            	updateJobCutoffTimeUTC(session, jobId, newCutoffTimeUTCStr);
            }
        }
    }
	
	/**
	 * Composes a query to collect all of the relevant audit trails 
	 */
    private static String getQueryString(String cutoffTimeUTCStr) throws DfException {
    	
        StringBuffer sb = new StringBuffer();
        
        sb.append("select b.event_name, b.user_name, b.audited_obj_id, b.object_name, b.time_stamp_utc, ");
        sb.append("b.string_1, b.string_2, b.string_3, b.string_4, b.string_5, ");
        sb.append("b.id_1, b.id_2, b.id_3, b.id_4, b.id_5 ");
        sb.append("from dm_audittrail a, dm_audittrail b ");
        // Alias a picks workflows that have a finish or abort event; alias b returns every audit
        // row of those workflows.
        sb.append("where a.event_name in ('dm_finishworkflow','dm_abortworkflow') ");
        sb.append("and a.id_1 = b.id_1 ");
        sb.append("and b.audit_version > 1 ");
        
        if (!WorkflowUtil.isNull(cutoffTimeUTCStr)) {
            // The comparison is inclusive, so workflows finished exactly at the stored cutoff are
            // collected again on the next run.
            sb.append("and a.time_stamp_utc >= DATE(");
            sb.append("'");
            // Double single quotes so the stored value cannot break out of the DQL literal
            sb.append(cutoffTimeUTCStr.replace("'", "''"));
            sb.append("', '");
            sb.append("yyyy/mm/dd hh:mi:ss");
            sb.append("') ");
        }
        
        // Sorting on a.time_stamp_utc first makes the cutoff left after the loop the latest finish
        // or abort seen. b.id_1 keeps each workflow's rows adjacent for the grouping in process(),
        // and the last two keys fix the row order within one workflow.
        sb.append("order by a.time_stamp_utc asc, b.id_1, b.time_stamp_utc asc, b.r_object_id asc");
        
        return sb.toString();
    }

    /**
     * Extract cutoff_time_utc value from dm_job.method_data
     */
    private static String getJobCutoffTimeUTC (IDfSession session, IDfId jobId) throws DfException {

    	String methodData = "";
    	IDfPersistentObject jobObj = session.getObject(jobId);
    	
    	if (jobObj != null) {
    		methodData = jobObj.getString("method_data");
    	}

    	// A missing job, an empty method_data or text without the prefix all yield null, and the
    	// query then has no time filter.
    	if ( WorkflowUtil.isNull(methodData) || !methodData.startsWith(CUTOFF_PREFIX)) {
    		return null;
    	}
    	
    	// The value is everything after the 16-character prefix.
    	return methodData.substring(CUTOFF_PREFIX.length());
    }
	
    /**
     * Update dm_job.method_data with a new cutoff_time_utc value
     */
    private static void updateJobCutoffTimeUTC (IDfSession session, IDfId jobId, String newCutoffTime) {
    	
    	// Replaces the whole method_data value, not only the cutoff part.
    	String methodData = CUTOFF_PREFIX + newCutoffTime;
		
    	// A failed load or save is ignored, so the next run starts again from the old cutoff.
    	try {
			IDfPersistentObject jobObj = session.getObject(jobId);
			jobObj.setString("method_data", methodData);
			jobObj.save();
		} catch (DfException e) {
		}		
    }

    /**
     * Runs the job from the command line
     */
	public static void main(String[] args) throws Exception {
		WFReporting jt = new WFReporting();
		jt.execute(DfMethodArgumentManager.getArgumentsFromCommandLine(args), new PrintWriter(System.out));
	}
}
