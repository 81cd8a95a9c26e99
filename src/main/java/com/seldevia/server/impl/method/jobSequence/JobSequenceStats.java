/*
 * Counts job outcomes for a job sequence and keeps a flag telling whether any count has changed
 * since resetNeedsFlush() was last called. Each increment method sets the flag, so a caller can
 * check needsFlush(), write the counts out, and then call resetNeedsFlush(). report() puts all
 * five counters on one line.
 */
package com.seldevia.server.impl.method.jobSequence;

public class JobSequenceStats  {
	/**
	 * This starts as true, so a new instance reports that it needs a flush even before any count
	 * changes.
	 */
	private boolean m_needsFlush = true;
	private int m_jobsStarted;
	private int m_jobsSucceeded;
	private int m_jobsRetried;
	private int m_jobsFailed;
	private int m_jobsSkipped;



	void incStarted() {
		m_needsFlush = true;
		++m_jobsStarted;
	}

	void incSucceed() {
		m_needsFlush = true;
		++m_jobsSucceeded;
	}

	void incRetried() {
		m_needsFlush = true;
		++m_jobsRetried;
	}

	void incFailed() {
		m_needsFlush = true;
		++m_jobsFailed;
	}

	void incSkipped() {
		m_needsFlush = true;
		++m_jobsSkipped;
	}

	JobSequenceStats() {

	}

	/**
	 * @return Returns the jobsFailed.
	 */
	public int getJobsFailed() {
		return m_jobsFailed;
	}

	/**
	 * @return Returns the jobsRetried.
	 */
	public int getJobsRetried() {
		return m_jobsRetried;
	}

	/**
	 * @return Returns the jobsStarted.
	 */
	public int getJobsStarted() {
		return m_jobsStarted;

	}

	/**
	 * @return Returns the jobsSucceeded.
	 */
	public int getJobsSucceeded() {
		return m_jobsSucceeded;
	}

	/**
	 * @return Returns the jobsSkipped.
	 */
	public int getJobsSkipped() {
		return m_jobsSkipped;
	}

	public boolean needsFlush() {
		return m_needsFlush;
	}

	/**
	 * Only this method clears the flag, and the next increment sets it again.
	 */
	public void resetNeedsFlush() {
		m_needsFlush = false;
	}

	public String report() {
		return "jobs started: " + m_jobsStarted + " succeeded: "
				+ m_jobsSucceeded + " retried: " + m_jobsRetried
				+ " skipped: " + m_jobsSkipped + " failed: " + m_jobsFailed;
	}

}
