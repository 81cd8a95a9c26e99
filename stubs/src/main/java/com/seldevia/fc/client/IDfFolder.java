/*
 * Stand-in for the repository client library: a folder.
 */
package com.seldevia.fc.client;

public interface IDfFolder extends IDfSysObject
{
}
