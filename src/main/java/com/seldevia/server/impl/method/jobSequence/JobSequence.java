package com.seldevia.server.impl.method.jobSequence;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.server.impl.method.common.SessionManagerManager;
import com.seldevia.server.impl.method.docbaseConnectionFile.DocbaseConnectionFile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Runs the jobs of one dm_job_sequence in dependency order. A job moves from waiting to ready once
 * all its predecessors are done, ready jobs are started, and a polling loop follows the running
 * ones. Every map is keyed by job id, and each job sits in exactly one of waiting, ready, running,
 * done or failed.
 */
public class JobSequence {

    /**
     * Data structure that tracks the status of the entire job sequence.
     * When this code creates an object the structure contains all of the
     * jobs in the sequence.
     */
    private final String m_jobSequenceName;
    private final Map m_waiting;   // The jobs that are not yet ready to run.
    private final Map m_ready;    // The jobs that are ready to run but haven't started.
    private final Map m_running;  // Jobs that have been started (but aren't done).
    /**
     * Holds the skipped jobs and the jobs that completed successfully.
     */
    private final Map m_done;
    /**
     * Once this is non-empty, the run is aborted as soon as nothing is left running.
     */
    private final Map m_failed;

    /**
     * The map of the jobs that were specified as the "skip" jobs. Skipped jobs
     * are put straight into the done list and are pre-completed, so the jobs
     * that wait for them are notified as if they had run. All predecessors of
     * a skipped job must be skipped as well.
     */
    private final Map m_skipMap;

    private final JobSequenceStats m_stats;

    private final JobSequenceJobArgs m_jobArgs;

    /**
     * The query text is split into a prefix and a postfix so that the
     * job sequence name can be embedded between the enclosing single ticks.
     */
    private static final String GET_SEQ_QUERY_1 =
    "select" +
    " r_object_id" +
    ",job_id" +
    ",predecessor_id" +
    ",job_docbase_name" +
    ",job_login_user_name" +
    ",job_login_domain" +
    " from dm_job_sequence" +
    " where object_name = '";
    private static final String GET_SEQ_QUERY_2 = "'";

    /**
     * Loads all rows of the named sequence. The collection is closed before the session is
     * released. No matching row throws jobSequenceNotFound.
     */
    static JobSequence get(JobSequenceJobArgs jsja) throws Exception {
        String jobSequenceName = jsja.getJobSequenceName();
        IDfSession s = SessionManagerManager.getSession(
            jsja.getDocbaseName(), jsja.getUserName(), jsja.getDomainName());
        JobSequence sequence;
        try {
            Map m = new HashMap();
            // escape single ticks so the name stays a DQL string literal
            IDfCollection c = execQuery(s, GET_SEQ_QUERY_1 + jobSequenceName.replace("'", "''") + GET_SEQ_QUERY_2);
            try {
                getJobDetailsFromDocbase(c, m);
                if (m.size() == 0)
                    throw JobSequenceException.jobSequenceNotFound(jobSequenceName);
                sequence = new JobSequence(jobSequenceName, m, jsja);
            } finally {
                c.close();
            }
        } finally {
            SessionManagerManager.release(s);
        }
        return sequence;
    }

    /**
     * The order of these steps matters. The skip map must exist before the run lists are built.
     * The waitingForMe sets must be filled before skipped jobs are pre-completed. Skip
     * dependencies are verified before any skipped job is completed.
     */
    JobSequence(String jobSequenceName, Map m, JobSequenceJobArgs jsjs) throws Exception {
        m_jobSequenceName = jobSequenceName;
        m_waiting = new HashMap();
        m_ready   = new HashMap();
        m_running = new HashMap();
        m_done    = new HashMap();
        m_failed  = new HashMap();
        m_skipMap = new HashMap();
        m_stats   = new JobSequenceStats();
        m_jobArgs = jsjs;
        initializeSkipMap(m);
        initializeWaitFor(m);
        verifySkipDepends(m);
        initializeRunLists(m);
    }

