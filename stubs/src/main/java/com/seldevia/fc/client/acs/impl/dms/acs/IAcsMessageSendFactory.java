/*
 * Stand-in for the repository client library: sends messages to the content-transfer (ACS) servers.
 */
package com.seldevia.fc.client.acs.impl.dms.acs;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

public interface IAcsMessageSendFactory
{
    void send(IDfSession session, String name, String message) throws DfException;
}
