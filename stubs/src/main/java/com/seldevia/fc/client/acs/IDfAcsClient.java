/*
 * Stand-in for the repository client library: the client of the content-transfer servers. The network locations
 * are those of the setting stub.acs.network_locations (a comma list of ids).
 */
package com.seldevia.fc.client.acs;

import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.common.DfException;

public interface IDfAcsClient
{
    /** The network locations of the setting; the stand-in lists all of them whatever the argument. */
    IDfEnumeration getAllNetworkLocations(String argument) throws DfException;
}