    /**
     * foreach job m compute the set of jobs that are waitingForMe
     */
    private void initializeWaitFor(Map m) throws Exception {
        Iterator it = m.values().iterator();
        while (it.hasNext()) {
            AJobSequenceJob j = (AJobSequenceJob) it.next();
            IDfId jobId = j.getJobId();
            IDfId[] predecessorIds = j.getPredecessorIds();
            for (int ix=0; ix<predecessorIds.length; ix++) {
                // A predecessor must itself be a row of this sequence, or the dependent job could
                // never become ready.
                AJobSequenceJob p = (AJobSequenceJob) m.get(predecessorIds[ix]);
                if (p == null) {
                    throw JobSequenceException.predecessorNotInSequence(predecessorIds[ix], j.getJobId(), m_jobSequenceName);
                }
                p.addWaitingForMe(jobId, m_jobSequenceName);
            }
        }
    }

    private void initializeSkipMap(Map m) throws Exception {
        IDfId[] skipIds = m_jobArgs.getSkip();
        for (int ix=0; ix<skipIds.length; ix++) {
            AJobSequenceJob skipJob = (AJobSequenceJob) m.get(skipIds[ix]);
            if (skipJob == null)
                throw JobSequenceException.skippedJobNotInSequence(skipIds[ix]);
            m_skipMap.put(skipIds[ix], skipJob);
        }
    }

