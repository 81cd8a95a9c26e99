/*
 * Tracks one repository job inside a dependency sequence. It holds the job's predecessors, the
 * jobs waiting on it and a retry budget. The constructor loads the job's name and its method's
 * success criteria, and it rejects jobs that look running or are active. A caller feeds notifyDone
 * until isReadyToRun is true, calls run to set run_now, then polls ckComplete until the result is
 * no longer RUNNING. Each repository access opens its own session and releases it in finally. run
 * and ckComplete draw on the same m_retrysRemaining.
 */
package com.seldevia.server.impl.method.jobSequence;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.server.impl.method.common.SessionManagerManager;

import java.util.HashSet;
import java.util.Set;

public class AJobSequenceJob {

    /**
     * The budget covers retries, not attempts, so getAttemptCount ranges from 0 to 3.
     */
    private static final int MAX_RETRYS    = 3;

    AJobSequenceJob(
            String docbase, 
            String jobLoginUserName, 
            String jobLoginDomain, 
            IDfId   jobId, 
            IDfId[] predecessorIds) 
    throws Exception {
        m_jobLoginUserName = jobLoginUserName;
        m_jobLoginDomain   = jobLoginDomain;
        m_docbase          = docbase;
        m_jobId            = jobId;
        m_predecessorIds   = predecessorIds;
        // m_iAmWaitingFor starts as the set of predecessor ids. A duplicated id collapses into one
        // entry, so it needs one notifyDone.
        m_waitingForMe     = new HashSet();
        m_iAmWaitingFor    = new HashSet();
        for (int ix = 0; ix < m_predecessorIds.length; ix++) {
            m_iAmWaitingFor.add(m_predecessorIds[ix]);
        }
        // Runs last because it uses the docbase and login fields set above to open a session.
        extractJobAndMethodInfo();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("AJobSequenceJob");
        sb.append(" docbase="           );sb.append(m_docbase);
        sb.append(" jobLoginUserName=");sb.append(m_jobLoginUserName);
        sb.append(" jobLoginDomain="  );sb.append(m_jobLoginDomain);
        sb.append(" jobId="             );sb.append(m_jobId);
        sb.append(" jobName="           );sb.append(getJobName());
        if (m_predecessorIds == null) {
            sb.append(" predecessorIds=null");
        } else {
            sb.append(" predecessorIds:");
            for (int ix = 0; ix < m_predecessorIds.length; ix++) {
                sb.append(" [");sb.append(ix);sb.append("]="); sb.append(m_predecessorIds[ix]);
            }
        }
        if (m_successReturnCodes == null) {
            sb.append(" successReturnCodes=null");
        } else {
            sb.append("successReturnCodes:");
            for (int ix = 0; ix < m_successReturnCodes.length; ix++) {
                sb.append(" [");sb.append(ix);sb.append("]="); sb.append(m_successReturnCodes[ix]);
            }
        }
        sb.append(" successStatus="  );sb.append(m_successStatus);
        sb.append(" m_waitingForMe=(");sb.append(m_waitingForMe); sb.append(")");
        sb.append(" iAmWaitingFor=(");sb.append(m_iAmWaitingFor); sb.append(")");
        return sb.toString();
    }

    /**
     * Records the reverse dependency edge. The same waiting job added twice throws
     * predecessorRepeated, naming both jobs and the sequence.
     */
    void addWaitingForMe(IDfId waitingJobId, String jobSequenceName) throws Exception {
        if (m_waitingForMe.contains(waitingJobId)) {
            throw JobSequenceException.predecessorRepeated(
                    waitingJobId, 
                    m_jobId,
                    jobSequenceName);
        }
        m_waitingForMe.add(waitingJobId);
    }
    
    /**
     * Each predecessor may be reported once. An id that is unknown or was already removed makes
     * remove return false and raises IllegalStateException.
     */
    void notifyDone(IDfId doneJobId) {
        if (!m_iAmWaitingFor.remove(doneJobId))
            throw new IllegalStateException("Notification for doneJobId=" + doneJobId + " delivered for a job that is not waiting. (" + this + ")");
    }

    /**
     * True right away for a job with no predecessors.
     */
    boolean isReadyToRun() {
        return m_iAmWaitingFor.isEmpty();
    }

    /**
     * Returns the live set, so callers see later additions.
     */
    Set getWaitingForMe() {
        return m_waitingForMe;
    }
    
