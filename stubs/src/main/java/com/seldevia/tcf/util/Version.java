/*
 * Stand-in for the task framework: a dotted version number such as "1.0" or "2.1.3".
 */
package com.seldevia.tcf.util;

public class Version
{
    public static final Version INITIAL = new Version("1.0");

    private final int[] m_parts;

    /** Parts that are not numbers count as 0. */
    public Version(String text)
    {
        String[] parts = (text == null ? "" : text.trim()).split("\\.");
        m_parts = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            try
            {
                m_parts[i] = Integer.parseInt(parts[i].trim());
            }
            catch (NumberFormatException e)
            {
                m_parts[i] = 0;
            }
    }

    /** Compares part by part; missing parts count as 0. */
    public int compareTo(Version other)
    {
        for (int i = 0; i < Math.max(m_parts.length, other.m_parts.length); i++)
        {
            int a = i < m_parts.length ? m_parts[i] : 0;
            int b = i < other.m_parts.length ? other.m_parts[i] : 0;
            if (a != b)
                return a < b ? -1 : 1;
        }
        return 0;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < m_parts.length; i++)
            sb.append(i == 0 ? "" : ".").append(m_parts[i]);
        return sb.toString();
    }
}
