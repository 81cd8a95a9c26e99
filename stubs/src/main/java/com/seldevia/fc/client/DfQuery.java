/*
 * Stand-in for the repository client library: a DQL statement, run by the session's repository.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

import stub.repository.Session;

public class DfQuery implements IDfQuery
{
    private String m_dql;

    public DfQuery()
    {
    }

    public DfQuery(String dql)
    {
        m_dql = dql;
    }

    public void setDQL(String dql)
    {
        m_dql = dql;
    }

    public String getDQL()
    {
        return m_dql;
    }

    public IDfCollection execute(IDfSession session, int queryType) throws DfException
    {
        return ((Session) session).query(m_dql);
    }
}
