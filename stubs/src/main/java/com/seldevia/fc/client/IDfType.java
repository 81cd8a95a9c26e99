/*
 * Stand-in for the repository client library: a type of the repository.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

public interface IDfType
{
    String getName();

    /** True for a subtype of the named type, at any depth. */
    boolean isSubTypeOf(String typeName);

    /** True for the named type itself or one of its subtypes. */
    boolean isTypeOf(String typeName);

    /** The index of the attribute among the type's attributes, or -1. */
    int findTypeAttrIndex(String attrName) throws DfException;
}
