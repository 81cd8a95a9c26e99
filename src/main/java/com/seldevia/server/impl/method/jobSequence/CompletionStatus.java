/*
 * Fixed set of four poll outcomes returned by ckComplete. The private constructor allows no other
 * instances, so callers compare them by identity.
 */
package com.seldevia.server.impl.method.jobSequence;

/**
* Job completion status.
*/

public class CompletionStatus {
    public static final CompletionStatus RUNNING = new CompletionStatus("Running");
    public static final CompletionStatus SUCCESS = new CompletionStatus("Success");
    public static final CompletionStatus RETRY   = new CompletionStatus("Retry");
    public static final CompletionStatus FAILED  = new CompletionStatus("Failed");
    
    private CompletionStatus(String tag) { m_tag = tag; }
    public String toString() { return "JobCompletion: tag=" + m_tag; }
    private String m_tag;
}
