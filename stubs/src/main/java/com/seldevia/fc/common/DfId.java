/*
 * Stand-in for the repository client library: an object id of 16 hex digits; equal ids are equal objects.
 */
package com.seldevia.fc.common;

public class DfId implements IDfId
{
    public static final IDfId DF_NULLID = new DfId("0000000000000000");

    private final String m_id;

    public DfId(String id)
    {
        m_id = id == null ? "" : id.trim();
    }

    public String getId()
    {
        return m_id;
    }

    public boolean isNull()
    {
        return m_id.length() == 0 || m_id.equals("0000000000000000");
    }

    public boolean isObjectId()
    {
        return !isNull() && m_id.matches("[0-9a-fA-F]{16}");
    }

    public String getDocbaseId()
    {
        return m_id.length() < 8 ? "" : m_id.substring(2, 8);
    }

    public int compareTo(IDfId other)
    {
        return m_id.compareTo(other.getId());
    }

    public String toString()
    {
        return m_id;
    }

    public boolean equals(Object o)
    {
        return o instanceof IDfId && m_id.equals(((IDfId) o).getId());
    }

    public int hashCode()
    {
        return m_id.hashCode();
    }
}