    IDfId[] getPredecessorIds() {
        return m_predecessorIds;
    }
    
    private void extractJobAndMethodInfo() throws Exception {
        IDfSession session = SessionManagerManager.getSession(
                        m_docbase, 
                        m_jobLoginUserName, 
                        m_jobLoginDomain);
        try {
            IDfSysObject j = fetchJob(session);
            boolean    runNow     = j.getBoolean("run_now");
            IDfTime invDate       = j.getTime(   "a_last_invocation");
            IDfTime lastComplDate = j.getTime(   "a_last_completion");
            String     spcApp     = j.getString( "a_special_app");
            m_jobName             = j.getObjectName();
            boolean    isActive   = !j.getBoolean( "is_inactive");
            // && binds tighter than ||. The job counts as running when run_now is set, when it has
            // been invoked but has no completion time, or when a_special_app is agentexec.
            if (runNow 
                            || !invDate.isNullDate() 
                            && lastComplDate.isNullDate() 
                            || spcApp.equalsIgnoreCase("agentexec")) {
                throw JobSequenceException.runningJobNotSupported(
                                                m_docbase, 
                                                m_jobId);
            }
            // Only jobs with is_inactive set are accepted.
            if (isActive) {
                throw JobSequenceException.activeJobNotSupported( 
                                                m_docbase, 
                                                m_jobId);
            }
            String methodName = j.getString("method_name");
            // Quotes are doubled so the name stays a single DQL string literal
            if (methodName != null) methodName = methodName.replace("'", "''");
            String q = "dm_method where object_name = '" + methodName + "'";
            IDfPersistentObject m  = session.getObjectByQualification(q);
            if (m == null) throw JobSequenceException.jobMethodNotFound(m_jobId);
            // A count of zero leaves m_successReturnCodes null, and isGoodReturnCode then accepts
            // any code.
            int count = m.getValueCount("success_return_codes");
            if (count > 0) {
                m_successReturnCodes = new int[count];
                for (int ix = 0; ix < count; ix++) {
                    m_successReturnCodes[ix] = m.getRepeatingInt("success_return_codes", ix);
                }
            }
            m_successStatus = m.getString("success_status");
            // A blank success_status is stored as null, so ckComplete skips the status comparison.
            if (m_successStatus != null 
                    && m_successStatus.trim().length() == 0) m_successStatus = null;
        } finally {
            SessionManagerManager.release(session);
        }
    }

    /**
     * Reads the job fresh and maps its state to a CompletionStatus. A finished job succeeds only
     * if both the configured status and the configured return codes match.
     */
    CompletionStatus ckComplete() throws Exception {
        IDfSession session = SessionManagerManager.getSession(
                                        m_docbase, 
                                        m_jobLoginUserName, 
                                        m_jobLoginDomain);
        boolean runNow;
        IDfTime invDate;
        IDfTime lastComplDate;
        String     spcApp;
        IDfTime nextContinuation;
        try {
            IDfSysObject j = fetchJob(session);
            runNow            = j.getBoolean("run_now");
            invDate           = j.getTime(   "a_last_invocation");
            lastComplDate     = j.getTime(   "a_last_completion");
            spcApp            = j.getString( "a_special_app");
            m_lastJobStatus   = j.getString( "a_current_status");
            m_lastReturnCode  = j.getInt(    "a_last_return_code");
            m_lastDocumentId  = j.getId(     "a_last_document_id");
            nextContinuation  = j.getTime(   "a_next_continuation");
            // Reset on a good read, so a later failure is traced again.
            m_lastPollFailed  = false;
        } catch (Exception e) {
            // A read failure never consumes a retry.
            if (!m_lastPollFailed) {
                // Arrange that we only trace once.
                m_lastPollFailed = true;
                JobSequenceTrace.get().error(this, "Error reading job");
                JobSequenceTrace.get().gotException(e);
            }
            // Return RUNNING so that we don't retry,
            // either we'll become un-running or we won't.
            return CompletionStatus.RUNNING;
        } finally {
            SessionManagerManager.release(session);
        }
        // The same running test as in extractJobAndMethodInfo.
        if (runNow 
                || !invDate.isNullDate() 
                && lastComplDate.isNullDate() 
                || spcApp.equalsIgnoreCase("agentexec")) {
            return CompletionStatus.RUNNING;
        }
        boolean success = true;
        if (m_successStatus != null && !m_successStatus.equals(m_lastJobStatus)) {
            success = false;
        }
        if (!isGoodReturnCode(m_lastReturnCode)) {
            success = false;
        }
        // Checked before success, so a pending continuation gives FAILED even for a successful
        // run, with no retry.
        if (!nextContinuation.isNullDate()) {
            JobSequenceTrace.get().error(this, "Job continuation not supported");
            return CompletionStatus.FAILED;
        }
        if (success) {
            return CompletionStatus.SUCCESS;
        }
        // With the full budget, three unsuccessful polls return RETRY, leaving 2, 1 and then 0
        // retries. The fourth returns FAILED. Start failures in run draw on the same budget.
        if (m_retrysRemaining == 0) return CompletionStatus.FAILED;
        m_retrysRemaining--;
        return CompletionStatus.RETRY;
    }

