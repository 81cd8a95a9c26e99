/*
 * Stand-in for the method server library: typed access to a method's arguments. An absent argument reads as null
 * (an empty list, the null id); every argument read counts as supported.
 */
package com.seldevia.fc.methodserver;

import com.seldevia.fc.common.IDfId;

public interface IDfMethodArgumentManager
{
    String getString(String name) throws DfMethodArgumentException;

    Boolean getBoolean(String name) throws DfMethodArgumentException;

    Integer getInt(String name) throws DfMethodArgumentException;

    IDfId getId(String name) throws DfMethodArgumentException;

    IDfId[] getIdList(String name) throws DfMethodArgumentException;

    boolean isArgumentProvided(String name) throws DfMethodArgumentException;

    /** Refuses the first argument that was given but never read. */
    void checkForUnsupportedArguments() throws DfMethodArgumentException;
}
