/*
 * Identifies a connection entry by server config, user and optional domain, for use as a hash-map
 * key; the first two must be non-null.
 */
package com.seldevia.server.impl.method.docbaseConnectionFile;

public class DocbaseConnectionFileKey
{
    public DocbaseConnectionFileKey(String serverConfig, String loginUser, String loginDomain)
    {
        if (serverConfig == null)
            throw new IllegalArgumentException("serverConfig=null");
        if (loginUser == null)
            throw new IllegalArgumentException("user=null");
        m_serverConfig = serverConfig;
        m_loginUser = loginUser;
        // An empty domain is stored as null, so empty and absent domains give the same key.
        if ("".equals(loginDomain))
            m_loginDomain = null;
        else
            m_loginDomain = loginDomain;
    }

    public int hashCode()
    {
        // A null domain contributes 17 in place of a string hash, keeping hashCode consistent with
        // equals.
        return m_serverConfig.hashCode() ^ m_loginUser.hashCode() ^ (m_loginDomain == null ? 17 : m_loginDomain
                .hashCode());
    }

    public boolean equals(Object o)
    {
        // Delegates to the typed overload, which compares all three fields.
        if (o instanceof DocbaseConnectionFileKey)
            return equals((DocbaseConnectionFileKey) o);
        return false;
    }

    public boolean equals(DocbaseConnectionFileKey o)
    {
        if (!m_serverConfig.equals(o.m_serverConfig))
            return false;
        if (!m_loginUser.equals(o.m_loginUser))
            return false;
        return m_loginDomain == null ? o.m_loginDomain == null : m_loginDomain.equals(o.m_loginDomain);
    }

    private final String m_serverConfig;
    private final String m_loginUser;
    private final String m_loginDomain;
}
