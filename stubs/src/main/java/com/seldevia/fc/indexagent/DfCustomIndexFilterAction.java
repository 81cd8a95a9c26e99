/*
 * Stand-in for the repository client library: the answer of an index filter, INDEX or SKIP.
 */
package com.seldevia.fc.indexagent;

public final class DfCustomIndexFilterAction
{
    public static final DfCustomIndexFilterAction INDEX = new DfCustomIndexFilterAction("INDEX");
    public static final DfCustomIndexFilterAction SKIP = new DfCustomIndexFilterAction("SKIP");

    private final String m_name;

    private DfCustomIndexFilterAction(String name)
    {
        m_name = name;
    }

    public String toString()
    {
        return m_name;
    }
}
