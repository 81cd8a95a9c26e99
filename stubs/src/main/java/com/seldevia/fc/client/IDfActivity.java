/*
 * Stand-in for the repository client library: an activity definition (dm_activity) and its ports.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfActivity extends IDfSysObject
{
    /** "INPUT", "OUTPUT" or "REVERT". */
    String getPortType(int index) throws DfException;
}
