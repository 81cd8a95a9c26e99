/*
 * Stand-in for the repository client library: the rows of a query; the getters read the current row.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfCollection extends IDfTypedObject
{
    boolean next() throws DfException;

    void close() throws DfException;

    /** The current row as an object of its own. */
    IDfTypedObject getTypedObject() throws DfException;
}
