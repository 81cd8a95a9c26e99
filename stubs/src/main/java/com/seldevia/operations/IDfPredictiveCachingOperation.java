/*
 * Stand-in for the repository client library: sends contents to the caches of network locations ahead of use.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;

public interface IDfPredictiveCachingOperation
{
    /** A sysobject or a virtual document; the node names the content to cache. */
    IDfOperationNode add(Object object) throws DfException;

    void setNetworkLocationIds(IDfList networkLocationIds);

    /** Contents smaller than this are not cached. */
    void setMinimumContentSize(int bytes);

    void setTimeToLive(long milliseconds);

    /** False when a node failed; getErrors tells which. */
    boolean execute() throws DfException;

    IDfList getErrors();
}
