/*
 * Stand-in for the repository client library: text helpers.
 */
package com.seldevia.fc.common;

public class DfUtil
{
    /** The text as one quoted string value: in single quotes, quotes inside doubled. */
    public static String toQuotedString(String text)
    {
        return "'" + text.replace("'", "''") + "'";
    }
}
