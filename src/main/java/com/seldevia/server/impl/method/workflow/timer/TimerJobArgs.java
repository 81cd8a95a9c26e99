/*
 * Reads and checks the workflow timer job's arguments on top of the standard job arguments.
 * window_interval is required and must lie in 0..123456, queueperson is passed through as given,
 * and max_timer_threads falls back to 10. All checks run once in the constructor, so a built
 * object always holds an in-range window interval and a positive thread count; toString renders
 * the values for the job report.
 */
package com.seldevia.server.impl.method.workflow.timer;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.methodserver.DfMethodArgumentException;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.DfStandardJobArguments;

/**
 * Job Argument holder for the workflow timer jobs
 */
public class TimerJobArgs extends DfStandardJobArguments {

	public static final String WINDOW_INTERVAL = "window_interval";
	public static final String QUEUE_PERSON = "queueperson";
	public static final String MAX_TIMER_THREADS = "max_timer_threads";

	private final Integer m_windowInterval;
	private final String m_queuePerson;
	private Integer m_maxTimerThreads;

	public TimerJobArgs(DfMethodArgumentManager mam) throws DfMethodArgumentException, DfException {
		super(mam);

		m_windowInterval = mam.getInt(WINDOW_INTERVAL);
		m_queuePerson = mam.getString(QUEUE_PERSON);
		m_maxTimerThreads = mam.getInt(MAX_TIMER_THREADS);

		// A missing window_interval fails here, before the range check below.
		if ( m_windowInterval == null )
			throw new DfException("window_interval must be provided.");

		// Both ends are inclusive: 0 and 123456 pass, -1 and 123457 throw.
		if ( m_windowInterval != null && ( m_windowInterval.intValue() > 123456 || m_windowInterval.intValue() < 0 )) {
			throw new DfException("window_interval must be between 0 and 123456.");
		}

		// An omitted, zero or negative value becomes 10, e.g. -3 gives 10 while 4 stays 4.
		if ( m_maxTimerThreads == null || m_maxTimerThreads.intValue() <= 0)
			m_maxTimerThreads = new Integer(10);

		// Called last, after every argument this class reads has been taken from the manager.
		mam.checkForUnsupportedArguments();
	}

	@Override
	public String toString() {

		String EOL = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();

		sb.append("WfmsTimer Job Arguments:");
		sb.append(EOL);
		sb.append("(");
		sb.append( super.toString() );
		sb.append(")");
		sb.append(EOL);
		sb.append(QUEUE_PERSON);
		sb.append("=");
		sb.append(m_queuePerson);
		sb.append(EOL);
		sb.append(WINDOW_INTERVAL);
		sb.append("=");
		sb.append(m_windowInterval);
		sb.append(EOL);
		sb.append(MAX_TIMER_THREADS);
		sb.append("=");
		sb.append(m_maxTimerThreads);
		sb.append(EOL);

		return sb.toString();
	}

	public String getQueuePerson(){
		return m_queuePerson;
	}

	public Integer getWindowInterval(){
		return m_windowInterval;
	}

	/**
	 * Never null after construction, because the constructor replaces null with 10.
	 */
	public Integer getMaxThreadCount(){
		return m_maxTimerThreads;
	}

}
