/*
 * Stand-in for the repository client library: the identity of this client installation, from the setting
 * stub.client.id, or else made from the host name.
 */
package com.seldevia.fc.client.security.impl;

import java.net.InetAddress;
import java.net.UnknownHostException;

import stub.repository.Settings;

public class PublicIdentity
{
    public String getIdentity()
    {
        String id = Settings.get("stub.client.id");
        if (id != null)
            return id;
        try
        {
            return "dfc_" + InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            return "dfc_localhost";
        }
    }
}
