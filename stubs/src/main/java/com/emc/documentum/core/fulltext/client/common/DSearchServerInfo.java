/*
 * Stand-in for the DSearch engine's client: protocol, host and port of the engine's server.
 */
package com.emc.documentum.core.fulltext.client.common;

public class DSearchServerInfo implements IDSearchServerInfo
{
    private final String m_url;

    public DSearchServerInfo(String protocol, String host, int port)
    {
        m_url = protocol + "://" + host + ":" + port;
    }

    public String getUrl()
    {
        return m_url;
    }
}
