/*
 * Stand-in for the repository client library: an object stored in the repository.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

public interface IDfPersistentObject extends IDfTypedObject
{
    IDfId getObjectId() throws DfException;

    IDfSession getSession();

    IDfType getType() throws DfException;

    /** True when the object's type is the named type or one of its subtypes. */
    boolean isInstanceOf(String typeName) throws DfException;

    void save() throws DfException;

    /** Reads the object again from the repository; unsaved changes are dropped. */
    void fetch(String typeName) throws DfException;

    void revert() throws DfException;

    void destroy() throws DfException;

    boolean isDirty() throws DfException;
}
