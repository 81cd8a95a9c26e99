/*
 * AgentStatus.createSnapshot calls this with a fresh, resource-named counter set each time.
 */
package com.seldevia.server.impl.fulltext.indexagent.status;

public interface IResource
{
    void gatherStats(IResourceCounters resourceCounters);
}
