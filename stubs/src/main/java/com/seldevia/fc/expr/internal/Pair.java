/*
 * Stand-in for the repository client library: two values.
 */
package com.seldevia.fc.expr.internal;

public class Pair<A, B>
{
    private final A m_first;
    private final B m_second;

    public Pair(A first, B second)
    {
        m_first = first;
        m_second = second;
    }

    public A first()
    {
        return m_first;
    }

    public B second()
    {
        return m_second;
    }
}
