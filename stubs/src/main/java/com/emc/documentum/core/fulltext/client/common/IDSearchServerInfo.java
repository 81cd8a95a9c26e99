/*
 * Stand-in for the DSearch engine's client: where the engine's server is.
 */
package com.emc.documentum.core.fulltext.client.common;

public interface IDSearchServerInfo
{
    String getUrl();
}
