/*
 * Stand-in for the repository client library: a repository named as "docbase" or "docbase.serverconfig".
 */
package com.seldevia.fc.client.impl.docbase;

public class DocbaseSpec
{
    private final String m_spec;

    public DocbaseSpec(String spec)
    {
        m_spec = spec;
    }

    /** The repository name: the text before the first dot. */
    public String getDocbase()
    {
        int dot = m_spec.indexOf('.');
        return dot < 0 ? m_spec : m_spec.substring(0, dot);
    }
}
