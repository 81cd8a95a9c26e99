/*
 * Reads the method arguments for a job sequence run: the standard job arguments from the
 * superclass, plus job_sequence, dcf, skip and domain_name. The check for unsupported arguments
 * comes last, after every supported name has been read. getArgMap turns the parsed values back
 * into a name-keyed map, and toString gives a diagnostic dump.
 */
package com.seldevia.server.impl.method.jobSequence;

import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.methodserver.DfMethodArgumentException;
import com.seldevia.fc.methodserver.DfStandardJobArguments;
import com.seldevia.fc.methodserver.IDfMethodArgumentManager;

import java.util.Map;
import java.util.TreeMap;

public class JobSequenceJobArgs extends DfStandardJobArguments {

    public static final String JOB_SEQUENCE = "job_sequence";

    public static final String DCF = "dcf";

    public static final String SKIP = "skip";

    public static final String DOMAIN_NAME = "domain_name";
    
    private final String m_jobSequenceName;

    private final IDfId[] m_skip;

    private final String m_dcf;

    private final String m_domainName;

    JobSequenceJobArgs(IDfMethodArgumentManager mam) throws DfMethodArgumentException {
        super(mam);
        m_jobSequenceName = mam.getString(JOB_SEQUENCE);
        // job_sequence is the only one of the four extra arguments that must be present; getString
        // returning null means it was not given.
        if (m_jobSequenceName == null) {
            throw DfMethodArgumentException.missingArgument(JOB_SEQUENCE);
        }

        m_dcf = mam.getString(DCF);

        // The skip list can be null, and toString and getArgMap both handle that case separately.
        m_skip = mam.getIdList(SKIP);

        m_domainName = mam.getString(DOMAIN_NAME);

        mam.checkForUnsupportedArguments();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("JobSequenceJobArgs: ");
        sb.append("StandardArgs:");
        sb.append("(");
        sb.append(super.toString());
        sb.append(")");
        sb.append(" jobSequenceName=");
        sb.append(m_jobSequenceName);
        sb.append(" dcf");
        sb.append(m_dcf);
        if (m_skip == null) {
            sb.append(" skip=null");
        } else {
            sb.append(" skip:");
            for (int ix=0; ix<m_skip.length; ix++) {
                sb.append(" [");
                sb.append(ix);
                sb.append("]=");
                sb.append(m_skip[ix]);
            }
        }
        return sb.toString();
    }

    public String getDcf() {
        return m_dcf;
    }

    public IDfId[] getSkip() {
        return m_skip;
    }

    public String getJobSequenceName() {
        return m_jobSequenceName;
    }

    public String getDomainName() {
        return m_domainName;
    }

    /**
     * Returns the arguments as a map keyed by argument name, in the form
     * that DfMethodArgumentManager can parse.
     */
    public Map getArgMap() {
        // A TreeMap keeps the keys sorted by argument name; absent optional values are stored as
        // null entries.
        Map result = new TreeMap();
        result.put("docbase_name", getDocbaseName());
        result.put("user_name", getUserName());
        result.put("job_id", getJobId().getId());
        // The trace level is stored as an Integer, while every other entry is a String or null.
        result.put("method_trace_level", new Integer(getMethodTraceLevel()));

        result.put(JOB_SEQUENCE, m_jobSequenceName);

        result.put(DCF, m_dcf);

        result.put(DOMAIN_NAME, m_domainName);

        // A null skip list stays a null value, so it is told apart from an empty list, which
        // becomes "".
        if (m_skip == null) {
            result.put(SKIP, null);
        } else {
            // The ids are joined with commas and no spaces, e.g. ids X and Y give "X,Y", using
            // each IDfId's toString.
            StringBuffer sb = new StringBuffer();
            for (int ix=0; ix<m_skip.length; ix++) {
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(m_skip[ix]);
            }
            result.put(SKIP, sb.toString());
        }

        return result;
    }

}
