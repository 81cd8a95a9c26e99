/*
 * Stand-in for the DSearch engine's client: a client of one engine server.
 */
package com.emc.documentum.core.fulltext.client;

import java.util.HashMap;

import com.emc.documentum.core.fulltext.client.index.IFtDocumentFeeder;
import com.emc.documentum.core.fulltext.client.index.IFtDocumentFeeder.FeederOption;
import com.emc.documentum.core.fulltext.client.index.IFtIndexCallback;

public interface IDSearchClient
{
    IFtDocumentFeeder createFtDocumentFeeder(String domain, IFtIndexCallback callback,
            HashMap<FeederOption, String> options) throws DSearchClientException;
}
