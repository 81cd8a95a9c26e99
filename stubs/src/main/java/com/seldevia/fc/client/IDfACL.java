/*
 * Stand-in for the repository client library: the permit levels of an access control list.
 */
package com.seldevia.fc.client;

public interface IDfACL
{
    int DF_PERMIT_NONE = 1;
    int DF_PERMIT_DELETE = 7;
}
