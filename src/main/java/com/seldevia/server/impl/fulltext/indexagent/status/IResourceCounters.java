/*
 * A named set of counters; keys() yields the counter names, which callers cast to String.
 */
package com.seldevia.server.impl.fulltext.indexagent.status;

import java.util.Iterator;

public interface IResourceCounters
{
    String getName();

    void put(String counterName, Object counterValue);

    Object get(String counterName);

    Iterator keys();
}
