/*
 * Fixed set of trace event kinds used as a typesafe enumeration: the private constructor means
 * only these six constants exist, so they can be compared by identity, and toString returns the
 * tag text.
 */
package com.seldevia.server.impl.method.jobSequence;

class JobSequenceEvent {

    private final String m_tag;

    static final JobSequenceEvent START     = new JobSequenceEvent("start");
    static final JobSequenceEvent END       = new JobSequenceEvent("end");
    static final JobSequenceEvent START_JOB = new JobSequenceEvent("start job");
    static final JobSequenceEvent END_JOB   = new JobSequenceEvent("end job");
    static final JobSequenceEvent SKIP_JOB  = new JobSequenceEvent("skip job");
    static final JobSequenceEvent ERROR     = new JobSequenceEvent("error");

    private JobSequenceEvent(String tag) {
        m_tag = tag;
    }

    public String toString() {
        return m_tag;
    }
}
