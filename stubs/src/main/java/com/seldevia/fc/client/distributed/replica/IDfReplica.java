/*
 * Stand-in for the repository client library: a replica of an object of another (or the same) repository.
 */
package com.seldevia.fc.client.distributed.replica;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;

public interface IDfReplica extends IDfPersistentObject
{
    /**
     * Copies the source object's attributes, and with deep its content too, into the replica. Without force, a
     * replica that is newer than its source is left as it is; with checkSource, a missing source is an error.
     */
    void refreshReplica(boolean checkSource, boolean deep, boolean force) throws DfException;
}
