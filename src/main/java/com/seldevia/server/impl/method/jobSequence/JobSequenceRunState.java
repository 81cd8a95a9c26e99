/*
 * Typesafe enumeration of the three run states written to the job's a_current_status; setJobStats
 * builds the message as getTag plus " - " plus the stats report, for example "running - ...".
 */
package com.seldevia.server.impl.method.jobSequence;

public class JobSequenceRunState {

    public static final JobSequenceRunState RUNNING = new JobSequenceRunState("running");

    public static final JobSequenceRunState FAILED = new JobSequenceRunState("failed");

    public static final JobSequenceRunState SUCCEED = new JobSequenceRunState("succeeded");
    
    private final String m_tag;

    private JobSequenceRunState(String tag) {
        m_tag = tag;
    }

    String getTag() {
        return m_tag;
    }

    public String toString() {
        return "JobSequenceRunState: tag="+m_tag;
    }
    
}