    /**
     * Make sure that if a job is being skipped that so are its predecessors.
     */
    private void verifySkipDepends(Map m) throws Exception {
        Iterator it = m_skipMap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            IDfId skipId = (IDfId) e.getKey();
            AJobSequenceJob skipJob = (AJobSequenceJob) e.getValue();
            IDfId[] predecessors = skipJob.getPredecessorIds();
            for (int ix=0; ix<predecessors.length; ix++) {
                // Each predecessor of a skipped job must also be skipped. Otherwise the
                // predecessor's later completion would have to notify a job that is already done.
                if (m_skipMap.get(predecessors[ix]) == null)
                    throw JobSequenceException.skippedJobButNotPredecessor(skipId, predecessors[ix]);
            }
        }
    }

    /**
     * initialize waiting, done, and readyToRun after taking out skipped jobs.
     * the skippedJobs are pre-completed (so that their waitingForMe are marked
     * as ready to run).
     */
    private void initializeRunLists(Map m) {
        // sort each job into done (skipped), ready or waiting
        Iterator it = m.values().iterator();
        while (it.hasNext()) {
            AJobSequenceJob j = (AJobSequenceJob) it.next();
            IDfId jobId = j.getJobId();
            // Skipped jobs go straight to done, whatever their predecessors, and are never
            // started.
            if (m_skipMap.get(jobId) != null) {
                m_done.put(jobId, j);
                continue;
            }

            if (j.isReadyToRun()) {
                m_ready.put(jobId, j);
            } else {
                m_waiting.put(jobId, j);
            }
        }
        // mark the skippedJobs as done. (This marks the jobs that are waitingForMe.)
        it = m_skipMap.values().iterator();
        // This second pass must follow the sorting pass, because completeJob looks dependents up
        // in m_waiting. Example: A is skipped and B depends only on A. B first lands in waiting,
        // then A's completion moves it to ready.
        while (it.hasNext()) {
            AJobSequenceJob j = (AJobSequenceJob) it.next();
            m_stats.incSkipped();
            completeJob(j, true);
        }
    }

    boolean jobIsSkipped(IDfId id) {
        return (m_skipMap.get(id) != null);
    }
    
    public String toString() {
        return "JobSequence:" +
            " jobSequenceName=" + m_jobSequenceName +
            " waiting=" + m_waiting +
            " ready=" + m_ready +
            " running=" + m_running +
            " done=" + m_done +
            " failed=" + m_failed;
    }

    /**
     * Entry point of the method. Any exception is written to the job's current status, wrapped in
     * JobSequenceException if needed, traced and rethrown. The trace is always closed.
     */
    public static void run(String[] args) throws Exception {
        JobSequence js = null;
        JobSequenceJobArgs jsja = null;
        try {
                Map m = DfMethodArgumentManager.getArgumentsFromCommandLine(args);
                jsja = new JobSequenceJobArgs(new DfMethodArgumentManager(m));
                JobSequenceTrace.get().setTrace(jsja.getDocbaseName(), jsja.getUserName(),
                        jsja.getDomainName(), jsja.getJobId(), jsja.getMethodTraceLevel());
                JobSequenceTrace.get().traceHeader(jsja);
                // Set before get() so the sessions opened afterwards can use this connection info.
                if (jsja.getDcf() != null) {
                    DocbaseConnectionFile  dcf = DocbaseConnectionFile.get(jsja.getDcf());
                    SessionManagerManager.setConnectionInfoProvider(dcf);
                }
                js = get(jsja);
                js.doTheWork();
        } catch (Exception e) {
                // jsja is null when the arguments could not be parsed; js is null when the
                // sequence did not load.
                tryToSetACurrentStatusToFailed(jsja, js);
                JobSequenceException jse = null;
                if (e instanceof JobSequenceException) {
                        jse = (JobSequenceException) e;
                } else {
                        jse = JobSequenceException.jobSequenceFailed(e);
                }
                JobSequenceTrace.get().gotException(jse);
                throw jse;
        } finally {
                JobSequenceTrace.get().close();
        }
    }

    /**
     * Best effort: a failed status update is only traced, so the original exception is the one
     * rethrown. Without parsed arguments there is no job to update.
     */
    private static void tryToSetACurrentStatusToFailed(JobSequenceJobArgs jsja, JobSequence js) {
        try {
            if (jsja != null) {
                if (js == null) {
                    setJobStatusInitializationFailure(jsja);
                } else {
                    js.setJobStats(true, JobSequenceRunState.FAILED);
                }
            }
        } catch (Exception updateJobE) {
            // don't throw just trace
            JobSequenceTrace.get().gotException(updateJobE);
        }
    }

    /**
     * <ol>
     *   <li>init the method_data</li>
     *   <li>ck for running job completions</li>
     *   <li>ck for failed run to quit (or unrunnable state)</li>
     *   <li>test for done</li>
     *   <li>scan ready. Run</li>
     *   <li>set current status</li>
     *   <li>sleep</li>
     * </ol>
     */
    private void doTheWork() throws Exception {
        JobSequenceTrace.get().startJobSequence(m_jobArgs.getJobSequenceName());
        setJobStats(true, JobSequenceRunState.RUNNING);
        Iterator it = m_skipMap.values().iterator();
        while (it.hasNext()) {
            AJobSequenceJob skipJob = (AJobSequenceJob) it.next();
            JobSequenceTrace.get().skipJob(skipJob);
        }
        // method_data lists the ids of done jobs. It starts with the skipped jobs and grows as
        // jobs succeed.
        initJobMethodData();

        // Completions are polled before the failure checks, so a job that just finished counts in
        // this pass. Completing a job can move dependents to ready, and they are started in the
        // same pass.
        while (true) {
            ckForJobCompletions();
            ckRunFailed();
            // Reached only after ckRunFailed passed, so waiting and failed are empty too and every
            // job is done.
            if (isRunComplete()) {
                JobSequenceTrace.get().endJobSequence(m_jobArgs.getJobSequenceName(), true);
                setJobStats(true, JobSequenceRunState.SUCCEED);
                return;
            }
            runReadyJobs();
            // update the a_current_status with the current stats
            // (only written when the stats need a flush).
            setJobStats(false, JobSequenceRunState.RUNNING);
            Thread.sleep(SLEEP_MILLIS);
        }
    }

    private void ckRunFailed() throws Exception {
        // Jobs already running are waited for before the failure is raised.
        if (m_running.isEmpty() && !m_failed.isEmpty()) {
            throw JobSequenceException.jobsFailed();
        }
        // With nothing running or ready, no completion can ever release the waiting jobs, e.g. A
        // waits for B and B waits for A.
        if (m_running.isEmpty() && m_ready.isEmpty() && !m_waiting.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            Iterator it = m_waiting.keySet().iterator();
            while (it.hasNext()) {
                if (sb.length() > 0)
                    sb.append(",");
                IDfId id = (IDfId) it.next();
                sb.append(id.toString());
            }
            throw JobSequenceException.jobCycle(sb.toString());
        }
    }

    private boolean isRunComplete() throws Exception {
        return m_running.isEmpty() && m_ready.isEmpty();
    }

    private void ckForJobCompletions() throws Exception {
        Iterator it = m_running.values().iterator();
        while (it.hasNext()) {
            AJobSequenceJob j = (AJobSequenceJob) it.next();
            IDfId jobId = j.getJobId();
            CompletionStatus js = j.ckComplete();
            if (js == CompletionStatus.SUCCESS) {
                // it.remove keeps the iteration valid; removing through the map while iterating
                // would throw ConcurrentModificationException.
                it.remove();
                m_done.put(jobId, j);
                completeJob(j, false);
                addCompletedJobToJobMethodData(jobId);
                m_stats.incSucceed();
                JobSequenceTrace.get().endJob(j, true);
            } else if (js == CompletionStatus.RETRY) {
                it.remove();
                m_ready.put(jobId, j);
                m_stats.incRetried();
                JobSequenceTrace.get().endJob(j, false);
            } else if (js == CompletionStatus.RUNNING) {
                // keep running
            } else if (js == CompletionStatus.FAILED) {
                it.remove();
                m_failed.put(jobId, j);
                m_stats.incFailed();
                JobSequenceTrace.get().endJob(j, false);
            } else {
                throw new IllegalStateException("js=" + js);
            }
        }
    }

    /**
     * Call notifyDone for the jobs that are waiting for the doneJob
     * and move the ready to run jobs to the ready.
     */
    private void completeJob(AJobSequenceJob doneJob, boolean forSkip) {
        // A dependent of a skipped job is either skipped itself, and ignored here, or still in
        // m_waiting.
        Set s = doneJob.getWaitingForMe();
        IDfId doneJobId = doneJob.getJobId();
        Iterator it = s.iterator();
        while (it.hasNext()) {
            IDfId waitJobId = (IDfId) it.next();
            if (jobIsSkipped(waitJobId)) {
                // running job completions only worry about jobs that
                // aren't skipped.
                if (forSkip)
                    continue;
                if (jobIsSkipped(waitJobId)) {
                    // if (forSkip) then we wouldn't have run the job.
                    // if (!forSkip) then this shouldn't happen because when
                    //    we do the setup we make sure that if you depend on
                    //    a skipped job then you are skipped.
                    throw new IllegalStateException("Skipped job waiting for not skipped job.");
                }
            }
            // A job that is not skipped stays in m_waiting until all its predecessors are done, so
            // it is still there when this one finishes.
            AJobSequenceJob waitJob = (AJobSequenceJob) m_waiting.get(waitJobId);
            waitJob.notifyDone(doneJobId);
            if (waitJob.isReadyToRun()) {
                m_waiting.remove(waitJobId);
                m_ready.put(waitJobId, waitJob);
            }
        }
    }

    private void runReadyJobs() throws Exception {
        // A RETRY leaves the job in ready, so it is tried again on the next pass after the sleep.
        // Every attempt counts as a start.
        Iterator it = m_ready.values().iterator();
        while (it.hasNext()) {
            AJobSequenceJob j = (AJobSequenceJob) it.next();
            IDfId jobId = j.getJobId();
            m_stats.incStarted();
            JobSequenceTrace.get().startJob(j);
            RunStatus rs = j.run();
            if (rs == RunStatus.RUNNING) {
                it.remove();
                m_running.put(jobId, j);
            } else if (rs == RunStatus.RETRY) {
                // leave it in the ready list
                m_stats.incRetried();
                JobSequenceTrace.get().endJob(j, false);
            } else if (rs == RunStatus.FAILED) {
                it.remove();
                m_failed.put(jobId, j);
                m_stats.incFailed();
                JobSequenceTrace.get().endJob(j, false);
            } else {
                throw new IllegalStateException("rs=" + rs);
            }
        }
    }

    private static void setJobStatusInitializationFailure(JobSequenceJobArgs args)
            throws Exception {
        IJobUpdate ju = new IJobUpdate() {
            public void doJobUpdate(IDfPersistentObject j) throws Exception {
                String msg = JobSequenceRunState.FAILED.getTag() + " - initialization failure."; 
                j.setString("a_current_status", msg);
            }
        };
        updateJob(args, ju);
    }

    /**
     * force writes the status even when the stats are unchanged. It is used for the first status,
     * the final status and on failure.
     */
    private void setJobStats(boolean force, JobSequenceRunState runState) throws Exception {
        // make sure to always do the first and last forced status.
        if (!force && !m_stats.needsFlush())
            return;
        // The text is the run state tag, " - ", the stats report and a period, e.g. it starts with
        // "running - ".
        IJobUpdate ju = new IJobUpdate() {
            public void doJobUpdate(IDfPersistentObject j) throws Exception {
                String msg = runState.getTag() + " - " + m_stats.report() + ".";
                j.setString("a_current_status", msg);
            }
        };
        updateJob(m_jobArgs, ju);
        m_stats.resetNeedsFlush();
    }

    private void initJobMethodData() throws Exception {
        IJobUpdate ju = new IJobUpdate() {
            public void doJobUpdate(IDfPersistentObject j) throws Exception {
                // Clears every value, so each run starts from an empty list.
                j.truncate("method_data", 0); // truncate all values
                // only the skipped jobs are done at this point
                if (m_done.size() != m_skipMap.size()) {
                    throw new IllegalStateException("done.size=" + m_done.size() + " skipMap.size()=" + m_skipMap.size());
                }
                Iterator it = m_done.keySet().iterator();
                while (it.hasNext()) {
                    IDfId jid = (IDfId) it.next();
                    j.appendString("method_data", jid.getId());
                }
            }
        };
        updateJob(m_jobArgs, ju);
    }

    private void addCompletedJobToJobMethodData(IDfId donJobId) throws Exception {
        IJobUpdate ju = new IJobUpdate() {
            public void doJobUpdate(IDfPersistentObject j) throws Exception {
                j.appendString("method_data", donJobId.getId());
            }
        };
        updateJob(m_jobArgs, ju);
    }

    /**
     * A null job id means there is no job object, and nothing is written. Otherwise revert drops
     * unsaved local changes and fetch reloads the stored object, so the update is applied to the
     * latest stored version before save.
     */
    private static void updateJob(JobSequenceJobArgs jobArgs, IJobUpdate ju)
            throws Exception {
        IDfId jobId = jobArgs.getJobId();
        if (jobId.isNull()) {
            return;
        }
        IDfSession s = SessionManagerManager.getSession(
            jobArgs.getDocbaseName(), jobArgs.getUserName(),
            jobArgs.getDomainName());
        try {
            IDfPersistentObject j = s.getObject(jobId);
            j.revert();
            j.fetch(null);
            ju.doJobUpdate(j);
            j.save();
        } finally {
            SessionManagerManager.release(s);
        }
    }

    private static IDfCollection execQuery(IDfSession sess, String queryString) throws Exception {
        IDfCollection col = null;
        IDfQuery q = new DfQuery();
        q.setDQL(queryString);
        // Read-only query; the caller must close the returned collection.
        col = q.execute(sess, IDfQuery.DF_READ_QUERY);
        return col;
    }

    /**
     * Reads the rows of the job sequence query and creates an AJobSequenceJob
     * for each row (job id, predecessor ids, docbase name, login user name
     * and login domain).
     * @param col the query result
     * @param m a Map. The key is a job id. The value is the AJobSequenceJob.
     */
    static void getJobDetailsFromDocbase(IDfCollection col, Map m) throws Exception {
        int resItems = 1;
        while (col.next()) {
            IDfId jobId = col.getId("job_id");
            // A single invalid job_id aborts loading the whole sequence.
            if (!jobId.isObjectId()) {
                throw JobSequenceException.invalidId(jobId);
            }
            IDfId[] predecessorIds = null;
            // predecessor_id is a repeating attribute. With no values the array is empty and the
            // job has no predecessors.
            int count = col.getValueCount("predecessor_id");
            predecessorIds = new IDfId[count];
            for (int ix=0; ix<count; ix++) {
                predecessorIds[ix] = col.getRepeatingId("predecessor_id", ix);
            }
            String docbaseName = col.getString("job_docbase_name");
            String jobLoginUserName = col.getString("job_login_user_name");
            String jobLoginDomain = col.getString("job_login_domain");
            AJobSequenceJob jsj = new AJobSequenceJob(docbaseName, jobLoginUserName, jobLoginDomain, jobId, predecessorIds);
            // A repeated job_id replaces the earlier row's job in the map.
            m.put(jobId, jsj);
        }
    }

    /**
     * Pause between passes of the polling loop, in milliseconds.
     */
    public static final long SLEEP_MILLIS = 200;
}
