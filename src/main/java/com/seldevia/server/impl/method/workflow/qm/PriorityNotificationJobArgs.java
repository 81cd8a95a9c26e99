/*
 * Parses the priority job's arguments. The superclass reads the standard job arguments, then this
 * class reads the required, range-checked window_interval and the optional queueperson that
 * overrides the recipient. toString formats everything for the report header.
 */
package com.seldevia.server.impl.method.workflow.qm;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.methodserver.DfMethodArgumentException;
import com.seldevia.fc.methodserver.DfMethodArgumentManager;
import com.seldevia.fc.methodserver.DfStandardJobArguments;

/**
 * Arguments of the PriorityNotification job.
 */
public class PriorityNotificationJobArgs extends DfStandardJobArguments
{
    public static final String WINDOW_INTERVAL = "window_interval";

    public static final String QUEUE_PERSON = "queueperson";

    private final Integer m_windowInterval;

    private final String m_queuePerson;

    public PriorityNotificationJobArgs(DfMethodArgumentManager mam)
            throws DfMethodArgumentException, DfException
    {
        super(mam);

        // A missing window_interval throws. Accepted values run from 0 to 123456 inclusive, so
        // 123456 passes while 123457 and -1 are rejected with a DfException.
        m_windowInterval = mam.getInt(WINDOW_INTERVAL);
        m_queuePerson = mam.getString(QUEUE_PERSON);

        if (m_windowInterval == null)
            throw new DfException(WINDOW_INTERVAL + " must be provided.");

        if (m_windowInterval != null &&
                (m_windowInterval > 123456 || m_windowInterval < 0))
        {
            throw new DfException(WINDOW_INTERVAL + " must be between 0 and 123456.");
        }

        // Runs last, once the superclass and both job-specific arguments have been read.
        mam.checkForUnsupportedArguments();
    }

    @Override
    public String toString()
    {
        // Lines end with the platform separator; an absent queueperson prints as queueperson=null.
        String EOL = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer();

        sb.append("PriorityNotification Job Arguments:");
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

    public String getQueuePerson()
    {
        return m_queuePerson;
    }

    public Integer getWindowInterval()
    {
        return m_windowInterval;
    }
}
