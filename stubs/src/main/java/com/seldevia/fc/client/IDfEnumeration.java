/*
 * Stand-in for the repository client library: an enumeration of results.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfEnumeration
{
    boolean hasMoreElements() throws DfException;

    Object nextElement() throws DfException;
}