    /**
     * A null list accepts every code. Otherwise the code must equal one listed value.
     */
    boolean isGoodReturnCode(int gotCode) {
        if (m_successReturnCodes == null) return true;
        for (int ix = 0; ix < m_successReturnCodes.length; ix++) {
            if (m_successReturnCodes[ix] == gotCode) return true;
        }
        return false;
    }

    /**
     * Starts the job by saving run_now as T and returns RUNNING. ckComplete then finds run_now set
     * and keeps reporting RUNNING until the flag clears.
     */
    RunStatus run() throws Exception {
        IDfSession    session = SessionManagerManager.getSession(
                                m_docbase, 
                                m_jobLoginUserName, 
                                m_jobLoginDomain);
        try {
            IDfSysObject  j       = fetchJob(session);
            j.setString("run_now",  "T");
            j.save();
        } catch (Exception e) {
            JobSequenceTrace.get().error(this, "Error starting job");
            JobSequenceTrace.get().gotException(e);
            // A save failure uses up one retry, and FAILED is returned once none remain.
            if (m_retrysRemaining == 0) return RunStatus.FAILED;
            m_retrysRemaining--;
            return RunStatus.RETRY;
        } finally {
            SessionManagerManager.release(session);
            session = null;
        }
        return RunStatus.RUNNING;
    }

    /**
     * Loads the job by id and checks that its type is dm_job or a subtype of it.
     */
    private IDfSysObject fetchJob(IDfSession s) throws Exception {
        IDfSysObject j = (IDfSysObject) s.getObject(m_jobId);
        if (j == null)   throw JobSequenceException.jobNotFound(m_jobId);
        if (!j.getType().getName().equals("dm_job") && !j.getType().isSubTypeOf("dm_job")) 
            throw JobSequenceException.notAJobId(m_jobId);
        // Unsaved local changes are dropped, and fetch reloads the object, so each poll sees
        // current repository values rather than a cached copy.
        if (j.isDirty()) j.revert();
        // Force refresh
        j.fetch(null);
        return j;
    }

    IDfId getJobId() {
        return m_jobId;
    }

    public String getDocbase() {
        return m_docbase;
    }

    /**
     * Counts retries used, so it stays 0 while the first try is running.
     */
    public int getAttemptCount() {
        return MAX_RETRYS - m_retrysRemaining;
    }

    public int getLastReturnCode() {
        return m_lastReturnCode;
    }

    public String getLastJobStatus() {
        return m_lastJobStatus;
    }

    public IDfId getLastDocumentId() {
        return m_lastDocumentId;
    }

    public String getJobName() {
        // Returns "?" until extractJobAndMethodInfo has read object_name.
        return m_jobName == null ? "?" : m_jobName;
    }
    
    private final String     m_docbase;
    private final String     m_jobLoginUserName;
    private final String     m_jobLoginDomain;
    private final IDfId      m_jobId;
    private final IDfId[]    m_predecessorIds;
    /**
     * Null means any return code counts as success.
     */
    private int[]            m_successReturnCodes;
    private String           m_successStatus;
    private String           m_jobName;
    private int              m_lastReturnCode;
    private String           m_lastJobStatus;
    private IDfId            m_lastDocumentId;
    private final Set        m_waitingForMe;
    private final Set        m_iAmWaitingFor;
    /**
     * Decremented by both run and ckComplete, and never below zero.
     */
    private int              m_retrysRemaining = MAX_RETRYS;
    /**
     * Set by a failed poll so the error is traced once until a poll succeeds.
     */
    private boolean          m_lastPollFailed = false;
}
