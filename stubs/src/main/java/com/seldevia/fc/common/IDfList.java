/*
 * Stand-in for the repository client library: an ordered list of values.
 */
package com.seldevia.fc.common;

public interface IDfList
{
    int getCount();

    Object get(int index);

    String getString(int index);

    void append(Object value);

    void appendString(String value);

    /** The type of the values (the IDfAttr type numbers); the stand-in keeps values of any type. */
    void setElementType(int elementType);
}
