/*
 * Stand-in for the repository client library: the description of one attribute.
 */
package com.seldevia.fc.common;

public interface IDfAttr
{
    int DM_BOOLEAN = 0;
    int DM_INTEGER = 1;
    int DM_STRING = 2;
    int DM_ID = 3;
    int DM_TIME = 4;
    int DM_DOUBLE = 5;

    String getName();

    /** One of the DM_ constants. */
    int getDataType();

    boolean isRepeating();

    /** The most characters that a string attribute holds; 0 for other types. */
    int getLength();
}
