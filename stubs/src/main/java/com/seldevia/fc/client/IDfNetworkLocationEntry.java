/*
 * Stand-in for the repository client library: a network location of the content-transfer servers.
 */
package com.seldevia.fc.client;

public interface IDfNetworkLocationEntry
{
    String getId();
}
