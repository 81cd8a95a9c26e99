/*
 * AgentStatus implements this: register named resources, gather snapshots of them, dump the last
 * one, and unregister them.
 */
package com.seldevia.server.impl.fulltext.indexagent.status;

import java.io.PrintStream;

public interface IAgentStatus
{
    void register(String resourceName, IResource resource);

    void gatherStats();

    void dumpLastStatus(PrintStream ps);

    void unregister(String resourceName);
}
