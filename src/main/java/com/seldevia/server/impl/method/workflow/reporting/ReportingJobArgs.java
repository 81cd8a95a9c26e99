package com.seldevia.server.impl.method.workflow.reporting;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.methodserver.DfMethodArgumentException;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.DfStandardJobArguments;

/**
 * Holds the standard job arguments plus queueperson and window_interval for the reporting job.
 */
public class ReportingJobArgs extends DfStandardJobArguments
{
    public static final String QUEUE_PERSON = "queueperson";
    public static final String WINDOW_INTERVAL = "window_interval";

	////////////////////////////////////////////////////////////////////////////////////////////////

    /** queue person argument value */
    private final String m_queuePerson;

    /** look back window to generate report */
    private final Integer m_windowInterval;
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    public ReportingJobArgs(DfMethodArgumentManager mam) throws ReportingJobException, DfMethodArgumentException, DfException
    {
        // The standard arguments are read first. Only then are the custom ones read from the same
        // manager.
        super(mam);

        m_queuePerson = mam.getString(QUEUE_PERSON);
        m_windowInterval = mam.getInt(WINDOW_INTERVAL);

        if (m_windowInterval == null)
            throw new ReportingJobException(WINDOW_INTERVAL + " must be provided.");

        // The bounds are inclusive, so both 0 and 123456 are accepted.
        if (m_windowInterval != null && (m_windowInterval > 123456 || m_windowInterval < 0))
            throw new ReportingJobException(WINDOW_INTERVAL + " must be between 0 and 123456.");
 
        // This runs after every custom argument has been read. Any other argument name makes
        // construction fail.
        mam.checkForUnsupportedArguments();
    }
    

    /**
     * Returns String representation of this custom job arguments along with standard arguments.
     *
     * @return Returns String representation of this custom job arguments along with standard arguments.
     * @see com.seldevia.fc.methodserver.DfStandardJobArguments#toString()
     */
    @Override
    public String toString()
    {
        final String EOL = System.getProperty("line.separator");

        final StringBuffer sb = new StringBuffer();
        sb.append(ReportingJobArgs.class.getSimpleName());
        sb.append(":");
        sb.append(EOL);
        sb.append("(");
        sb.append(super.toString());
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
        return sb.toString();
    }


    /**
     * Returns value of QUEUE_PERSON argument.
     *
     * @return Value of QUEUE_PERSON argument.
     */
    public String getQueuePerson()
    {
        return m_queuePerson;
    }


    /**
     * Returns value of WINDOW_INTERVAL argument.
     *
     * @return Value of WINDOW_INTERVAL argument.
     */
    public Integer getWindowInterval()
    {
        return m_windowInterval;
    }


}
