/*
 * Stand-in for the repository client library: a module that tells the index agent whether to index an object.
 */
package com.seldevia.fc.indexagent;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;

public interface IDfCustomIndexFilter
{
    DfCustomIndexFilterAction getCustomIndexAction(IDfPersistentObject object) throws DfException;
}
