/*
 * Stand-in for the repository client library: the credentials of one login.
 */
package com.seldevia.fc.common;

public class DfLoginInfo implements IDfLoginInfo
{
    private String m_user;
    private String m_password;
    private String m_domain;
    private boolean m_principalMode;

    public void setUser(String user)
    {
        m_user = user;
    }

    public String getUser()
    {
        return m_user;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }

    public String getPassword()
    {
        return m_password;
    }

    public void setDomain(String domain)
    {
        m_domain = domain;
    }

    public String getDomain()
    {
        return m_domain;
    }

    public void setPrincipalMode(boolean principalMode)
    {
        m_principalMode = principalMode;
    }

    public boolean isPrincipalMode()
    {
        return m_principalMode;
    }
}
