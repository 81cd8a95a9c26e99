/*
 * Stand-in for the repository client library: a content format (dm_format).
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfFormat extends IDfPersistentObject
{
    String getName() throws DfException;
}
