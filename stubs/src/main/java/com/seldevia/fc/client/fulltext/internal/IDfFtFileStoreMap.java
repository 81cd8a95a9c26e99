/*
 * Stand-in for the repository client library: where the agent reads the file stores' content.
 */
package com.seldevia.fc.client.fulltext.internal;

public interface IDfFtFileStoreMap
{
    /** The local folder of the store's files, or null when the agent reads them where the server keeps them. */
    String getLocalMount(String storeName);
}
