/*
 * Stand-in for the repository client library: string helpers.
 */
package com.seldevia.fc.impl.util;

public final class StringUtil
{
    public static boolean isEmptyOrNull(String value)
    {
        return value == null || value.length() == 0;
    }
}
