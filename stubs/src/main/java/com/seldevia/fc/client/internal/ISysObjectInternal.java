/*
 * Stand-in for the repository client library: the server-side part of a repository object that the lifecycle
 * methods use.
 */
package com.seldevia.fc.client.internal;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface ISysObjectInternal
{
    /** Sets the object's lifecycle, current and resume state and alias set (saved with the object). */
    void setPolicyInfo(IDfId policyId, int currentState, int resumeState, IDfId aliasSetId, boolean attach)
            throws DfException;
}
