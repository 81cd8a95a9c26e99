/*
 * Parses and checks the arguments of the PriorityAging job on top of the standard job arguments.
 * The constructor reads three job-specific values, requires window_interval to be present and in
 * range, and then rejects unsupported arguments. The getters feed the job, and toString supplies
 * the argument summary written to its report.
 */
package com.seldevia.server.impl.method.workflow.qm;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.methodserver.DfMethodArgumentException;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.DfStandardJobArguments;

public class PriorityAgingJobArgs extends DfStandardJobArguments {
	public static final String QUEUE_PERSON = "queueperson"; //$NON-NLS-1$
	public static final String WINDOW_INTERVAL = "window_interval"; //$NON-NLS-1$
	public static final String INCLUDE_SUSPENDED_TASKS = "include_suspended_tasks"; //$NON-NLS-1$

	private final String m_queuePerson;
	private final Integer m_windowInterval;
	private final Boolean m_includeSuspendedTasks;

	public PriorityAgingJobArgs(DfMethodArgumentManager mam) throws DfMethodArgumentException, DfException {
		super(mam);

		// Arguments retrieved successfully - store them as properties of this instance
		m_queuePerson = mam.getString(QUEUE_PERSON);
		// window_interval is required and must lie from 0 to 123456 inclusive: 0 and 123456 are
		// accepted, -1 and 123457 throw.
		m_windowInterval = mam.getInt(WINDOW_INTERVAL);
		m_includeSuspendedTasks = mam.getBoolean(INCLUDE_SUSPENDED_TASKS);
		
		if (m_windowInterval == null)
			throw new DfException(WINDOW_INTERVAL + " must be provided.");
		else if (m_windowInterval != null && (m_windowInterval.intValue() > 123456 || m_windowInterval.intValue() < 0))
			throw new DfException(WINDOW_INTERVAL + " must be between 0 and 123456.");
		
		// Runs last, after both this class and the superclass have read their arguments.
		mam.checkForUnsupportedArguments();
	}

	/**
	 * Create a string describing the values of all the arguments passed to the
	 * associated job instance.
	 *
	 * @return a string describing the values for all the arguments
	 */
	@Override
	public String toString() {
		// Uses the platform line separator, so the report's line breaks follow the host system.
		String EOL = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		sb.append("PriorityAging Job Arguments:"); //$NON-NLS-1$
		sb.append(EOL);
		sb.append("("); //$NON-NLS-1$
		sb.append(super.toString());
		sb.append(")"); //$NON-NLS-1$
		
		sb.append(EOL);
		sb.append(QUEUE_PERSON);
		sb.append("=");
		sb.append(getQueuePerson());

		sb.append(EOL);
		sb.append(WINDOW_INTERVAL);
		sb.append("=");
		sb.append(getWindowInterval());

		sb.append(EOL);
		sb.append(INCLUDE_SUSPENDED_TASKS);
		sb.append("=");
		sb.append(getIncludedSuspendedTasks());
		sb.append(EOL);

		return sb.toString();
	}

	public String getQueuePerson() {
		return m_queuePerson;
	}

	public Integer getWindowInterval() {
		return m_windowInterval;
	}

	/**
	 * An absent argument is stored as null and read as true, so suspended tasks are included
	 * unless the argument is set otherwise.
	 */
	public boolean getIncludedSuspendedTasks() {
		if (m_includeSuspendedTasks == null)
			return true;
		return m_includeSuspendedTasks.booleanValue();
	}
}
