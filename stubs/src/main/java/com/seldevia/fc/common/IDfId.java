/*
 * Stand-in for the repository client library: an object id of 16 hex digits.
 */
package com.seldevia.fc.common;

public interface IDfId
{
    String getId();

    boolean isNull();

    boolean isObjectId();

    /** Digits 2..7 of the id: the repository id. */
    String getDocbaseId();

    /** Compares the ids as text. */
    int compareTo(IDfId other);
}
