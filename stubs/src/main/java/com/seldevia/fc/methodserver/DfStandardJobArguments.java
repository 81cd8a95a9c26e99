/*
 * Stand-in for the method server library: the arguments that the method server gives every job method.
 */
package com.seldevia.fc.methodserver;

import com.seldevia.fc.common.IDfId;

public class DfStandardJobArguments
{
    public static final String DOCBASE_NAME = "docbase_name";
    public static final String USER_NAME = "user_name";
    public static final String JOB_ID = "job_id";
    public static final String METHOD_TRACE_LEVEL = "method_trace_level";

    private final String m_docbaseName;
    private final String m_userName;
    private final IDfId m_jobId;
    private final int m_methodTraceLevel;

    public DfStandardJobArguments(IDfMethodArgumentManager mam) throws DfMethodArgumentException
    {
        m_docbaseName = mam.getString(DOCBASE_NAME);
        m_userName = mam.getString(USER_NAME);
        m_jobId = mam.getId(JOB_ID);
        Integer level = mam.getInt(METHOD_TRACE_LEVEL);
        m_methodTraceLevel = level == null ? 0 : level.intValue();
    }

    public String getDocbaseName()
    {
        return m_docbaseName;
    }

    public String getUserName()
    {
        return m_userName;
    }

    /** The null id when no job id was given. */
    public IDfId getJobId()
    {
        return m_jobId;
    }

    public int getMethodTraceLevel()
    {
        return m_methodTraceLevel;
    }

    public String toString()
    {
        return DOCBASE_NAME + "=" + m_docbaseName + " " + USER_NAME + "=" + m_userName + " " + JOB_ID + "="
                + m_jobId + " " + METHOD_TRACE_LEVEL + "=" + m_methodTraceLevel;
    }
}
