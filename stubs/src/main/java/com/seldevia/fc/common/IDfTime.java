/*
 * Stand-in for the repository client library: a point in time, or the null date.
 */
package com.seldevia.fc.common;

import java.util.Date;

public interface IDfTime
{
    /** The pattern uses the repository's date tokens: yyyy, yy, mm, mon, month, dd, hh, mi, ss. */
    String asString(String pattern);

    boolean isNullDate();

    int compareTo(IDfTime other);

    /** Null for the null date. */
    Date getDate();
}
