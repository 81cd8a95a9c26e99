/*
 * Stand-in for the repository client library: one attribute value; equal values are equal objects.
 */
package com.seldevia.fc.common;

public interface IDfValue
{
    IDfId asId();

    String asString();
}
