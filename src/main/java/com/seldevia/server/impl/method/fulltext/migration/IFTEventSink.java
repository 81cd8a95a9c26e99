/*
 * Receives one writeEvent per object id, then deinit to finish.
 */
package com.seldevia.server.impl.method.fulltext.migration;

import com.seldevia.fc.common.IDfId;

public interface IFTEventSink
{
    public void writeEvent(IDfId id) throws FTCreateEventsException;

    public void deinit() throws FTCreateEventsException;
}
