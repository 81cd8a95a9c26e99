/*
 * Stand-in for the repository client library: the file-store map of an agent, from its store-to-mount map (null when
 * every store is local).
 */
package com.seldevia.fc.client.fulltext.internal;

import java.util.HashMap;
import java.util.Map;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

public class DfFtFileStoreMapFactory
{
    public static IDfFtFileStoreMap getFileStoreMap(IDfSession session, Map localMounts) throws DfException
    {
        final Map mounts = localMounts == null ? new HashMap() : new HashMap(localMounts);
        return new IDfFtFileStoreMap() {
            public String getLocalMount(String storeName)
            {
                Object mount = mounts.get(storeName);
                return mount == null ? null : mount.toString();
            }
        };
    }
}
