/*
 * Checked exception for job-sequence failures, built through static factory methods named after
 * each failure case. Each factory formats the ids and names into a readable message, and two of
 * them also keep an underlying cause. The constructors are private, so code outside this class
 * gets instances only through these factories.
 */
package com.seldevia.server.impl.method.jobSequence;

import com.seldevia.fc.common.IDfId;

public class JobSequenceException extends Exception {

    /**
     * Raised by JobSequence.initializeWaitFor when a predecessor id has no entry in the job map
     * read from dm_job_sequence.
     */
    static final JobSequenceException predecessorNotInSequence(IDfId predecessorId, IDfId jobId, String jobSequenceName) {
        return new JobSequenceException("Job predecessor '" + predecessorId + "' for job '" + jobId +
                "' is not in job sequence '" + jobSequenceName + "'.");
    }

    /** Note: The predecessor is repeated. There are two occurrences of the predecessor in the
     * list of predecessors for the job.
     */
    static final JobSequenceException predecessorRepeated(IDfId predecessorId, IDfId jobId, String jobSequenceName) {
        return new JobSequenceException("Job predecessor '" + predecessorId + "' repeated " +
                "for job '" + jobId + "' in job sequence '" + jobSequenceName + "'.");
    }

    /**
     * JobSequence.run wraps any exception that is not already a JobSequenceException with this
     * one, keeping the original as the cause so its stack trace is not lost.
     */
    static final JobSequenceException jobSequenceFailed(Throwable why) {
        return new JobSequenceException("Job sequence failed.", why);
    }

    /**
     * Thrown by ckRunFailed once nothing is running and at least one job has failed, so the
     * message names no job ids.
     */
    static final JobSequenceException jobsFailed() {
        return new JobSequenceException("Jobs Failed.");
    }

    /**
     * The message carries both the docbase id and the full object id of the job, taken from the
     * same IDfId.
     */
    static final JobSequenceException jobFailed(IDfId jobId, Throwable why) {
        return new JobSequenceException("Job Failed. docbaseId=' " + jobId.getDocbaseId() + "' jobId='" + jobId.getId() + "'.", why);
    }

    /**
     * Raised by initializeSkipMap when a skip id is not one of the jobs in the sequence.
     */
    static final JobSequenceException skippedJobNotInSequence(IDfId skipId) {
        return new JobSequenceException("Skipped job '" + skipId + "' is not in the job sequence.");
    }

    /**
     * Raised by verifySkipDepends: a skipped job whose predecessor is not also skipped would leave
     * the run lists inconsistent.
     */
    static final JobSequenceException skippedJobButNotPredecessor(IDfId skipId, IDfId predecessorId) {
        return new JobSequenceException("Skipped job '" + skipId + "'" +
                " but not its predecessor '" + predecessorId + "'.");
    }

    static final JobSequenceException runningJobNotSupported(String docbaseName, IDfId jobId) {
        return new JobSequenceException("Job sequence failed because job '" + jobId.getId() +
            "' in docbase '" + docbaseName + "' is running.");
    }

    static final JobSequenceException activeJobNotSupported(String docbaseName, IDfId jobId) {
        return new JobSequenceException("Job sequence failed because job '" + jobId.getId() +
            "' in docbase '" + docbaseName + "' is active (is_inactive!=F).");
    }

    /**
     * Thrown by JobSequence.get when the sequence query returns no rows.
     */
    static final JobSequenceException jobSequenceNotFound(String jobSequenceName) {
        return new JobSequenceException("Unable to find the job sequence named '" +
            jobSequenceName + "'.");
    }

    static final JobSequenceException jobNotFound(IDfId jobId) {
        return new JobSequenceException("Job '" + jobId.getId() + "' not found.");
    }

    /**
     * Thrown by getJobDetailsFromDocbase when a row's job_id is not a valid object id.
     */
    static final JobSequenceException invalidId(IDfId jobId) {
        return new JobSequenceException("Invalid Object Id '" + jobId.getId() + "'.");
    }

    static final JobSequenceException notAJobId(IDfId id) {
        return new JobSequenceException("Id '" + id.getId() + "' does not refer to a dm_job.");
    }

    /**
     * idList is the comma-joined ids of the waiting jobs that ckRunFailed collects when nothing is
     * running or ready but jobs are still waiting.
     */
    static final JobSequenceException jobCycle(String idList) {
        return new JobSequenceException("Job sequence failed because it contains " +
                "jobs that depend on each other and cannot run - " +
                "(" + idList + ").");
    }

    static final JobSequenceException jobMethodNotFound(IDfId jobId) {
        return new JobSequenceException("Method for job '" + jobId.getId() + "' not found.");
    }

    private JobSequenceException(String m) {
        super(m);
    }

    private JobSequenceException(String m, Throwable cause) {
        super(m, cause);
    }

}
