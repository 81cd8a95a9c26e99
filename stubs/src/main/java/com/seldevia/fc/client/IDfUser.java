/*
 * Stand-in for the repository client library: a user of the repository.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfUser extends IDfPersistentObject
{
    /** True for user_privileges 16 (superuser) and above. */
    boolean isSuperUser() throws DfException;
}
