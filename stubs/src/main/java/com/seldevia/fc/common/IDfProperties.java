/*
 * Stand-in for the repository client library: named values.
 */
package com.seldevia.fc.common;

public interface IDfProperties
{
    /** The value, or null when there is none. */
    String getString(String name) throws DfException;

    /** The value as a number; 0 when there is none. */
    int getInt(String name) throws DfException;
}
